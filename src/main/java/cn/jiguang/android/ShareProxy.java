/*
 * Client side of a Binder interface. Each method writes the interface token and its arguments into
 * a Parcel, then sends them to the wrapped IBinder under a fixed transaction code: 1 fetches
 * values, 2 pushes values, 3 checks readiness and 4 asks for a service binder. It then unpacks the
 * reply. The write order in each method must match the read order in ShareStub.onTransact. Every
 * call obtains two Parcels and recycles both in finally, so they return to the pool even when
 * transact or readException throws.
 */
package cn.jiguang.android;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

final class ShareProxy implements ShareService {
    /**
     * Binder of the remote object; set once in the constructor, used by every transaction and
     * handed back by asBinder.
     */
    private IBinder remote;
    private static final String interfaceToken;

    // Decodes the interface descriptor with a five-key XOR cycle
    static {
        char[] chars = "".toCharArray();
        int length = chars.length, pos = 0;
        // The guard skips the do-while when there are no characters, so chars[0] is never read;
        // each position then uses key pos % 5, so position 7 gives 7 % 5 = 2 and key 23.
        if (length == 1 || length > pos)
            do {
                char ch = chars[pos];
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 96;
                        break;
                    case 1:
                        key = 102;
                        break;
                    case 2:
                        key = 23;
                        break;
                    case 3:
                        key = 77;
                        break;
                    default:
                        key = 45;
                        break;
                }
                chars[pos] = (char) (ch ^ key);
                ++pos;
            } while (length > pos);
        interfaceToken = new String(chars).intern();
    }

    ShareProxy(IBinder binder) {
        remote = binder;
    }

    @Override
    public final ShareValues fetchValues(String name, ShareValues val, int tag) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(interfaceToken);
            data.writeString(name);
            // A 1 or 0 marker comes before the optional value so the receiver knows whether to
            // call CREATOR; a null value is sent as just the 0.
            if (val != null) {
                data.writeInt(1);
                val.writeToParcel(data, 0);
            } else
                data.writeInt(0);
            data.writeInt(tag);
            // Flag 0 makes a synchronous call that blocks until the remote side has filled the
            // reply.
            remote.transact(1, data, reply, 0);
            // Rethrows an exception the remote side recorded in the reply; it must run before the
            // result is read because it consumes the reply header.
            reply.readException();
            // Uses the same marker scheme in reverse: a 0 marker yields null instead of a parsed
            // object.
            return reply.readInt() != 0 ? ShareValues.CREATOR.createFromParcel(reply) : null;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public final boolean isReady() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(interfaceToken);
            remote.transact(3, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public final boolean pushValues(String name, ShareValues val, boolean tag, int flag) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(interfaceToken);
            data.writeString(name);
            if (val != null) {
                data.writeInt(1);
                val.writeToParcel(data, 0);
            } else
                data.writeInt(0);
            // The boolean travels as an int, 1 for true and 0 for false, and the stub turns it
            // back with != 0.
            data.writeInt(tag ? 1 : 0);
            data.writeInt(flag);
            remote.transact(2, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }

    @Override
    public final IBinder getServiceBinder(String name, String tag) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(interfaceToken);
            data.writeString(name);
            data.writeString(tag);
            remote.transact(4, data, reply, 0);
            reply.readException();
            // A null binder written by the remote side comes back here as null.
            return reply.readStrongBinder();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
