/*
 * Server side of the same Binder interface. A subclass supplies the four ShareService methods, and
 * onTransact sends each incoming transaction code to one of them. It reads arguments in the order
 * ShareProxy writes them and writes each result the way ShareProxy reads it. asInterface is the
 * entry point for callers holding an IBinder. It returns the local object when one is registered
 * in the same process and wraps the binder in a ShareProxy otherwise.
 */
package cn.jiguang.android;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public abstract class ShareStub extends Binder implements ShareService {
    private static final String interfaceToken;

    // Decodes the interface descriptor with a five-key XOR cycle
    static {
        char[] chars = "".toCharArray();
        int length = chars.length, pos = 0;
        // Each position is XORed with the key chosen by pos % 5, so position 3 uses key 113 and
        // position 8 also uses 113.
        if (length == 1 || length > pos)
            do {
                char ch = chars[pos];
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 23;
                        break;
                    case 1:
                        key = 108;
                        break;
                    case 2:
                        key = 23;
                        break;
                    case 3:
                        key = 113;
                        break;
                    default:
                        key = 101;
                        break;
                }
                chars[pos] = (char) (ch ^ key);
                ++pos;
            } while (length > pos);
        interfaceToken = new String(chars).intern();
    }

    public ShareStub() {
        // Registers this object under the descriptor so queryLocalInterface on this binder returns
        // it, letting asInterface skip the proxy for in-process callers.
        attachInterface(this, interfaceToken);
    }

    public static ShareService asInterface(IBinder binder) {
        if (binder == null)
            return null;

        IInterface local = binder.queryLocalInterface(interfaceToken);
        // The instanceof test keeps an object registered under the same descriptor but of another
        // interface from being cast.
        if (local != null && local instanceof ShareService)
            return (ShareService) local;
        else
            return new ShareProxy(binder);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            // Answers the framework's descriptor query before any token check, since the caller is
            // asking for that very token.
            case INTERFACE_TRANSACTION:
                reply.writeString(interfaceToken);
                return true;
            case 1:
                // enforceInterface throws SecurityException when the caller's token differs, so a
                // mismatched client fails before any argument is read.
                data.enforceInterface(interfaceToken);
                // Java evaluates arguments left to right, so the reads follow the proxy's write
                // order: name, marker, optional value, then tag.
                ShareValues values = fetchValues(data.readString(),
                        data.readInt() != 0 ? ShareValues.CREATOR.createFromParcel(data) : null
                        , data.readInt());
                reply.writeNoException();
                if (values != null) {
                    reply.writeInt(1);
                    // PARCELABLE_WRITE_RETURN_VALUE tells the value it is being written as a
                    // return value.
                    values.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else
                    reply.writeInt(0);
                return true;
            case 2:
                data.enforceInterface(interfaceToken);
                boolean pushed = pushValues(data.readString(),
                        data.readInt() != 0 ? ShareValues.CREATOR.createFromParcel(data) : null
                        , data.readInt() != 0,
                        data.readInt());
                reply.writeNoException();
                reply.writeInt(pushed ? 1 : 0);
                return true;
            case 3:
                data.enforceInterface(interfaceToken);
                boolean ready = isReady();
                reply.writeNoException();
                reply.writeInt(ready ? 1 : 0);
                return true;
            case 4:
                data.enforceInterface(interfaceToken);
                IBinder service = getServiceBinder(data.readString(), data.readString());
                reply.writeNoException();
                // A null service is written as a null binder, which the proxy's readStrongBinder
                // returns as null.
                reply.writeStrongBinder(service);
                return true;
            default:
                // Other codes go to Binder, which handles its own system transactions and returns
                // false for codes it does not know.
                return super.onTransact(code, data, reply, flags);
        }
    }
}
