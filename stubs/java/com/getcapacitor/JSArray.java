// Stand-in for Capacitor's JSArray: a JSONArray the plugins fill and hand back to the page.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

public class JSArray extends JSONArray {

    public JSArray() {
        super();
    }

    public JSArray(String json) throws JSONException {
        super(json);
    }
}
