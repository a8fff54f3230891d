package com.quavivio.merchant.parse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The success flag and message of a server reply ({success, errcode, msg, data}). A reply without
 * success throws JSONException; a missing msg reads as "".
 */
public class JSONResponse {
    private boolean success;
    private String msg;

    public JSONResponse(JSONObject json) throws JSONException {
        success = json.getBoolean("success");
        msg = json.optString("msg");
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }
}
