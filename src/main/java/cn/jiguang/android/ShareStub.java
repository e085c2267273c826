package cn.jiguang.android;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class ShareStub extends Binder implements ShareService {
    private static final String interfaceToken;

    // Decodes the interface descriptor with a five-key XOR cycle
    static {
        char[] c = "".toCharArray();
        int num = c.length, i = 0;
        char [] cArr = c;
        if (num == 1 || num > i)
            do {
                char ch = cArr[i];
                int value;
                switch (i % 5) {
                    case 0:
                        value = 23;
                        break;
                    case 1:
                        value = 108;
                        break;
                    case 2:
                        value = 23;
                        break;
                    case 3:
                        value = 113;
                        break;
                    default:
                        value = 101;
                        break;
                }
                cArr[i] = (char) (ch ^ value);
                ++i;
            } while (num > i);
        interfaceToken = new String(cArr).intern();
    }

    public ShareStub() {
        attachInterface(this, interfaceToken);
    }

    public static ShareService asInterface(IBinder binder) {
        if (binder == null)
            return null;

        IInterface in = binder.queryLocalInterface(interfaceToken);
        if (in != null && in instanceof ShareService)
            return (ShareService) in;
        else
            return new ShareProxy(binder);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int action, Parcel msg, Parcel info, int callback) throws RemoteException {
        switch (action) {
            case INTERFACE_TRANSACTION:
                info.writeString(interfaceToken);
                return true;
            case 1:
                msg.enforceInterface(interfaceToken);
                ShareValues vals;
                vals = fetchValues(msg.readString(),
                        msg.readInt() != 0 ? ShareValues.CREATOR.createFromParcel(msg) : null
                        , msg.readInt());
                info.writeNoException();
                if (vals != null) {
                    info.writeInt(1);
                    vals.writeToParcel(info, 1);
                } else
                    info.writeInt(0);
                return true;
            case 2:
                msg.enforceInterface(interfaceToken);
                boolean boo;
                boo = pushValues(msg.readString(),
                        msg.readInt() != 0 ? ShareValues.CREATOR.createFromParcel(msg) : null
                        , msg.readInt() != 0,
                        msg.readInt());
                info.writeNoException();
                info.writeInt(boo ? 1 : 0);
                return true;
            case 3:
                msg.enforceInterface(interfaceToken);
                boolean boo2;
                boo2 = isReady();
                info.writeNoException();
                info.writeInt(boo2 ? 1 : 0);
                return true;
            case 4:
                msg.enforceInterface(interfaceToken);
                IBinder ib;
                ib = getServiceBinder(msg.readString(), msg.readString());
                info.writeNoException();
                info.writeStrongBinder(ib);
                return true;
            default:
                return super.onTransact(action, msg, info, callback);
        }
    }
}
