package com.dc.angry.base.task;

import com.dc.angry.base.task.api.IDisposable;

/**
 * Stand-in for the host SDK's task observer.
 */
public interface IAwait<T> {
    void onSuccess(T t);

    void onError(Throwable e);

    void onSubscribe(IDisposable disposable);
}
