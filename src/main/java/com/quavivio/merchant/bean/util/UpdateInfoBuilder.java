/*
 * Parses the upgrade check reply. The status keys are read strictly and throw JSONException if
 * they are missing. Then download_url, description, latest_version and latest_time are copied from
 * data, each only when present.
 */
package com.quavivio.merchant.bean.util;

import com.quavivio.merchant.bean.UpdateInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateInfoBuilder extends JSONBuilder<UpdateInfo> {
    
    @Override
    public UpdateInfo build(JSONObject jObj) throws JSONException {
        
        UpdateInfo updateInfo = new UpdateInfo();

        updateInfo.success = jObj.getBoolean("success");
        updateInfo.errcode = jObj.getString("errcode");
        updateInfo.msg = jObj.getString("msg");

        // If data is absent or null, only the status is filled and every upgrade field stays null.
        if (!jObj.isNull("data")) {
            JSONObject dataObj = jObj.getJSONObject("data");
            
            if (!dataObj.isNull("download_url")) {
                updateInfo.download_url = dataObj.getString("download_url");
            }
            if (!dataObj.isNull("description")) {
                updateInfo.description = dataObj.getString("description");
            }
            if (!dataObj.isNull("latest_version")) {
                updateInfo.latest_version = dataObj.getString("latest_version");
            }
            // latest_time is a boxed Long, so a skipped key leaves null rather than 0 and callers
            // can tell an absent time from a zero one.
            if (!dataObj.isNull("latest_time")) {
                updateInfo.latest_time = dataObj.getLong("latest_time");
            }
        }
        return updateInfo;
    }
}
