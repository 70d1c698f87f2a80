/*
 * Runs tasks on a dedicated HandlerThread, keeping at most one pending task per long id and
 * letting a caller replace it. tasks maps each id to the wrapper posted on the handler; the
 * wrapper drops its own entry after running, and reschedule removes the old wrapper from the queue
 * and the map before scheduling again.
 */
package com.qualedex.naga;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DelayedTaskRunner {

    protected Map<Long, Runnable> tasks;
    private HandlerThread thread;
    protected Handler handler;

    public DelayedTaskRunner(String threadName) {
        tasks = new ConcurrentHashMap<Long, Runnable>();

        this.thread = new HandlerThread(threadName);
        this.thread.start();
        handler = new Handler(this.thread.getLooper());
    }

    public boolean isScheduled(long taskId) {
        return tasks.get(taskId) != null;
    }

    public synchronized boolean schedule(final long taskId, final Runnable task) {
        if (isScheduled(taskId)) {
            return false;
        }
        Runnable entry = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Only this task's own entry goes; one rescheduled while it ran stays pending.
                synchronized (DelayedTaskRunner.this) {
                    if (tasks.get(taskId) == this) {
                        tasks.remove(taskId);
                    }
                }
            }
        };
        tasks.put(taskId, entry);
        handler.post(entry);
        return true;
    }

    public synchronized boolean reschedule(long taskId, Runnable task) {
        Runnable old = tasks.get(taskId);
        // Removing the old wrapper from the handler queue stops a replaced task that hasn't
        // started from running; the map entry goes too, so schedule below cannot refuse the new
        // task.
        handler.removeCallbacks(old);
        tasks.remove(taskId);
        return schedule(taskId, task);
    }
}
