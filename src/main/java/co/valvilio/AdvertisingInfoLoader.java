/*
 * Reads an identifier string and an enabled flag from a bound service over raw Binder
 * transactions. queryServiceInfo refuses to run on the main thread and makes two reflective calls
 * whose class and method names come from decodeString. It then binds the service with a decoded
 * action and package and blocks in ServiceWaiter until onServiceConnected hands over the binder.
 * IdServiceProxy reads both values, and the service is unbound afterwards. The flowCounter and
 * flowSeed writes throughout the file only update each other and never feed a returned value.
 */
package co.valvilio;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.selnofen.core.log.Logger;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.concurrent.LinkedBlockingQueue;

final class AdvertisingInfoLoader {

    private static int flowCounter = 0;

    private static int flowSeed = 1;

    /**
     * Byte table read by the decodeString helper below. Each call reads a consecutive run of
     * entries starting just past the index it is given.
     */
    private static final byte[] encodedData = {90, 2, 35, -114, 0, 17, -34, 19, 4, 10, -8, 8, 0, -26, 39, -6, 11, 15, -8, 16, -1, -4, -3, -52, 55, 14, 1, 8, -13, 11, 8, -68, 23, 46, 1, 8, -13, 21, -2, 15, -8, 16, -1, -4, -3, -52, 55, 14, 1, 8, -13, 11, 8, -68, 68, -1, -61, 36, 19, 4, 10, -8, 8, 0, -22, 22, 15, -11, 8, 0, 15, 32, 15, 2, 3, 7, -82, 68, 5, -67, 69, 0, 13, 2, -5, 1, -66, 72, 14, -1, 0, -75, 86, -10, -1, -67, 79, -10, 10, 7, -76, 86, -10, 12, -11, -2, 5, 46, 1, 2, -7, 0, 19, -9, 8, 1, -76, 72, -3, 10, 5, -5, 1, 14, 0, -61, 53, 15, -8, 16, -1, -4, -3, -52, 74, -15, 11, -8, 7, 7, -5, 0, 17, -34, 19, 4, 10, -8, 8, 0, -22, 22, 15, -11, 8, 0, 15, 14, 0, -61, 59, 10, 2, -6, 7, -5, -53, 53, 15, -8, 16, -1, -4, -3, -52, 59, 8, 8, -67, 53, 5, 17, -67, 61, -3, 3, 11, 8, -9, -1, 5, -2, 15, -66, 71, -12, 15, 6, -11, -4, 4, -53, 39, 3, -17, 19, 4, 37, 20, -15, 15, 4, -9, 12, -8, 7, -5, -34, 46, 1, 2, -7, 0, 19, -9, 8, 1, -62, 59, 0, 17, -49, 37, 20, -15, 15, 4, -9, 12, -8, 7, -5, -28, 29, -25, 39, -6, 11, -69, 3, -7, 15, -11, 80, 3, 10, -71, -12, 68, 25, -87, 69, 14, 1, 2, -7, 0, 19, -9, 8, 1, -76, 86, -3, -77, 41, 42, 2, -6, 7, -5, -67, 85, -12, 15, 6, -11, -4, 4, -53, 14, 0, -61, 59, 10, 2, -6, 7, -5, -53, 53, 15, -8, 16, -1, -4, -3, -52, 59, 8, 8};

    private static int keyOffset = 24;

    private static final Logger logger = new Logger();
    private static volatile boolean inProgress = false;

