package com.dc.angry.utils.common;

/**
 * Stand-in for the host SDK's error helper.
 */
public final class ExHandleUtils {
    public static String exMsg(Throwable e) {
        return e.getClass().getName() + ": " + e.getMessage();
    }
}
