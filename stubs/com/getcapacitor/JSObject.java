// Stands in for Capacitor's Android bridge (the host that loads a plug-in), which can't be had here.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSON object from or for the web app; put returns the object itself and throws nothing. */
public class JSObject extends JSONObject {

    public JSObject() {
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public JSObject put(String key, boolean value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
