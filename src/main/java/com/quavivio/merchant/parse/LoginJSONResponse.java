/*
 * Parses a login reply: after JSONResponse reads the common fields, the object nested under
 * data.user is built with UserBuilder. The user field stays null when data or user is absent, and
 * it is read without consulting any success status.
 */
package com.quavivio.merchant.parse;

import com.quavivio.merchant.bean.util.UserBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginJSONResponse extends JSONResponse {
    public com.quavivio.merchant.bean.User user;

    public LoginJSONResponse(JSONObject json) throws JSONException {
        super(json);
        JSONObject jsonObject = null;

        if (json.has("data")) {
            jsonObject = json.getJSONObject("data");
        }
        if (jsonObject != null) {
            JSONObject userJsonObj = null;
            if (jsonObject.has("user")) {
                userJsonObj = jsonObject.getJSONObject("user");
            }
            if (userJsonObj != null) {
                user = new UserBuilder().build(userJsonObj);
            }
        }
    }
}
