/*
 * Builds a Merchant from one list element. Each key is copied only when it is present and not
 * null, so missing values keep Java defaults of 0 or null; the nested user is parsed by
 * UserBuilder.
 */
package com.quavivio.merchant.bean.util;

import com.quavivio.merchant.bean.Merchant;

import org.json.JSONException;
import org.json.JSONObject;

public class MerchantBuilder extends JSONBuilder<Merchant> {

    @Override
    public Merchant build(JSONObject obj) throws JSONException {
        
        Merchant merchant = new Merchant();
        if (!obj.isNull("heart_time")) {
            merchant.heart_time = obj.getLong("heart_time");
        }
        if (!obj.isNull("speed")) {
            merchant.speed = obj.getLong("speed");
        }
        if (!obj.isNull("lng")) {
            merchant.lng = obj.getDouble("lng");
        }
        if (!obj.isNull("lat")) {
            merchant.lat = obj.getDouble("lat");
        }

        // A missing or null user key leaves merchant.user null, so callers must check it before
        // use.
        if (!obj.isNull("user")) {
            merchant.user = new UserBuilder().build(obj.getJSONObject("user"));
        }

        return merchant;
    }

}
