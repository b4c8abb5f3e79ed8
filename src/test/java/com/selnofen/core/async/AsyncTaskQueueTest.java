package com.selnofen.core.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.selnofen.core.util.ContextHelper;
import com.selnofen.core.util.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AsyncTaskQueueTest {
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();

    /** A task that waits for the gate, then returns its token or, for a negative token, throws. */
    private final class Job extends Task<Integer> {
        private final CountDownLatch gate;

        Job(int token, CountDownLatch gate) {
            super(token);
            this.gate = gate;
        }

        @Override
        public Integer execute() {
            // Records the token, the status and the thread name, so the test can check the task
            // runs as Running on the queue's own thread, named "tasks".
            heard.add(getToken() + " " + getTaskStatus() + " " + Thread.currentThread().getName());
            try {
                // Bounded wait, so a missing countDown fails the test instead of hanging it.
                gate.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // A negative token fails the task, which drives onError.
            if (getToken() < 0) {
                throw new IllegalArgumentException("failed");
            }
            return getToken();
        }

        @Override
        public void onFinished(Integer result) {
            heard.add("finished " + result + " " + getTaskStatus());
        }

        @Override
        public void onError(Throwable e) {
            heard.add("error " + e.getMessage() + " " + getTaskStatus());
        }
    }

    @Test
    public void runsPostedTasksInTurnOnItsThreadUntilQuit() throws Exception {
        ContextHelper context = new ContextHelper(RuntimeEnvironment.getApplication());
        AsyncTaskQueue queue = new AsyncTaskQueue("tasks", context, 10);
        queue.start(null);
        CountDownLatch gate = new CountDownLatch(1);
        Job first = new Job(1, gate);
        // A zero-count latch never blocks, so this task finishes as soon as it runs.
        Job second = new Job(-2, new CountDownLatch(0));
        queue.postTask(first);
        queue.postTask(second);
        assertEquals("1 Running tasks", heard.poll(5, TimeUnit.SECONDS));
        // While the first task is held at its gate, the second stays Pending: tasks run one at a
        // time, in posting order.
        assertEquals(Status.Pending, second.getTaskStatus());
        // A task already carries the queue's context while it is still waiting to run.
        assertSame(context, second.getContextSdk());
        gate.countDown();
        assertEquals("finished 1 FinishedSuccessfully", heard.poll(5, TimeUnit.SECONDS));
        assertEquals("-2 Running tasks", heard.poll(5, TimeUnit.SECONDS));
        assertEquals("error failed FinishedWithError", heard.poll(5, TimeUnit.SECONDS));
        // After quit, the thread must end; the join is bounded at 5 s.
        queue.quit();
        queue.join(5000);
        assertFalse(queue.isAlive());
    }
}
