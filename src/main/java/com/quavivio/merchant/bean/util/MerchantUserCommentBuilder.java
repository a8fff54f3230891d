/*
 * Fills a MerchantUserComment from one JSON object, using either a new object or one handed in
 * through setMuc, and keeps it after build. Calling build twice on one builder writes into the
 * same object, so each list element needs its own builder.
 */
package com.quavivio.merchant.bean.util;

import com.quavivio.merchant.bean.MerchantUserComment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商户评论实体转换
 */
public class MerchantUserCommentBuilder extends JSONBuilder<MerchantUserComment> {
    
    /**
     * Stays null until setMuc or the first build; after that, build keeps writing into this
     * object.
     */
    private MerchantUserComment muc = null;
    
    public void setMuc(MerchantUserComment muc) {
        this.muc = muc;
    }
    
    @Override
    public MerchantUserComment build(JSONObject obj) throws JSONException {
        
        // With no seeded object a new one is made, so its inherited status fields stay at their
        // defaults.
        if (muc == null) {
            muc = new MerchantUserComment();
        }

        if (!obj.isNull("id")) {
            muc.id = obj.getInt("id");
        }

        if (!obj.isNull("content")) {
            muc.content = obj.getString("content");
        }

        if (!obj.isNull("sysTime")) {
            muc.sysTime = obj.getLong("sysTime");
        }
        
        if (!obj.isNull("source")) {
            muc.source = obj.getString("source");
        }

        if (!obj.isNull("city")) {
            muc.city = obj.getString("city");
        }
        
        if (!obj.isNull("user")) {
            muc.user = new UserBuilder().build(obj.getJSONObject("user"));
        }

        return muc;

    }
}
