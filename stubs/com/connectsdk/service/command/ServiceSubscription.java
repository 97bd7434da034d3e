// ConnectSDK replacement (written from this app's callers): a standing request that keeps reporting to its listeners.
package com.connectsdk.service.command;

import java.util.List;

public interface ServiceSubscription<T> {
    void unsubscribe();

    T addListener(T listener);

    void removeListener(T listener);

    List<T> getListeners();
}
