/*
 * Extends the JDK FutureTask with completion callbacks, continuations and tasks completed from
 * outside. A task built from a Callable or Runnable runs once through run and fires done when the
 * JDK task completes. A task from Source has a FutureResult instead, cannot be run, and completes
 * when the Source sets a value or an outcome or abandons it. In both kinds, done marks the task
 * finished and hands the task to each registered callback; then uses addCallback to run a
 * Continuation on an executor and exposes its outcome as another Source-backed task. The lock
 * field guards state, finished and callbacks.
 */
package com.obririo.tinychat.os;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public class FutureTask<T> extends java.util.concurrent.FutureTask<T> {
    private final Object lock = new Object();

    private boolean finished;
    /**
     * Null until the first addCallback, and reset to null by done, after which no callback is
     * stored.
     */
    private List<AppUtils.Action1<FutureTask<T>>> callbacks;
    private ProcessingState state = ProcessingState.NotStarted;
    /**
     * Non-null only for Source tasks; the query methods then go to it instead of the JDK state.
     */
    private FutureResult<T> result;
    private AtomicBoolean observed = new AtomicBoolean(false);

    /**
     * Creates new completed task.
     */
    public static FutureTask<Void> completed() {
        return completedWith(null);
    }

    /**
     * Creates new completed task with value.
     */
    public static <T> FutureTask<T> completedWith(final T value) {
        // The Source is finished before it is returned, so done runs with no callbacks and the
        // task is already complete.
        Source<T> source = new Source<>();
        source.setValue(value);
        return source.getFuture();
    }

    /**
     * Makes a failure of this task be rethrown on completion.
     * <p>
     * If the task is already complete and failed, the failure is rethrown immediately.
     */
    public FutureTask<T> observeFailure() {
        observed.set(true);
        if (isDone()) {
            Exception error = getError();
            if (error != null) {
                AppUtils.rethrow(error);
            }
        }
        return this;
    }

    /**
     * Waits for completion and returns the finish exception when failed, otherwise null.
     */
    public Exception getError() {
        // Blocks until done. A failure gives the ExecutionException, cancellation a
        // CancellationException and an abandoned Source task a RuntimeException, so each counts as
        // an error; an interrupt returns the InterruptedException.
        try {
            get();
            return null;
        } catch (Exception ex) {
            return ex;
        }
    }

    /**
     * true - task was abandoned.
     */
    public boolean isAbandoned() {
        if (result != null) return result.isAbandoned();
        return false;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Source tasks cannot be cancelled, because FutureResult.cancel always returns false.
        if (result != null) return result.cancel(mayInterruptIfRunning);
        return super.cancel(mayInterruptIfRunning);
    }

    /**
     * Indicates that task is completed and there is some exception.
     */
    public boolean hasError() {
        // Also true for cancelled or abandoned tasks, and blocks until the task is done.
        return getError() != null;
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        if (result != null) {
            // Waits on the result's latch, then turns the stored outcome into a value or an
            // exception.
            return this.result.awaitResult();
        }
        return super.get();
    }

    @Override
    public T get(long timeout, final TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // Throws TimeoutException when the latch doesn't open in time.
        if (result != null) return this.result.awaitResult(timeout, unit);
        return super.get(timeout, unit);
    }

    @Override
    public boolean isCancelled() {
        if (result != null) return result.isCancelled();
        return super.isCancelled();
    }

    @Override
    public boolean isDone() {
        if (result != null) return result.isDone();
        return super.isDone();
    }

    @Override
    protected void done() {
        super.done();
        List<AppUtils.Action1<FutureTask<T>>> executing;
        synchronized (lock) {
            // Completion is marked under the lock, so addCallback either stores its callback
            // before this point or sees finished and is refused.
            state = ProcessingState.Completed;
            finished = true;
            if (observed.get()) {
                Exception error = getError();
                if (error != null) {
                    AppUtils.rethrow(error);
                }
            }
            // Callbacks are taken under the lock and run after it is released, on whichever thread
            // completed the task.
            executing = callbacks;
            callbacks = null;
        }
        if (AppUtils.isNotEmpty(executing)) {
            for (AppUtils.Action1<FutureTask<T>> callback : executing) {
                callback.accept(this);
            }
        }
    }

    @Override
    public void run() {
        synchronized (lock) {
            // Allows one run, from NotStarted; Source tasks start in Waiting and are refused.
            switch (state) {
                case NotStarted:
                    state = ProcessingState.Running;
                    break;
                case Waiting:
                    throw new IllegalStateException("Task is not runnable.");
                case Running:
                    throw new IllegalStateException("Task is already running.");
                case Completed:
                    throw new IllegalStateException("Task is completed.");
                default:
                    throw AppUtils.unsupportedEnum(state);
            }
        }
        if (result != null) {
            result.throwUnsupported();
        }
        super.run();
    }

    public T getUnchecked() {
        return AppUtils.callUnchecked(this::get);
    }

    /**
     * Returns false once the task is finished, leaving the caller to act on the finished task
     * itself, as then does.
     */
    public boolean addCallback(AppUtils.Action1<FutureTask<T>> callback) {
        AppUtils.checkState(callback != null);
        synchronized (lock) {
            if (finished) return false;
            if (callbacks == null) {
                callbacks = new ArrayList<>();
            }
            callbacks.add(callback);
        }
        return true;
    }

    public FutureTask(final Callable<T> callable) {
        super(callable);
    }

    public FutureTask(final Runnable runnable, final T result) {
        super(runnable, result);
    }

    /**
     * The no-op runnable is never run: Waiting makes run throw, and completion comes through the
     * FutureResult.
     */
    private FutureTask(final FutureResult<T> result) {
        super(() -> {
        }, null);
        state = ProcessingState.Waiting;
        this.result = result;
    }

    /**
     * Returns a task for the continuation's outcome: the function's return value, its thrown
     * exception as the error, or abandonment when the flags don't match.
     */
    public <V> FutureTask<V> then(final Continuation<T, V> continuation) {
        AppUtils.checkState(continuation != null);
        AppUtils.checkState(continuation.function != null);
        Source<V> source = new Source<>();
        final FutureTask<T> self = this;
        // The function receives this task, not the new one.
        final Runnable executing = () -> {
            if (!shouldRun(self, continuation.flags)) {
                source.abandon();
                return;
            }
            V result = null;
            Throwable exception = null;
            try {
                result = continuation.function.apply(FutureTask.this);
            } catch (Throwable ex) {
                exception = ex;
            }
            source.setOutcome(result, exception);
        };
        // Runs the continuation on its executor, or on ThreadPool's default executor when none was
        // set.
        AppUtils.Action1<FutureTask<T>> callback = task -> executorOrDefault(continuation.executor).execute(executing);
        // Reached only when the task has already finished: WhenPending still goes through the
        // executor, AlwaysExecute runs on the calling thread before then returns, and
        // CompleteOnPending abandons without running.
        if (!addCallback(callback)) switch (continuation.mode) {
            case Continuation.WhenPending:
                callback.accept(this);
                break;
            case Continuation.AlwaysExecute:
                executing.run();
                break;
            case Continuation.CompleteOnPending:
                source.abandon();
                break;
            default:
                throw AppUtils.unreachableError();
        }
        return source.getFuture();
    }

    private static Executor executorOrDefault(final Executor executor) {
        if (executor != null) return executor;
        return ThreadPool.getDefaultExecutor();
    }

    /**
     * Checks the completion of the task against the flags: 1 - normal, 2 - failed,
     * 4 - cancelled, 8 - abandoned. No flags means always run.
     */
    private static <T> boolean shouldRun(final FutureTask<T> task, final int flags) {
        // Example: a failed task gives 2, an abandoned Source task 10 (2 plus 8), and a cancelled
        // JDK task 6, because get throws CancellationException and hasError is true as well; a
        // normal one gives 1. AppUtils.hasFlags then tests the result against flags.
        int completion = 0;
        AppUtils.checkState(task != null);
        if (flags == 0) return true;
        if (task.hasError()) {
            completion = 2;
        }
        if (task.isCancelled()) {
            completion |= 4;
        }
        if (task.isAbandoned()) {
            completion |= 8;
        }
        if (completion == 0) {
            completion |= 1;
        }
        return AppUtils.hasFlags(flags, completion);
    }

    /**
     * Callable tasks go NotStarted, Running, Completed; Source tasks go Waiting, Completed.
     */
    public enum ProcessingState {
        NotStarted,
        Waiting,
        Running,
        Completed,
    }

    public enum CompletedState {
        Abandoned, Failed, Cancelled, Normal,
    }

    /**
     * Producer side of a task completed from outside: create it, give out getFuture, then finish
     * it through setValue, setOutcome or abandon.
     */
    public static class Source<T> {

        private FutureTask<T> future;
        private FutureResult<T> result;

        public Source() {
            result = new FutureResult<>();
            future = new FutureTask<>(result);
            // Completing the result runs the task's done, which fires its callbacks.
            result.setOnComplete(future::done);
        }

        public FutureTask<T> getFuture() {
            return future;
        }

        public void setValue(final T value) {
            FinishResult<T> r = new FinishResult<>();
            r.value = value;
            result.finish(r);
        }

        public void setOutcome(T value, final Throwable throwable) {
            FinishResult<T> r = new FinishResult<>();
            r.value = value;
            // A non-null throwable makes get throw, and the value is then ignored.
            r.error = throwable;
            result.finish(r);
        }

        public void abandon() {
            FinishResult<T> r = new FinishResult<>();
            r.abandoned = true;
            result.finish(r);
        }

    }

    /**
     * Holds a Source task's outcome; finish counts the latch down, and resolve turns the outcome
     * into a result on each read.
     */
    private static class FutureResult<T> {
        private Callable<FinishResult<T>> supplier;
        private FinishResult<T> finish;
        private CountDownLatch latch = new CountDownLatch(1);
        private Runnable onComplete;

        public T awaitResult() throws InterruptedException, ExecutionException {
            latch.await();
            return resolve();
        }

        public void throwUnsupported() {
            throw AppUtils.unreachableError();
        }

        public T awaitResult(final long timeout, final TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            if (!latch.await(timeout, unit)) {
                throw new TimeoutException();
            }
            return resolve();
        }

        private void signalDone() {
            // The latch opens before onComplete runs, so callbacks that call get or isDone see the
            // task complete; onComplete is cleared so it runs once.
            latch.countDown();
            Runnable action = onComplete;
            onComplete = null;
            if (action != null) action.run();
        }

        public void setOnComplete(final Runnable r) {
            onComplete = r;
        }

        void finish(final FinishResult<T> result) {
            AppUtils.checkState(result != null);
            finish = result;
            signalDone();
        }

        /**
         * Order of checks: error first, wrapped in ExecutionException unless it already is one,
         * then abandoned, then cancelled, otherwise the value.
         */
        T resolve() throws ExecutionException {
            Callable<FinishResult<T>> supplier = this.supplier;
            if (supplier != null) {
                this.supplier = null;
                finish = AppUtils.callUnchecked(supplier);
            }
            AppUtils.checkState(finish != null);
            Throwable error = finish.error;
            if (error != null) {
                if (error instanceof ExecutionException) {
                    throw (ExecutionException) error;
                }
                throw new ExecutionException(error);
            }
            if (finish.abandoned) {
                throw new RuntimeException("Task was abandoned.");
            }
            if (finish.cancelled) {
                throw new CancellationException("Task was cancelled.");
            }
            return finish.value;
        }

        public boolean isAbandoned() {
            if (finish != null) return finish.abandoned;
            return false;
        }

        public boolean isCancelled() {
            if (finish != null) return finish.cancelled;
            return false;
        }


        public boolean isDone() {
            return latch.getCount() == 0;
        }

        public boolean cancel(final boolean mayInterruptFlag) {
            return false;
        }
    }

    public static class FinishResult<T> {
        public T value;
        public Throwable error;
        public boolean abandoned;
        public boolean cancelled;
    }

    /**
     * Describes a then step: the function, its executor, the mode used when the task has already
     * finished, and the flags for which outcomes run it, where 0 runs it for all.
     */
    public static class Continuation<T1, T2> {
        public static final int WhenPending = 0;
        public static final int AlwaysExecute = 1;
        public static final int CompleteOnPending = 2;

        private AppUtils.Func1<FutureTask<T1>, T2> function;
        private Executor executor;
        private int mode = WhenPending;
        private int flags = 0;

        public Continuation(final Runnable task) {
            AppUtils.checkState(task != null);
            // A Runnable continuation yields a null result.
            function = (future) -> {
                task.run();
                return null;
            };
        }

        public Continuation<T1, T2> withExecutor(final Executor value) {
            AppUtils.checkState(value != null);
            executor = value;
            return this;
        }

        public Continuation<T1, T2> withMode(final int value) {
            // Stored unchecked; an unknown mode ends in an error from then, and only when the task
            // has already finished.
            mode = value;
            return this;
        }
    }
}
