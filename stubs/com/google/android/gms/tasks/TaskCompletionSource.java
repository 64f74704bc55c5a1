// Stand-in for Play services tasks (com.google.android.gms:play-services-tasks): TaskCompletionSource,
// the producer side of a Task. The Task it hands out keeps its listeners and calls each one once, on
// the listener's executor, when the task completes (or at once when it is already complete).
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

public class TaskCompletionSource<TResult> {
    private final TaskImpl<TResult> task = new TaskImpl<>();

    public TaskCompletionSource() {
    }

    public Task<TResult> getTask() {
        return task;
    }

    public void setResult(TResult result) {
        if (!task.complete(result, null, false)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    public boolean trySetResult(TResult result) {
        return task.complete(result, null, false);
    }

    public void setException(Exception e) {
        if (e == null) throw new NullPointerException("Exception must not be null");
        if (!task.complete(null, e, false)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    public boolean trySetException(Exception e) {
        if (e == null) throw new NullPointerException("Exception must not be null");
        return task.complete(null, e, false);
    }

    boolean trySetCanceled() {
        return task.complete(null, null, true);
    }

    private static final class TaskImpl<T> extends Task<T> {
        private final Object lock = new Object();
        private final List<Runnable> pending = new ArrayList<>();
        private boolean complete;
        private boolean canceled;
        private T result;
        private Exception exception;

        boolean complete(T value, Exception failure, boolean cancel) {
            List<Runnable> toRun;
            synchronized (lock) {
                if (complete) return false;
                complete = true;
                canceled = cancel;
                result = value;
                exception = failure;
                toRun = new ArrayList<>(pending);
                pending.clear();
                lock.notifyAll();
            }
            for (Runnable r : toRun) r.run();
            return true;
        }

        private void enqueue(Runnable dispatch) {
            synchronized (lock) {
                if (!complete) {
                    pending.add(dispatch);
                    return;
                }
            }
            dispatch.run();
        }

        @Override
        public boolean isComplete() {
            synchronized (lock) {
                return complete;
            }
        }

        @Override
        public boolean isSuccessful() {
            synchronized (lock) {
                return complete && !canceled && exception == null;
            }
        }

        @Override
        public boolean isCanceled() {
            synchronized (lock) {
                return canceled;
            }
        }

        @Override
        public T getResult() {
            synchronized (lock) {
                if (!complete) throw new IllegalStateException("Task is not yet complete");
                if (canceled) throw new CancellationException("Task is already canceled.");
                if (exception != null) throw new RuntimeExecutionException(exception);
                return result;
            }
        }

        @Override
        public <X extends Throwable> T getResult(Class<X> exceptionType) throws X {
            synchronized (lock) {
                if (!complete) throw new IllegalStateException("Task is not yet complete");
                if (canceled) throw new CancellationException("Task is already canceled.");
                if (exceptionType.isInstance(exception)) throw exceptionType.cast(exception);
                if (exception != null) throw new RuntimeExecutionException(exception);
                return result;
            }
        }

        @Override
        public Exception getException() {
            synchronized (lock) {
                return exception;
            }
        }

        @Override
        public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
            return addOnSuccessListener(TaskExecutors.MAIN_THREAD, listener);
        }

        @Override
        public Task<T> addOnSuccessListener(Executor executor, OnSuccessListener<? super T> listener) {
            enqueue(() -> {
                if (isSuccessful()) executor.execute(() -> listener.onSuccess(getResult()));
            });
            return this;
        }

        @Override
        public Task<T> addOnFailureListener(OnFailureListener listener) {
            return addOnFailureListener(TaskExecutors.MAIN_THREAD, listener);
        }

        @Override
        public Task<T> addOnFailureListener(Executor executor, OnFailureListener listener) {
            enqueue(() -> {
                Exception failure = getException();
                if (!isCanceled() && failure != null) executor.execute(() -> listener.onFailure(failure));
            });
            return this;
        }

        @Override
        public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
            return addOnCompleteListener(TaskExecutors.MAIN_THREAD, listener);
        }

        @Override
        public Task<T> addOnCompleteListener(Executor executor, OnCompleteListener<T> listener) {
            enqueue(() -> executor.execute(() -> listener.onComplete(this)));
            return this;
        }

        @Override
        public Task<T> addOnCanceledListener(OnCanceledListener listener) {
            return addOnCanceledListener(TaskExecutors.MAIN_THREAD, listener);
        }

        @Override
        public Task<T> addOnCanceledListener(Executor executor, OnCanceledListener listener) {
            enqueue(() -> {
                if (isCanceled()) executor.execute(listener::onCanceled);
            });
            return this;
        }

        @Override
        public <R> Task<R> continueWith(Continuation<T, R> continuation) {
            return continueWith(TaskExecutors.MAIN_THREAD, continuation);
        }

        @Override
        public <R> Task<R> continueWith(Executor executor, Continuation<T, R> continuation) {
            TaskCompletionSource<R> next = new TaskCompletionSource<>();
            addOnCompleteListener(executor, t -> {
                try {
                    next.setResult(continuation.then(t));
                } catch (RuntimeExecutionException e) {
                    next.setException(e.getCause() instanceof Exception ? (Exception) e.getCause() : e);
                } catch (Exception e) {
                    next.setException(e);
                }
            });
            return next.getTask();
        }

        @Override
        public <R> Task<R> continueWithTask(Continuation<T, Task<R>> continuation) {
            return continueWithTask(TaskExecutors.MAIN_THREAD, continuation);
        }

        @Override
        public <R> Task<R> continueWithTask(Executor executor, Continuation<T, Task<R>> continuation) {
            TaskCompletionSource<R> next = new TaskCompletionSource<>();
            addOnCompleteListener(executor, t -> {
                Task<R> inner;
                try {
                    inner = continuation.then(t);
                } catch (RuntimeExecutionException e) {
                    next.setException(e.getCause() instanceof Exception ? (Exception) e.getCause() : e);
                    return;
                } catch (Exception e) {
                    next.setException(e);
                    return;
                }
                forward(inner, next);
            });
            return next.getTask();
        }

        @Override
        public <R> Task<R> onSuccessTask(SuccessContinuation<T, R> successContinuation) {
            return onSuccessTask(TaskExecutors.MAIN_THREAD, successContinuation);
        }

        @Override
        public <R> Task<R> onSuccessTask(Executor executor, SuccessContinuation<T, R> successContinuation) {
            TaskCompletionSource<R> next = new TaskCompletionSource<>();
            addOnCompleteListener(executor, t -> {
                if (t.isCanceled()) {
                    next.trySetCanceled();
                    return;
                }
                if (t.getException() != null) {
                    next.setException(t.getException());
                    return;
                }
                Task<R> inner;
                try {
                    inner = successContinuation.then(t.getResult());
                } catch (RuntimeExecutionException e) {
                    next.setException(e.getCause() instanceof Exception ? (Exception) e.getCause() : e);
                    return;
                } catch (Exception e) {
                    next.setException(e);
                    return;
                }
                forward(inner, next);
            });
            return next.getTask();
        }

        private static <R> void forward(Task<R> inner, TaskCompletionSource<R> next) {
            if (inner == null) {
                next.setException(new NullPointerException("Continuation returned null"));
                return;
            }
            inner.addOnCompleteListener(TaskExecutors.IMMEDIATE, t -> {
                if (t.isCanceled()) next.trySetCanceled();
                else if (t.getException() != null) next.setException(t.getException());
                else next.setResult(t.getResult());
            });
        }
    }
}
