package com.dc.angry.base.task.api;

/**
 * Stand-in for the host SDK's subscription handle, handed to IAwait.onSubscribe.
 */
public interface IDisposable {
}
