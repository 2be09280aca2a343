/*
 * Stand-in for the Capacitor Android runtime's Plugin base class (not served here): the Bridge
 * creates each registered plugin, hands itself over and calls load().
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

public class Plugin {
    private Bridge bridge;

    void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    public void load() {}

    public Bridge getBridge() {
        return bridge;
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    public Context getContext() {
        return bridge.getActivity();
    }
}
