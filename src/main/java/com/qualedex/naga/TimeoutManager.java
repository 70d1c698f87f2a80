/*
 * Runs an inactivity timeout on a background thread. start sets the duration and launches a worker
 * that sleeps until the deadline computed from the last activity time, recomputing it each time it
 * wakes. resetTimer moves the last activity time forward, so the worker sleeps again instead of
 * firing. Changes to the worker field happen under the object's lock, and once the deadline
 * passes, getRemainingTime stops the worker and calls the listener.
 */
package com.qualedex.naga;

import android.util.Log;

class TimeoutManager {
    private long timeoutMillis;
    private TimeoutListener listener = null;
    private Thread worker = null;
    /** Volatile, since resetTimer writes it from the UI thread while the worker reads it. */
    private volatile long lastActivity = System.currentTimeMillis();

    public interface TimeoutListener {
        /**
         * Called from within the worker thread when the timeout occurs.
         */
        void onTimeout();
    }

    /**
     * Construct a new TimeoutManager for the listener
     *
     * @param listener
     *      listener for timeout events
     */
    public TimeoutManager(TimeoutListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null");
        }

        this.listener = listener;
    }

    /**
     * Start the timeout in the background.  Calling this method while the worker thread is
     * running will result in no change to the existing worker.
     *
     * @param timeoutValueMillis
     *      number of milliseconds to wait before executing the timeout
     * @return
     *      true if the worker thread was started, false if a thread was already running
     */
    public synchronized boolean start(long timeoutValueMillis) {
        if (worker != null) {
            // A timeout is already running
            return false;
        }

        timeoutMillis = timeoutValueMillis;
        // Setting lastActivity here makes the full duration count from now, discarding any earlier
        // activity.
        lastActivity = System.currentTimeMillis();

        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("TimeoutManager", "Worker thread started");
                // The loop runs only while this thread is still the manager's worker; stop sets
                // the field to null, so after its interrupt the thread wakes, fails this check and
                // exits.
                while (Thread.currentThread() == worker) {
                    // Trigger a timeout check (will also invoke timeout listener if it fires)
                    long millis = getRemainingTime();
                    if (millis <= 0) {
                        break;
                    }

                    try {
                        // With a 60,000 ms timeout started at t=0 and resetTimer called at
                        // t=50,000, the worker wakes at 60,000, finds 50,000 ms still left, sleeps
                        // again and fires at 110,000.
                        Thread.sleep(millis);
                    } catch (InterruptedException e) {
                        // Interruption is likely from shutdown, but could be triggered externally
                        // Check the "worker" field for changes everytime we wake up, and bail if
                        // the thread doesn't match.
                    }

                    // Check if we should stop.
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }
                }
                Log.d("TimeoutManager", "Worker thread stopped");
            }
        });

        worker.start();
        return true;
    }

    /**
     * Stop the worker thread from processing the timeout.
     */
    public synchronized void stop() {
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
    }

    /**
     * Reset the timeout to the full duration.  Has no effect if the worker thread is not running.
     */
    public void resetTimer() {
        // If the deadline has passed but the worker has not woken yet, this check itself stops the
        // worker and calls onTimeout on the caller's thread, and the time is not reset.
        if (getRemainingTime() > 0) {
            lastActivity = System.currentTimeMillis();
        }
    }

    /**
     * Determines the amount of time until timeout expires.  If no worker thread is running,
     * the return value will be 0.  If the timeout duration has been exceeded, stop the worker,
     * notify the listener via onTimeout and return 0.
     *
     * @return
     *      the timeout duration in milliseconds.
     */
    private synchronized long getRemainingTime() {
        if (worker != null) {
            long timeoutAt = lastActivity + timeoutMillis;
            long milliseconds = timeoutAt - System.currentTimeMillis();

            if (milliseconds <= 0) {
                // stop re-enters the lock this thread already holds, and the listener then runs
                // while the lock is still held.
                stop();
                listener.onTimeout();
            } else {
                return milliseconds;
            }
        }

        return 0;
    }
}
