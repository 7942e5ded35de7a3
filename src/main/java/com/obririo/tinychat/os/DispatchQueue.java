/*
 * Runs posted Runnables in order on a dedicated thread with its own Looper. The constructor starts
 * the thread, whose run creates the Handler, and post blocks until that Handler exists before
 * handing work to it.
 */
package com.obririo.tinychat.os;

import android.os.Handler;
import android.os.Looper;

import com.obririo.tinychat.TinychatApplication;

public class DispatchQueue extends Thread {
    public volatile Handler handler = null;
    private final Object lock = new Object();

    public DispatchQueue(String threadName, int priority) {
        super();

        setName(threadName);
        setPriority(priority);
        start();
    }

    public void post(Runnable r) {
        this.post(r, 0);
    }


    public void post(Runnable r, long delayMillis) {

        // Double-checked: the volatile read skips the lock once the handler is set; otherwise the
        // caller waits for run to notify.
        if (handler == null) { //2 check

            synchronized (lock) {
                if (handler == null) {

                    try {
                        lock.wait(); //wait for init thread
                    } catch (Throwable e) {
                        TinychatApplication.LOG.error(e.getMessage(), e);
                    }
                }
            }
        }

        if (handler != null) {

            if (isAlive() == false) {
                // Posts to a dead thread are dropped with a warning.
                TinychatApplication.LOG.warn("DispatchQueue::Thread " + this.getName() + " is DEAD.");
                return;
            }

            if (delayMillis <= 0) {
                handler.post(r);
            } else {
                handler.postDelayed(r, delayMillis);
            }
        }
    }


    @Override
    public void run() {
        Looper.prepare();
        synchronized (lock) {
            // Created on this thread, so it is bound to the Looper just prepared; notifyAll wakes
            // the posters blocked in post.
            handler = new Handler();
            lock.notifyAll();
        }

        Looper.loop();
    }
}
