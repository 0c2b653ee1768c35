/*
 * Bundles several unrelated callbacks into one class, with behavior picked by the kind value given
 * at construction: cursor and timeout mapping, app-info strings, JSON parsing, a capture-result
 * check and container-based creation. Each method switches on kind separately, and kinds not
 * listed fall to that method's default branch.
 */
package app.datastore;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.hardware.camera2.TotalCaptureResult;
import android.util.Base64;
import android.util.JsonReader;

import com.google.android.datatransport.runtime.synchronization.SynchronizationException;
import com.google.firebase.FirebaseCommonRegistrar;
import com.google.firebase.datatransport.TransportRegistrar;

import l2.g_2;

import p5.e_2;
import p5.q_2;

import app.camera.v_2;

import u6.f_2;

import v2.n_2;

import w5.a0_2;

public final class MultiTaskCallback implements e_2, n.a_2, v_2.e_2.a_2, g_2, n_2.a_2, f_2.a_2, x5.a_2.a_3 {	
	// Nothing to do with the reported exception
	@Override
	public void b(Exception e) {
	}
	
	// Maps the value depending on kind
	@Override
	public Object apply(Object last) {
		// Kind 0 always gives true, and 6 and 7 throw with the input as cause. Kind 8 tests for
		// rows, so a 3-row cursor gives true; other kinds advance the cursor.
		switch(kind){
		case 0:
		return true;
		case 6:
		throw new SynchronizationException("Timed out while trying to open db.", (Throwable) last);
		case 7: 
		throw new SynchronizationException("Timed out while trying to acquire the lock.", (Throwable) last);
		case 8:
        return ((Cursor) last).getCount() > 0;
		default:
		return ((Cursor) last).moveToNext();
		}
	}
	
	// Target SDK version or installer package name, empty when missing
	@Override
	public String d(Context context) {
		// Kind 10 gives the target SDK as text, and other kinds use the installer name; missing
		// info yields an empty string.
		switch(kind){
		case 10: 
		ApplicationInfo appinfo = context.getApplicationInfo();
		return appinfo != null ? String.valueOf(appinfo.targetSdkVersion) : "";
		case 11: default:
	    String pkgname = context.getPackageManager().getInstallerPackageName(context.getPackageName());
		return pkgname != null ? FirebaseCommonRegistrar.b(pkgname) : "";
		}
	}
	
	// Reads an object from JSON
	@Override
	public Object c(JsonReader r) {
		try {
		switch(kind){
		case 12:
		return x5.a_2.b(r);
		default:
		// Keys may arrive in any order, and unknown ones are skipped rather than failing the
		// parse.
		w5.n_2.a_2 builder = new w5.n_2.a_2();
		r.beginObject();
		while(r.hasNext()) {
			String key = r.nextName();
			switch(key) {
			case "name":
				String name = r.nextString();
				if(name == null) throw new NullPointerException("Null name");
				builder.c = name;
				break;
			case "size":
				builder.b = r.nextLong();
				break;
			case "uuid":
				// The Base64 text is decoded to bytes, then to a string with charset a0_2.a.
				builder.d = new String(Base64.decode(r.nextString(), Base64.NO_WRAP), a0_2.a);
				break;
			case "baseAddress":
				builder.a = r.nextLong();
				break;
			default:
				r.skipValue();
				break;
			}
		}
		r.endObject();
		return builder.a();
		}
		} catch(Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// Checks a capture result
	@Override
	public boolean a(TotalCaptureResult result) {
		return v_2.a(result, true);
	}

	// Creates a component from the container
	@Override
	public Object j(q_2 cb) {
		// Kind 0 delegates to TransportRegistrar; other kinds build from four container lookups.
		switch(kind){
		case 0:
		return TransportRegistrar.a(cb);
		default:
		return new com.google.firebase.heartbeatinfo.a_2(cb.a(Context.class), 
		cb.a(l5.d.class).c(), cb.b(k6.e_2.class), cb.c(u6.g_2.class));
		}
	}
	
	public MultiTaskCallback(int kind) {
		this.kind = kind;
	}
	
	public final int kind;

	// Rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
