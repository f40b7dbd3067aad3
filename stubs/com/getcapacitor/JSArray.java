// Stands in for Capacitor's Android bridge (the host that loads a plug-in), which can't be had here.
package com.getcapacitor;

import org.json.JSONArray;

/** A JSON array handed to the web app. */
public class JSArray extends JSONArray {
}
