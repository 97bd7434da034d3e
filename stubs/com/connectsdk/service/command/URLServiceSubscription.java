// ConnectSDK replacement (written from this app's callers): listeners a service keeps under a target name
// (pending one-shot requests or standing subscriptions).
package com.connectsdk.service.command;

import com.connectsdk.service.DeviceService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class URLServiceSubscription<T> extends ServiceCommand<T> implements ServiceSubscription<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public URLServiceSubscription(DeviceService service, String target, Object payload, T listener) {
        super(service, target, payload, listener);
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /** A null listener is not added. */
    @Override
    public T addListener(T listener) {
        if (listener != null) {
            listeners.add(listener);
        }
        return listener;
    }

    @Override
    public void removeListener(T listener) {
        listeners.remove(listener);
    }

    @Override
    public List<T> getListeners() {
        return listeners;
    }

    @Override
    public void unsubscribe() {
        service.unsubscribe(this);
    }
}
