// ConnectSDK replacement (written from this app's callers): capability names of web-app receivers.
package com.connectsdk.service.capability;

public interface WebAppLauncher extends CapabilityMethods {
    String Launch = "WebAppLauncher.Launch";
    String Message_Send = "WebAppLauncher.Message.Send";
    String Message_Receive = "WebAppLauncher.Message.Receive";
    String Message_Send_JSON = "WebAppLauncher.Message.Send.JSON";
    String Message_Receive_JSON = "WebAppLauncher.Message.Receive.JSON";
    String Connect = "WebAppLauncher.Connect";
    String Disconnect = "WebAppLauncher.Disconnect";
    String Join = "WebAppLauncher.Join";
    String Close = "WebAppLauncher.Close";
}
