package co.valvilio;

import com.selnofen.core.async.Task;

/**
 * A request task that TimedSyncScheduler hands to the task queues.
 */
abstract class CallbackTask<T> extends Task<T> {

    CallbackTask(int token) {
        super(token);
    }
}
