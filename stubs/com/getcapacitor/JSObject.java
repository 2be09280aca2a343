/*
 * Stand-in for the Capacitor Android runtime's JSObject (not served here): a JSON object passed
 * between the page and native code.
 */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    public JSObject() {}

    public JSObject(String json) throws JSONException {
        super(json);
    }
}
