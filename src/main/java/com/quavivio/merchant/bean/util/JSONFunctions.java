/*
 * Parses the server's JSON replies into beans. Each method first reads success, errcode and msg
 * from the top level with the strict getters, so a missing key throws JSONException. The payload
 * under data then goes to a builder. List methods run each element of the data array through a
 * fresh builder. Single-object methods hand their status-filled object to the builder so that
 * status and payload can share one object. When data is absent or JSON null, the result carries
 * only the status and its payload fields keep their defaults.
 */
package com.quavivio.merchant.bean.util;

import com.quavivio.merchant.bean.General;
import com.quavivio.merchant.bean.Merchant;
import com.quavivio.merchant.bean.MerchantList;
import com.quavivio.merchant.bean.MerchantPic;
import com.quavivio.merchant.bean.MerchantPicList;
import com.quavivio.merchant.bean.MerchantType;
import com.quavivio.merchant.bean.MerchantTypeList;
import com.quavivio.merchant.bean.MerchantUserComment;
import com.quavivio.merchant.bean.MerchantUserCommentList;
import com.quavivio.merchant.bean.User;
import com.quavivio.merchant.bean.WeiboBind;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONFunctions {

    /**
     * Reads only the three status keys; any data payload in the reply is ignored.
     */
    public static General getGeneral(JSONObject jObj) throws JSONException {
        General general = new General();
        general.success = jObj.getBoolean("success");
        general.errcode = jObj.getString("errcode");
        general.msg = jObj.getString("msg");
        return general;
    }

    /**
     * Builds the user from data.user. If data is present, getJSONObject throws when data is not an
     * object or has no user key. The builder receives the status-filled User, and its return value
     * replaces that object.
     */
    public static User getMerchant(JSONObject jObj) throws JSONException {
        User merchantUser = new User();
        merchantUser.success = jObj.getBoolean("success");
        merchantUser.errcode = jObj.getString("errcode");
        merchantUser.msg = jObj.getString("msg");
        if (!jObj.isNull("data")) {
            UserBuilder userBuilder = new UserBuilder();
            userBuilder.setUser(merchantUser);
            merchantUser = userBuilder.build(jObj.getJSONObject("data").getJSONObject("user"));
        }
        return merchantUser;
    }

    /**
     * Turns the data array into MerchantType beans in array order; for example, data with three
     * objects gives a three-element list. An empty array gives an empty list, while absent or null
     * data leaves merchantTypeList null, so callers must check for both.
     */
    public static MerchantTypeList getMerchantTypeList(JSONObject jObj) throws JSONException {

        MerchantTypeList merchants = new MerchantTypeList();

        merchants.success = jObj.getBoolean("success");
        merchants.errcode = jObj.getString("errcode");
        merchants.msg = jObj.getString("msg");

        if (!jObj.isNull("data")) {

            JSONArray array = jObj.getJSONArray("data");

            ArrayList<MerchantType> merchantTypeList = new ArrayList<MerchantType>();

            int len = array.length();

            for (int i = 0; i < len; i++) {

                merchantTypeList.add(new MerchantTypeBuilder().build(array
                        .getJSONObject(i)));
            }
            merchants.merchantTypeList = merchantTypeList;
            return merchants;
        }

        return merchants;
    }

    /**
     * Same pattern as getMerchantTypeList for album pictures. A data value that is present but not
     * an array throws JSONException.
     */
    public static MerchantPicList getMerchantPicList(JSONObject jObj) throws JSONException {

        MerchantPicList merchants = new MerchantPicList();

        merchants.success = jObj.getBoolean("success");
        merchants.errcode = jObj.getString("errcode");
        merchants.msg = jObj.getString("msg");

        if (!jObj.isNull("data")) {

            JSONArray array = jObj.getJSONArray("data");

            ArrayList<MerchantPic> merchantPicList = new ArrayList<MerchantPic>();

            int len = array.length();

            for (int i = 0; i < len; i++) {

                merchantPicList.add(new MerchantPicBuilder().build(array
                        .getJSONObject(i)));
            }
            merchants.merchantPicList = merchantPicList;
            return merchants;
        }

        return merchants;
    }

    /**
     * Builds the comment list from the data array. Null data leaves the list null; an empty array
     * gives an empty list.
     */
    public static MerchantUserCommentList getMerchantUserCommentList(
            JSONObject jObj) throws JSONException {

        MerchantUserCommentList merchants = new MerchantUserCommentList();

        merchants.success = jObj.getBoolean("success");
        merchants.errcode = jObj.getString("errcode");
        merchants.msg = jObj.getString("msg");

        if (!jObj.isNull("data")) {

            JSONArray array = jObj.getJSONArray("data");

            ArrayList<MerchantUserComment> merchantUserCommentList = new ArrayList<MerchantUserComment>();

            int len = array.length();

            for (int i = 0; i < len; i++) {

                // Each element needs a fresh MerchantUserCommentBuilder. The builder keeps the
                // comment it filled, so reusing one would overwrite the same object and fill the
                // list with repeated references to it.
                merchantUserCommentList.add(new MerchantUserCommentBuilder()
                        .build(array.getJSONObject(i)));
            }
            merchants.merchantUserCommentList = merchantUserCommentList;
            return merchants;
        }

        return merchants;
    }

    /**
     * Single comment. The builder is seeded through setMuc with the status-filled object, so the
     * returned comment keeps success, errcode and msg next to the fields read from data.
     */
    public static MerchantUserComment getMerchantUserComment(JSONObject jObj) throws JSONException {

        MerchantUserComment muc = new MerchantUserComment();
        muc.success = jObj.getBoolean("success");
        muc.errcode = jObj.getString("errcode");
        muc.msg = jObj.getString("msg");

        if (!jObj.isNull("data")) {
            MerchantUserCommentBuilder mucb = new MerchantUserCommentBuilder();
            mucb.setMuc(muc);
            muc = mucb.build(jObj.getJSONObject("data"));
        }

        return muc;
    }

    /**
     * Builds Merchant beans from the data array. Inside MerchantBuilder, each element's nested
     * user, when present, is parsed by UserBuilder.
     */
    public static MerchantList getMerchantList(JSONObject jObj) throws JSONException {

        MerchantList merchants = new MerchantList();

        merchants.success = jObj.getBoolean("success");
        merchants.errcode = jObj.getString("errcode");
        merchants.msg = jObj.getString("msg");

        if (!jObj.isNull("data")) {

            JSONArray array = jObj.getJSONArray("data");

            ArrayList<Merchant> merchantList = new ArrayList<Merchant>();

            int len = array.length();

            for (int i = 0; i < len; i++) {

                merchantList.add(new MerchantBuilder().build(array
                        .getJSONObject(i)));
            }
            merchants.merchantList = merchantList;
            return merchants;
        }

        return merchants;
    }

    /**
     * Here the builder is given the whole reply rather than data, so it reads its fields at the
     * top level next to success and msg. Data only decides whether the builder runs.
     */
    public static WeiboBind getWeiboBind(JSONObject jObj) throws JSONException {

        WeiboBind weiboBind = new WeiboBind();

        weiboBind.success = jObj.getBoolean("success");
        weiboBind.errcode = jObj.getString("errcode");
        weiboBind.msg = jObj.getString("msg");

        if (!jObj.isNull("data")) {
            WeiboBindBuilder weiboBindBuilder = new WeiboBindBuilder();
            weiboBindBuilder.setWeiboBind(weiboBind);
            weiboBind = weiboBindBuilder.build(jObj);
        }

        return weiboBind;
    }

    /**
     * Same path as getMerchant: the user is read from data.user, and a data object without a user
     * key throws JSONException.
     */
    public static User getUser(JSONObject jObj) throws JSONException {
        User user = new User();
        user.success = jObj.getBoolean("success");
        user.errcode = jObj.getString("errcode");
        user.msg = jObj.getString("msg");

        if (!jObj.isNull("data")) {
            JSONObject dataObj = jObj.getJSONObject("data");
            UserBuilder userBuilder = new UserBuilder();
            userBuilder.setUser(user);
            user = userBuilder.build(dataObj.getJSONObject("user"));
        }

        return user;
    }

    /**
     * Unlike getUser, the user fields are read straight from data, not from a nested user object.
     */
    public static User getUploadHeadUser(JSONObject jObj) throws JSONException {
        User user = new User();
        user.success = jObj.getBoolean("success");
        user.errcode = jObj.getString("errcode");
        user.msg = jObj.getString("msg");
        if (!jObj.isNull("data")) {
            UserBuilder userBuilder = new UserBuilder();
            userBuilder.setUser(user);
            user = userBuilder.build(jObj.getJSONObject("data"));
        }

        return user;
    }
}
