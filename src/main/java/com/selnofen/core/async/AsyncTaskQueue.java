package com.selnofen.core.async;

import android.os.Handler;
import android.os.HandlerThread;

import com.selnofen.core.util.IContext;
import com.selnofen.core.util.Status;

/**
 * Runs posted Tasks one after another on its own thread, with the given thread priority (an
 * android.os.Process priority). Each Task gets the queue's context and goes Pending, Running,
 * then FinishedSuccessfully or FinishedWithError.
 */
public class AsyncTaskQueue extends HandlerThread {

    private final IContext context;
    private ICallback<AsyncTaskQueue> startCallback;
    private Handler handler;

    public AsyncTaskQueue(String name, IContext context, int priority) {
        super(name, priority);
        this.context = context;
    }

    /**
     * Starts the queue's thread; the callback, which may be null, is told once the queue runs.
     */
    public void start(ICallback<AsyncTaskQueue> callback) {
        startCallback = callback;
        start();
        handler = new Handler(getLooper());
    }

    @Override
    protected void onLooperPrepared() {
        if (startCallback != null) {
            startCallback.onFinished(this);
        }
    }

    public <R> void postTask(final Task<R> task) {
        if (task.getContextSdk() == null) {
            task.setContext(context);
        }
        task.setTaskStatus(Status.Pending);
        handler.post(new Runnable() {
            @Override
            public void run() {
                task.setTaskStatus(Status.Running);
                R result;
                try {
                    result = task.execute();
                } catch (Throwable e) {
                    task.setTaskStatus(Status.FinishedWithError);
                    task.onError(e);
                    return;
                }
                task.setTaskStatus(Status.FinishedSuccessfully);
                task.onFinished(result);
            }
        });
    }
}
