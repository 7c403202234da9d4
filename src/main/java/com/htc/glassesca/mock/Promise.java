/*
 * Records the outcome of an asynchronous call and passes it to a PromiseCallback. resolve stores
 * the value and sets isResolved, and every reject overload ends in reject(code, message), which
 * stores the code and message and sets isRejected before calling the callback. Nothing stops a
 * second resolve or reject: each call overwrites the stored fields and calls the callback again.
 */
package com.htc.glassesca.mock;

import java.util.Map;

/**
 * Mocked Promise
 *
 */
public class Promise {
    public String errorCode;
    public String errorMessage;
    public Object resolvedValue;
    public boolean isResolved = false;
    public boolean isRejected = false;
    /**
     * Set only by the constructor; resolve and reject call it directly, so it must be non-null for
     * them to complete.
     */
    PromiseCallback callback;

    public Promise(PromiseCallback callback) {
        this.callback = callback;
    }

    public void resolve(Object value) {
        resolvedValue = value;
        isResolved = true;

        // The fields are set before the callback runs, so a callback that reads this promise
        // already sees isResolved as true.
        callback.resolved(value);
    }

    public void reject(String code, String message) {
        errorCode = code;
        errorMessage = message;
        isRejected = true;

        callback.rejected(code, message);
    }

    public void reject(String code, Throwable throwable) {
        reject(code, throwable.getMessage());
    }

    /**
     * This overload and the userInfo overloads drop the Throwable and map; only code and message
     * reach the callback, and a Throwable elsewhere contributes only getMessage().
     */
    public void reject(String code, String message, Throwable throwable) {
        reject(code, message);
    }

    public void reject(Throwable throwable) {
        reject("E_UNKNOWN", throwable.getMessage());
    }

    public void reject(String message) {
        reject("E_UNKNOWN", message);
    }

    public void reject(String code, String message, Map<String, String> userInfo) {
        reject(code, message);
    }

    public void reject(String code, Throwable throwable, Map<String, String> userInfo) {
        reject(code, throwable.getMessage());
    }

    public void reject(String code, String message, Throwable throwable, Map<String, String> userInfo) {
        reject(code, message);
    }

    /**
     * Both methods have empty bodies, so a subclass overrides only the outcome it cares about;
     * being package-private, they can be overridden only from this package.
     */
    public static abstract class PromiseCallback {
        void resolved(Object resultValue) {
        }

        void rejected(String errorCode, String errorMessage) {
        }
    }

}
