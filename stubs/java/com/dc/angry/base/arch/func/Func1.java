package com.dc.angry.base.arch.func;

/**
 * Stand-in for the host SDK's one-argument function.
 */
public interface Func1<R, P> {
    R call(P p);
}
