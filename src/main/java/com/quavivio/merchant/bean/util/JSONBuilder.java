/*
 * Common base for classes that turn one JSONObject into a bean of type T.
 */
package com.quavivio.merchant.bean.util;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JSONBuilder<T> {
    public abstract T build(JSONObject obj) throws JSONException;

}
