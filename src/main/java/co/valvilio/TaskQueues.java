/*
 * Creates two AsyncTaskQueue instances from one ContextHelper, passing 10 as the third argument to
 * each and naming each with a string that decodeString builds from this class's byte table.
 */
package co.valvilio;

import com.selnofen.core.async.AsyncTaskQueue;
import com.selnofen.core.async.Task;
import com.selnofen.core.util.ContextHelper;

/**
 * Owns two async queues that are started at construction. Both enqueue overloads go to postQueue, and
 * quit stops both queues.
 */
final class TaskQueues {

    private static int counter = 1;

    private static final byte[] ENCODED_BYTES = {56, 115, 84, 30, -15, 9, -3, 1, 0, 10, -5, -2, -9, -4, 15};
    private final AsyncTaskQueue workerQueue;
    private final AsyncTaskQueue postQueue;

    TaskQueues(ContextHelper contextHelper) {

        // The two queue names come from the same two table entries, passed in swapped order.
        workerQueue = new AsyncTaskQueue(decodeString((byte) ENCODED_BYTES[8], ENCODED_BYTES[7], ENCODED_BYTES[7]).intern(), contextHelper, 10);
        workerQueue.start(null);

        postQueue = new AsyncTaskQueue(decodeString((byte) ENCODED_BYTES[7], ENCODED_BYTES[8], ENCODED_BYTES[8]).intern(), contextHelper, 10);
        postQueue.start(null);
    }

    final void enqueue(TokenTask task) {
        postQueue.postTask(task);
    }

    final void enqueue(Task task) {
        postQueue.postTask(task);
    }

    final void quit() {
        workerQueue.quit();
        postQueue.quit();
    }

    /**
     * Builds lengthSeed + 6 characters: the first is valueSeed * 15 + 99, and each later one adds
     * the table entry plus 2, reading upward from index offset * 5 + 4. For example, lengthSeed 2
     * gives 8 characters.
     */
    private static String decodeString(short valueSeed, short offset, int lengthSeed) {
        byte[] source = ENCODED_BYTES;
        byte[] decoded = new byte[(lengthSeed + 6)];
        int last = decoded.length - 1;
        int value = valueSeed * 15 + 99;
        int position = (offset * 5) + 4;
        int index = 0;
        while (true) {
            decoded[index] = (byte) value;
            if (index == last) {
                return new String(decoded, 0);
            }
            index++;
            byte delta = source[position];
            if ((counter + 111) % 2 == 0) {
                value = value + delta + 2;
            } else {
                value = value + delta + 2;
            }
            position++;
        }
    }
}
