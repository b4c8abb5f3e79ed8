// Stands in for the advertising-id service (an ad platform's bound service): a Binder that answers
// transaction 1 with the advertising id and transaction 2 with the limit-ad-tracking flag.
package adservice;

import android.os.Binder;
import android.os.Parcel;

public final class AdIdBinder extends Binder {

    private final String id;
    private final boolean limited;

    public AdIdBinder(String id, boolean limited) {
        this.id = id;
        this.limited = limited;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code != 1 && code != 2) {
            return false;
        }
        reply.writeNoException();
        if (code == 1) {
            reply.writeString(id);
        } else {
            reply.writeInt(limited ? 1 : 0);
        }
        return true;
    }
}
