/*
 * Parses a registration reply, taking userID from the data object only when isSuccess() holds; it
 * stays null on failure or when data or its userID key is missing.
 */
package com.quavivio.merchant.parse;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterJSONResponse extends JSONResponse {
    public String userID;

    public RegisterJSONResponse(JSONObject json) throws JSONException {
        super(json);
        if (isSuccess()) {
            JSONObject jsonObject = null;
            if (json.has("data")) {
                jsonObject = json.getJSONObject("data");
            }
            if (jsonObject != null) {
                userID = jsonObject.has("userID") ? jsonObject
                        .getString("userID") : null;
            }
        }
    }
}