    static ServiceIdInfo queryServiceInfo(ContextWrapper context) throws Exception {
        try {
            try {
                // This check must come first because getBinder blocks until onServiceConnected
                // runs, and that callback is delivered on the main looper. Waiting on the main
                // thread would therefore never return.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    flowSeed = (flowCounter + 49) % 128;
                    throw new IllegalStateException(decodeString((short) -encodedData[86], (byte) (encodedData[33] + 1), (byte) encodedData[26]));
                }
                Object target;
                try {
                    Class<?> sourceClass = Class.forName(decodeString((short) encodedData[103], (byte) encodedData[183], (byte) encodedData[19]));
                    Method method = sourceClass.getMethod(decodeString(136, (byte) -encodedData[79], (byte) encodedData[7]), null);
                    // The no-argument method is invoked on the context itself, and its result
                    // becomes the receiver of the next reflective call.
                    target = method.invoke(context, null);
                } catch (Throwable e) {
                    // getCause unwraps the exception thrown inside the invoked method when invoke
                    // wraps it in InvocationTargetException.
                    throw e.getCause();
                }
                String mode = decodeString(118, (short) 65, (byte) encodedData[5]);
                try {
                    Object[] args = {mode, 0};
                    Class<?> targetClass = Class.forName(decodeString((short) -encodedData[6], (byte) (-encodedData[6] | 17), (byte) encodedData[19]));
                    short methodSeed = (short) encodedData[20];
                    // Calls a (String, int) method on the earlier result, passing the decoded mode
                    // string and 0.
                    targetClass.getMethod(decodeString(methodSeed, (byte) (methodSeed & 70), (byte) encodedData[7]), String.class, int.class).invoke(target, args);
                } catch (Throwable e) {
                    throw e.getCause();
                }
                ServiceWaiter waiter = new ServiceWaiter();
                Intent intent = new Intent(decodeString((short) (keyOffset | 128), (byte) (encodedData[71] + 1), (byte) encodedData[5]));
                intent.setPackage(decodeString((short) (keyOffset | 261), (byte) -encodedData[227], (byte) encodedData[5]));
                // A false return means the service could not
                // be bound, so there is nothing to wait for.
                if (!context.bindService(intent, waiter, Context.BIND_AUTO_CREATE)) {
                    String message = decodeString(102, (byte) -encodedData[79], (byte) encodedData[26]);
                    flowCounter = (flowSeed + 123) % 128;
                    throw new IOException(message);
                }
                try {
                    // Blocks here until the connection callback supplies the binder.
                    IdServiceProxy proxy = new IdServiceProxy(waiter.getBinder());
                    return new ServiceIdInfo(proxy.getId(), proxy.isEnabled());
                } finally {
                    // Runs whether or not the transactions throw, so the binding is released on
                    // both paths. It is reached only after bindService returned true.
                    context.unbindService(waiter);
                }
            } finally {
                // decoded on every exit; the result is not used
                byte version = (byte) encodedData[4];
                // The decoded value is discarded, but an exception thrown by this call would
                // replace the method's own result or exception.
                decodeString(202, version, (byte) version);
            }
        } catch (Throwable thrown) {
            // Any throwable, checked or not, leaves unchanged through rethrow, even though the
            // method only declares Exception.
            throw rethrow(thrown);
        }
    }

    /**
     * The cast to T is unchecked after erasure, so the original throwable is thrown as-is. The
     * RuntimeException return type lets callers write "throw rethrow(x)" so the compiler treats
     * that branch as ending.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
        throw (T) exception;
    }

    /**
     * The output length is 84 - mod and the first byte is key * 2 + 65. Each later byte j adds
     * encodedData[count + 4 + j] - 2 to the previous byte. For example, mod = 80 gives 4 bytes
     * built from entries count+5 to count+7. A mod of 84 or more throws, because of a zero-length
     * or negative-size array. String(bytes, 0) maps each byte to a char from 0 to 255, and the
     * result is interned.
     */
    private static String decodeString(int count, short mod, int key) {
        byte[] buf = new byte[84 - mod];
        int rand = key * 2 + 65;
        int byteIndex = 0;
        int nextCount = count + 4;
        while (true) {
            nextCount++;
            buf[byteIndex] = (byte) rand;
            if (byteIndex == buf.length - 1) {
                return new String(buf, 0).intern();
            }
            byteIndex++;
            byte delta = encodedData[nextCount];
            flowCounter = (flowSeed + 77) % 128;
            rand = rand + delta - 2;
        }
    }

    /**
     * Client side of the service. Transaction code FIRST_CALL_TRANSACTION returns a string, and
     * the next code returns an int flag. Both first write the same decoded interface token.
     */
    static final class IdServiceProxy implements IInterface {

        private static int flowCounter = 0;

        private static int flowSeed = 1;

        private static final byte[] encodedData = {58, -81, 75, 17, 3, -58, 62, 13, 5, -3, 10, -2, -50, 56, 18, -5, 19, 2, -1, 0, -49, 62, 11, 11, -64, 56, 8, 20, -64, 64, 0, 6, 14, 11, -6, 2, 8, 1, 18, -63, 64, 10, 11, -10, 18, 1, -8, 16, -57, 32, -3, 40, 23, -12, 18, 7, -6, 15, -5, 10, -2, -25, 32, -12, 23, 18, 9, -8, -1, 7};

        private IBinder binder;

        public IdServiceProxy(IBinder iBinder) {
            binder = iBinder;
        }

        @Override
        public final IBinder asBinder() {
            return binder;
        }

        final String getId() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                byte encodeFlag1 = encodedData[19];
                String descriptor = decodeString(encodeFlag1, encodeFlag1, (byte) encodedData[18]);
                data.writeInterfaceToken(descriptor.intern());
                // Flag 0 makes the call synchronous. readException rethrows any exception the
                // remote side wrote into the reply before the string is read.
                binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                reply.readException();
                return reply.readString();
            } finally {
                // Both parcels are recycled on every path, including when transact or
                // readException throws.
                reply.recycle();
                data.recycle();
            }
        }

        final boolean isEnabled() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                byte encodeFlag3 = (byte) encodedData[19];
                String descriptor = decodeString(encodeFlag3, encodeFlag3, (byte) encodedData[18]);
                data.writeInterfaceToken(descriptor.intern());
                flowSeed = (flowCounter + 121) % 128;
                // The int 1 is the single argument sent with the second transaction.
                data.writeInt(1);
                binder.transact(IBinder.FIRST_CALL_TRANSACTION + 1, data, reply, 0);
                reply.readException();
                // Any nonzero reply counts as true.
                boolean result = reply.readInt() != 0;
                if (result) {
                    flowCounter = (flowSeed + 91) % 128;
                }
                return result;
            } finally {
                reply.recycle();
                data.recycle();
            }
        }

        /**
         * The output length is size * 3 + 68 and the first byte is 99 - base * 3. Each later byte
         * j adds encodedData[offset + 3 + j] - 5 to the previous byte. The result is not interned,
         * which is why the callers intern it.
         */
        private static String decodeString(short base, short size, byte offset) {
            byte[] buf = new byte[size * 3 + 68];
            int lkey = 99 - base * 3;
            int byteIndex = 0;
            int nextOffset = offset + 3;
            while (true) {
                nextOffset++;
                buf[byteIndex] = (byte) lkey;
                byteIndex++;
                if (byteIndex == buf.length) {
                    return new String(buf, 0);
                }
                byte delta = encodedData[nextOffset];
                flowCounter = (flowSeed + 57) % 128;
                lkey = lkey + delta - 5;
            }
        }
    }

    /**
     * One-shot handoff of the binder from the connection callback to the waiting caller, through a
     * queue that holds at most one element.
     */
    static final class ServiceWaiter implements ServiceConnection {

        private boolean bound = false;
        private final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<IBinder>(1);

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            try {
                this.binderQueue.put(service);
            } catch (InterruptedException e) {
                // interruption while handing over the binder is ignored
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
        }

        /**
         * Only the first call reaches take, because bound maps to 87 until it is set. That call
         * blocks until a binder is queued, and every later call throws IllegalStateException.
         */
        public final IBinder getBinder() throws InterruptedException {
            switch (bound ? 1 : 87) {
                case 87:
                    this.bound = true;
                    return this.binderQueue.take();
                default:
                    throw new IllegalStateException();
            }
        }

    }
}
