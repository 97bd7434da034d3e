// ConnectSDK replacement (written from this app's callers): receives a command's result or error.
package com.connectsdk.service.capability.listeners;

public interface ResponseListener<T> extends ErrorListener {
    void onSuccess(T object);
}
