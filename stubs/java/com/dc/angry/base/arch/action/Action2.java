package com.dc.angry.base.arch.action;

/**
 * Stand-in for the host SDK's two-argument callback.
 */
public interface Action2<A, B> {
    void call(A a, B b);
}
