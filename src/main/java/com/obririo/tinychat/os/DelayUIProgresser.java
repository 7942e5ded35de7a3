/*
 * Shows progress for a FutureTask only if the task outlasts a delay, then reports the result. run
 * registers an always-executing continuation on the task and schedules the show action after
 * delayMillis; whichever comes first decides, through the continued flag, whether the show runs at
 * all. The result action gets the task and whether progress was shown, and when it was shown the
 * action is held back until minDurationMillis have passed since showing. Both actions go through
 * the UITaskScheduler, which by default posts to the UI thread.
 */
package com.obririo.tinychat.os;

import com.obririo.tinychat.bll.ChatRoom;

import java.util.concurrent.TimeUnit;

public class DelayUIProgresser<T> {
    private int minDurationMillis = 0;
    private final FutureTask<T> task;
    private AppUtils.Action showAction;
    private AppUtils.Action2<FutureTask<T>, Boolean> resultAction;
    private int delayMillis;
    private UITaskScheduler scheduler;
    /**
     * Set when the show action runs; -1 means it was never shown.
     */
    private long shownAtNanos = -1;
    /**
     * Set once the result continuation starts; a show callback that runs later then does nothing.
     */
    private boolean continued;

    /**
     * @param minTaskDurationMillis Sets minimum duration in milliseconds between
     *                              {@link #showAction} and {@link #resultAction}. The value is
     *                              ignored when {@link #showAction} was not called.
     */
    public static <T> void start(FutureTask<T> task,
                                 AppUtils.Action showAction,
                                 AppUtils.Action2<FutureTask<T>, java.lang.Boolean> resultAction,
                                 int delayMillis,
                                 int minTaskDurationMillis,
                                 UITaskScheduler scheduler) {
        new DelayUIProgresser<T>(task,
                showAction,
                resultAction,
                delayMillis,
                minTaskDurationMillis,
                scheduler).run();
    }

    /**
     * A null scheduler falls back to defaultScheduler; the other arguments are rejected when null
     * or negative.
     */
    public DelayUIProgresser(FutureTask<T> task,
                             AppUtils.Action showAction,
                             final AppUtils.Action2<FutureTask<T>, Boolean> resultAction,
                             int delayMillis,
                             int minDurationMillis,
                             final UITaskScheduler scheduler) {
        AppUtils.checkState(task != null);
        AppUtils.checkState(showAction != null);
        AppUtils.checkState(resultAction != null);
        AppUtils.checkState(delayMillis >= 0);
        AppUtils.checkState(minDurationMillis >= 0);

        this.task = task;
        this.showAction = showAction;
        this.resultAction = resultAction;
        this.delayMillis = delayMillis;
        this.minDurationMillis = minDurationMillis;
        if (scheduler != null) {
            this.scheduler = scheduler;
        } else {
            this.scheduler = defaultScheduler();
        }
    }

    public static UITaskScheduler defaultScheduler() {
        return new UITaskScheduler() {
            @Override
            public void post(Runnable r) {
                ThreadPool.runOnUiThread(r);
            }

            @Override
            public void postDelayed(Runnable r, long delayMillis) {
                ThreadPool.runOnUiThreadDelayed(r, delayMillis);
            }
        };
    }

    public static UITaskScheduler schedulerFor(final ChatRoom chatRoom) {
        AppUtils.checkState(chatRoom != null);
        return new UITaskScheduler() {
            @Override
            public void post(Runnable r) {
                chatRoom.scheduleUITask(r);
            }

            @Override
            public void postDelayed(Runnable r, long delayMillis) {
                chatRoom.scheduleUITask(r, delayMillis);
            }
        };
    }

    public void run() {
        AppUtils.checkState(ThreadPool.isUiThread(),
                "Can work only from UI thread.");
        // With AlwaysExecute and no flags, the continuation runs for every outcome. If the task
        // has already finished, it runs right here, before the show is scheduled, so nothing is
        // shown.
        task.then(new FutureTask.Continuation<T, T>(
                () -> {
                    continued = true;
                    boolean wasShown = shownAtNanos > 0;
                    Runnable action = () -> resultAction.accept(task, wasShown);
                    if (wasShown) {
                        // Example: minDurationMillis 500 and 200 ms since showing leave 300, so
                        // the result waits 300 ms; a remainder under 10 ms runs at once.
                        int elapsedMillis = (int) TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - shownAtNanos);
                        int remainedDuration = minDurationMillis - elapsedMillis;
                        if (remainedDuration >= 10) {
                            scheduler.postDelayed(action, remainedDuration);
                        } else {
                            action.run();
                        }
                    } else {
                        action.run();
                    }
                }).withExecutor(scheduler::post).withMode(FutureTask.Continuation.AlwaysExecute));
        Runnable showOnSchedule = () -> {
            if (continued) return;
            shownAtNanos = System.nanoTime();
            showAction.run();
        };
        // A zero delay shows immediately on this UI thread, unless the continuation already ran.
        if (delayMillis == 0) {
            showOnSchedule.run();
        } else {
            scheduler.postDelayed(showOnSchedule, delayMillis);
        }
    }

    /**
     * Lets callers choose where and when actions run, for example through a chat room's
     * scheduleUITask.
     */
    public interface UITaskScheduler {
        void post(Runnable r);

        void postDelayed(Runnable r, long delayMillis);
    }
}
