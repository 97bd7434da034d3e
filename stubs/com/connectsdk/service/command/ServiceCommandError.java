// ConnectSDK replacement (written from this app's callers): the error a device command fails with.
package com.connectsdk.service.command;

/**
 * Extends Exception in this stub, unlike ConnectSDK's ServiceCommandError, which extends Error, so
 * code that catches Error will not catch it here.
 */
public class ServiceCommandError extends Exception {
    protected int code;
    protected Object payload;

    public ServiceCommandError(String message) {
        super(message);
    }

    public ServiceCommandError(int code, String message) {
        super(message);
        this.code = code;
    }

    public ServiceCommandError(int code, String message, Object payload) {
        super(message);
        this.code = code;
        this.payload = payload;
    }

    public static ServiceCommandError notSupported() {
        return new NotSupportedServiceCommandError();
    }

    public int getCode() {
        return code;
    }

    public Object getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return "ServiceCommandError " + code + ": " + getMessage();
    }
}
