/*
 * Checked exception that carries an IabResult. Every constructor funnels into (IabResult,
 * Exception), which uses the result's message as the exception message and keeps the result for
 * getResult.
 */
package com.dc.angry.google_pay.util;

/**
 * IAB相关异常
 */
public class IabException extends Exception {
    IabResult mResult;
    
    public IabException(IabResult r) {
        this(r, null);
    }
    
    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }
    
    public IabException(IabResult r, Exception cause) {
        // A null result throws here, before the exception is created.
        super(r.getMessage(), cause);
        mResult = r;
    }
    
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }
    
    /**
     * 获取异常详情
     */
    public IabResult getResult() {
        return mResult;
    }
}
