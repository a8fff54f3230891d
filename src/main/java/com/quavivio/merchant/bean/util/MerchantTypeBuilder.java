/*
 * Reads a category's type and name from one JSON object; each absent or null key leaves that field
 * null.
 */
package com.quavivio.merchant.bean.util;

import com.quavivio.merchant.bean.MerchantType;

import org.json.JSONException;
import org.json.JSONObject;

public class MerchantTypeBuilder extends JSONBuilder<MerchantType> {

    /**
     * getString is reached only for keys that are present and not null, so missing values never
     * raise JSONException here.
     */
    @Override
    public MerchantType build(JSONObject obj) throws JSONException {
        
        MerchantType merchantType = new MerchantType();

        if (!obj.isNull("type")) {
            merchantType.type = obj.getString("type");
        }
        
        if (!obj.isNull("name")) {
            merchantType.name = obj.getString("name");
        }

        return merchantType;

    }
}
