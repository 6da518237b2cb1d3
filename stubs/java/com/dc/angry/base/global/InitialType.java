package com.dc.angry.base.global;

/**
 * Stand-in for the host SDK's provider start mode: AUTO by default, CLOSE for a provider the host
 * leaves off until asked for.
 */
public enum InitialType {
    AUTO, CLOSE
}
