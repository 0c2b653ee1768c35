/*
 * Binder client proxy for a second module-loader interface. Both of its calls write a wrapper, a
 * string, an int and a loader wrapper in that order, then read back one IObjectWrapper from the
 * reply. They differ only in transaction code, 2 or 3, so exchanging the codes would run the other
 * remote operation.
 */
package app.dynamite;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.binder.BaseProxy;
import app.dynamic.IObjectWrapper;
import app.dynamic.ObjectWrapper;
import app.parcel.ParcelWriter;

public final class DynamiteLoaderV2Proxy extends BaseProxy {
    public DynamiteLoaderV2Proxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.dynamite.IDynamiteLoaderV2", 1);
    }

    public final IObjectWrapper loadModule(ObjectWrapper wrapper, String str, int i, ObjectWrapper loaderWrapper) throws RemoteException {
        Parcel data = obtainData();
        ParcelWriter.writeInterface(data, wrapper);
        data.writeString(str);
        data.writeInt(i);
        ParcelWriter.writeInterface(data, loaderWrapper);
        // Code 2 on this interface takes the four-argument layout, unlike code 2 on the first
        // loader interface.
        Parcel reply = transact(data, 2);
        IObjectWrapper result = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    public final IObjectWrapper loadModuleAlternate(ObjectWrapper wrapper, String str, int i, ObjectWrapper loaderWrapper) throws RemoteException {
        Parcel data = obtainData();
        ParcelWriter.writeInterface(data, wrapper);
        data.writeString(str);
        data.writeInt(i);
        ParcelWriter.writeInterface(data, loaderWrapper);
        // Same layout as loadModule; only code 3 distinguishes this call.
        Parcel reply = transact(data, 3);
        IObjectWrapper result = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return result;
    }
}
