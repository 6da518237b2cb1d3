package com.dc.angry.base.task;

/**
 * Stand-in for the host SDK's lazy task: nothing runs until await, and each await runs it anew.
 */
public interface ITask<T> {
    void await(IAwait<T> awaiter);
}
