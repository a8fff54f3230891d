/*
 * Copies merchant profile keys from one JSON object and skips keys that are absent or null.
 * Skipped name, address, phone_num and description keep MerchantInfo's empty-string defaults,
 * while a skipped m_type or city stays null. Because every getString sits behind an isNull check,
 * missing keys never throw here.
 */
package com.quavivio.merchant.bean.util;

import com.quavivio.merchant.bean.MerchantInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class MerchantInfoBuilder extends JSONBuilder<MerchantInfo> {
    
    @Override
    public MerchantInfo build(JSONObject jObj) throws JSONException {
        
        MerchantInfo mInfo = new MerchantInfo();
        
        if (!jObj.isNull("m_type")) {
            mInfo.m_type = jObj.getString("m_type");
        }
        if (!jObj.isNull("name")) {
            mInfo.name = jObj.getString("name");
        }
        if (!jObj.isNull("city")) {
            mInfo.city = jObj.getString("city");
        }
        if (!jObj.isNull("address")) {
            mInfo.address = jObj.getString("address");
        }
        if (!jObj.isNull("phone_num")) {
            mInfo.phone_num = jObj.getString("phone_num");
        }
        if (!jObj.isNull("description")) {
            mInfo.description = jObj.getString("description");
        }
        
        return mInfo;
    }
}
