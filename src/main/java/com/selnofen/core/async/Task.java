/*
 * Represents a unit of work that returns a result of type R from execute(), tagged with an int
 * token and an optional context. setTaskStatus is package-private, so only code in this package
 * moves a task between statuses. Each status change also records timing: Pending resets the start
 * time, Running marks when execution began, and a finished status computes the durations.
 */
package com.selnofen.core.async;

import com.selnofen.core.util.IContext;
import com.selnofen.core.util.Status;

public abstract class Task<R> implements ICallback<R> {

    private final int   token;
    private Status status;
    private IContext context;

    private long startTime;
    private long runStartTime;
    private long totalTime;
    private long executionTime;

    public Task(int token) {
        this(token, null);
    }

    public Task(int token, IContext context) {
        this.token   = token;
        this.context = context;
        this.status  = Status.Initialize;
        // Creation time stands in as the start until a Pending status replaces it.
        startTime    = System.currentTimeMillis();
    }

    public void setContext(IContext context) {
        this.context = context;
    }

    public IContext getContextSdk() {
        return context;
    }

    public int getToken() {
        return this.token;
    }

    final void setTaskStatus(Status status){
        this.status = status;

        final long currentTime = System.currentTimeMillis();
        // Example: Pending at 1000, Running at 1200, finished at 1500 gives totalTime 500 and
        // executionTime 300; executionTime depends on Running having been set before the finish.
        if (status == Status.FinishedSuccessfully || status == Status.FinishedWithError) {
            totalTime = currentTime - startTime;
            executionTime = currentTime - runStartTime;
        } else if (status == Status.Pending) {
            startTime = currentTime;
        } else if (status == Status.Running) {
            runStartTime = currentTime;
        }
    }

    public Status getTaskStatus(){
        return status;
    }

    public abstract R execute();
}
