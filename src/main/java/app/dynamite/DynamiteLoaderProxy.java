/*
 * Binder client proxy for a module-loader interface. Each method writes its arguments into a data
 * parcel in a fixed order, runs a transaction with its own code, reads one strong binder from the
 * reply and wraps it as an IObjectWrapper. The methods differ only in transaction code and
 * argument layout, and both must match what the remote side reads. The reply parcel is recycled
 * once the result has been read from it.
 */
package app.dynamite;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.binder.BaseProxy;
import app.dynamic.IObjectWrapper;
import app.dynamic.ObjectWrapper;
import app.parcel.ParcelWriter;

public final class DynamiteLoaderProxy extends BaseProxy {
    public DynamiteLoaderProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.dynamite.IDynamiteLoader", 1);
    }

    public final IObjectWrapper loadModule(ObjectWrapper wrapper, String str, int i) throws RemoteException {
        Parcel data = obtainData();
        ParcelWriter.writeInterface(data, wrapper);
        data.writeString(str);
        data.writeInt(i);
        // Transaction code 2 expects the wrapper, the string and the int in exactly that order.
        Parcel reply = transact(data, 2);
        IObjectWrapper result = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        // The binder is read and wrapped before recycling, because a recycled parcel must not be
        // read again.
        reply.recycle();
        return result;
    }

    public final IObjectWrapper loadModuleWithLoader(ObjectWrapper wrapper, String str, int i, ObjectWrapper loaderWrapper) throws RemoteException {
        Parcel data = obtainData();
        ParcelWriter.writeInterface(data, wrapper);
        data.writeString(str);
        data.writeInt(i);
        // The loader wrapper is written last, after the int, for transaction code 8.
        ParcelWriter.writeInterface(data, loaderWrapper);
        Parcel reply = transact(data, 8);
        IObjectWrapper result = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    public final IObjectWrapper loadModuleAlternate(ObjectWrapper wrapper, String str, int i) throws RemoteException {
        Parcel data = obtainData();
        ParcelWriter.writeInterface(data, wrapper);
        data.writeString(str);
        data.writeInt(i);
        // The argument layout matches loadModule, so only code 4 tells the two calls apart on the
        // remote side.
        Parcel reply = transact(data, 4);
        IObjectWrapper result = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    public final IObjectWrapper loadModuleWithFlag(ObjectWrapper wrapper, String str, boolean z, long j) throws RemoteException {
        Parcel data = obtainData();
        ParcelWriter.writeInterface(data, wrapper);
        data.writeString(str);
        // The boolean goes over as an int, 1 for true and 0 for false, and the long follows it as
        // a 64-bit value.
        data.writeInt(z ? 1 : 0);
        data.writeLong(j);
        Parcel reply = transact(data, 7);
        IObjectWrapper result = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return result;
    }
}
