package com.dc.angry.base.task;

import com.dc.angry.base.arch.action.Action2;
import com.dc.angry.base.task.api.IDisposable;

/**
 * Stand-in for the host SDK's task builder: a chain that runs from its source each time the task
 * it makes is awaited.
 */
public final class Tasker<T> {
    private final ITask<Object> source;

    private Tasker(ITask<Object> source) {
        this.source = source;
    }

    public static <T> Tasker<T> just(T value) {
        return new Tasker<>(awaiter -> awaiter.onSuccess(value));
    }

    public static <T> Tasker<T> empty() {
        return just(null);
    }

    /**
     * The hook gets the upstream value and the downstream awaiter, and answers that awaiter itself.
     */
    public Tasker<Object> hookMap(Action2<Object, Object> hook) {
        return new Tasker<>(down -> source.await(new IAwait<Object>() {
            @Override
            public void onSuccess(Object value) {
                hook.call(value, down);
            }

            @Override
            public void onError(Throwable e) {
                down.onError(e);
            }

            @Override
            public void onSubscribe(IDisposable disposable) {
                down.onSubscribe(disposable);
            }
        }));
    }

    @SuppressWarnings("unchecked")
    public <R> ITask<R> toTask() {
        return awaiter -> source.await((IAwait<Object>) awaiter);
    }
}
