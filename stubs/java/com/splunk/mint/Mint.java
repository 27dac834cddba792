/*
 * Stand-in for the Splunk MINT crash-report service, which is not served here. It offers the three
 * calls that QRZAssistant makes and does nothing: no report leaves this machine.
 */
package com.splunk.mint;

import android.app.Application;

public class Mint {
    public static void disableNetworkMonitoring() {
    }

    public static void initAndStartSession(Application application, String apiKey) {
    }

    public static void setApplicationEnvironment(String environment) {
    }
}
