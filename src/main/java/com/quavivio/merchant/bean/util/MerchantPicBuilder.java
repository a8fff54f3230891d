/*
 * Reads one album picture from JSON, setting id, content, sysTime, path, width and height only
 * when each key is present and not null. The device-side fields (mediaFilePath and the uploading,
 * deleting and edit flags) are never read here, so they start as null or false.
 */
package com.quavivio.merchant.bean.util;

import com.quavivio.merchant.bean.MerchantPic;

import org.json.JSONException;
import org.json.JSONObject;

public class MerchantPicBuilder extends JSONBuilder<MerchantPic> {
    
    @Override
    public MerchantPic build(JSONObject obj) throws JSONException {
        
        MerchantPic merchantPic = new MerchantPic();
        if (!obj.isNull("id")) {
            merchantPic.id = obj.getInt("id");
        }
        if (!obj.isNull("content")) {
            merchantPic.content = obj.getString("content");
        }
        if (!obj.isNull("sysTime")) {
            merchantPic.sysTime = obj.getLong("sysTime");
        }
        if (!obj.isNull("path")) {
            merchantPic.path = obj.getString("path");
        }
        if (!obj.isNull("width")) {
            merchantPic.width = obj.getInt("width");
        }
        if (!obj.isNull("height")) {
            merchantPic.height = obj.getInt("height");
        }

        return merchantPic;
    }

}
