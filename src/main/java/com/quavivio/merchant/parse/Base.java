package com.quavivio.merchant.parse;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common parent of Comment and Microblog; each subclass reads its own fields from the JSON.
 */
public class Base implements Serializable {

    public Base() {
    }

    public Base(JSONObject json) throws JSONException {
    }
}
