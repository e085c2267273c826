package cn.jiguang.android;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

// The Binder interface over which typed values are shared; the service side subclasses ShareStub
public interface ShareService extends IInterface {
    /**
     * Every method may throw RemoteException when the call crosses processes and the other side
     * has gone away.
     */
    ShareValues fetchValues(String name, ShareValues values, int flags) throws RemoteException;

    boolean pushValues(String name, ShareValues values, boolean commit, int flags) throws RemoteException;

    boolean isReady() throws RemoteException;

    IBinder getServiceBinder(String name, String tag) throws RemoteException;
}
