// ConnectSDK replacement (written from this app's callers): the error for a command a device does not offer.
package com.connectsdk.service.command;

public class NotSupportedServiceCommandError extends ServiceCommandError {
    public NotSupportedServiceCommandError() {
        super(503, "not supported", null);
    }
}
