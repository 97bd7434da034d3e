// ConnectSDK replacement (written from this app's callers): base of the capability interfaces a service offers.
package com.connectsdk.service.capability;

public interface CapabilityMethods {
    /** How well a service provides a capability; a device hands out the highest. */
    enum CapabilityPriorityLevel {
        NOT_SUPPORTED(0), LOW(25), NORMAL(50), HIGH(100);

        private final int value;

        CapabilityPriorityLevel(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
