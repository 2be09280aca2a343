/*
 * Stand-in for the Capacitor Android runtime's PluginCall (not served here): one call from the
 * page, with its options, settled once by resolve or reject.
 */
package com.getcapacitor;

public class PluginCall {
    private final JSObject data;
    private JSObject resolved;
    private String rejected;

    public PluginCall(JSObject data) {
        this.data = data != null ? data : new JSObject();
    }

    public JSObject getData() {
        return data;
    }

    public String getString(String name) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : null;
    }

    public Boolean getBoolean(String name) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : null;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        resolved = result;
    }

    public void reject(String message) {
        rejected = message;
    }

    /** What the page receives when the call resolved, else null. */
    public JSObject getResolved() {
        return resolved;
    }

    /** The rejection message the page receives, else null. */
    public String getRejected() {
        return rejected;
    }
}
