/*
 * A user profile read from JSON, with column-name constants for a local user table, transient UI
 * flags and a cached avatar bitmap. The JSON constructor fills the profile fields, toBean copies a
 * subset into the bean User, and getHeadURL builds an avatar address from a stored head reference.
 * Identity is the uid alone: equals and hashCode both depend only on it, so the same user loaded
 * twice matches in sets and maps.
 */
package com.quavivio.merchant.parse;

import android.graphics.Bitmap;
import android.provider.BaseColumns;

import com.quavivio.merchant.util.CommonUtil;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Serializable {

    /**
     * Only constants: BaseColumns adds _ID and _COUNT, and the private constructor prevents
     * instances.
     */
    public static final class UserColumns implements BaseColumns {
        private UserColumns() {
        }

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "uid DESC";

        public static final String FRIEND_UID = "_friendID";
        public static final String GROUP = "_group";
        public static final String UID = "_uid";
        public static final String USERNAME = "_userName";
        public static final String SEX = "_sex";
        public static final String REMARK = "_remark";
        public static final String LASTTIME = "_lasttime";
        public static final String USER_PIC = "_userPic";
    }

    /**
     * These "" defaults hold only for the no-argument constructor and for fields the JSON
     * constructor does not read; the JSON constructor overwrites most of them with null when a key
     * is missing.
     */
    public String uid = "";// 用户id
    public String sex = ""; // 性别
    public String userPic = "";
    public String signature = "";
    public String userName = ""; // 用户名
    /**
     * status, group, speed, systime, deviceType and lastTime are left unset by both constructors
     * and stay null until assigned directly.
     */
    public String status;// 状态
    public String group; // 用户所在组
    public String direction = ""; // 用户方向
    public String speed;// 速度
    public boolean isShowOnMap = true;// 是否显示在地图上
    public boolean isShowAsFriend = false;// 是否显示在好友列表
    public Date systime;// 系统获取该设备的时间
    public boolean isAdding;// 用于是否添加好友时
    public boolean isAdded;// 用于是否添加好友时
    public boolean isDeling;// 用于是否删除好友时
    public boolean isDeled;// 用于是否删除好友时

    public String account = ""; // 帐号
    public String userType = "";
    public String email = "";
    public String password = "";
    public boolean online;
    public long createTime;
    public Integer t_count;
    public String city;
    public String friendRemark;
    public Boolean follow_me;
    public double longitude;// 经度
    public double latitude;// 纬度
    public String address;
    public long location_time;

    /**
     * Transient, so any Java serialization of a User drops the cached avatar.
     */
    public transient Bitmap userPicBmp;// 好友头像，缓存使用

    public boolean isFriends;// 是否是好友

    public String deviceType; // 设备类型
    public Date lastTime;// 最后时间

    /**
     * Returns null for an empty uri; otherwise it appends _size unless size equals "", then .jpg,
     * so "pic" with "s" gives pic_s.jpg and with "" gives pic.jpg.
     */
    public static String getHeadURL(String uri, String size) {
        String url = null;
        if (!CommonUtil.isEmptyString(uri)) {
            StringBuilder sb = new StringBuilder();
            sb.append(uri);
            if (!"".equals(size))
                sb.append("_" + size);
            sb.append(".jpg");
            url = sb.toString();
        }

        return url;
    }

    public User() {

    }

    /**
     * Copies a subset of fields under the bean's names, such as uid to id and signature to sign;
     * password, group, status and the UI flags are not carried over.
     */
    public static com.quavivio.merchant.bean.User toBean(User user) {
        com.quavivio.merchant.bean.User u = new com.quavivio.merchant.bean.User();
        u.id = user.uid;
        u.t_count = user.t_count;
        u.friendRemark = user.friendRemark;
        u.city = user.city;
        u.follow_me = user.follow_me;
        u.createTime = user.createTime;
        // sex becomes 0 when empty and otherwise goes through Integer.parseInt, so the JSON
        // default "1" gives 1 and a non-numeric value throws NumberFormatException.
        u.sex = CommonUtil.isEmptyString(user.sex) ? 0 : Integer.parseInt(user.sex);
        u.uHead = user.userPic;
        u.account = user.account;
        u.userName = user.userName;
        u.userType = user.userType;
        u.sign = user.signature;
        u.email = user.email;
        u.online = user.online;
        u.address = user.address;
        u.location_time = user.location_time;
        u.lng = user.longitude;
        u.lat = user.latitude;
        return u;
    }

    /**
     * Missing keys give null for the string fields and for the boxed t_count and follow_me, 0 for
     * times and coordinates and false for online; sex defaults to "1" instead.
     */
    public User(JSONObject userJsonObj) throws JSONException {

        email = userJsonObj.has("email") ? userJsonObj.getString("email")
                : null;
        // online arrives as an integer flag: only a value of exactly 1 counts as online.
        online = userJsonObj.has("online") ? userJsonObj.getInt("online") == 1
                : false;
        signature = userJsonObj.has("sign") ? userJsonObj.getString("sign")
                : null;
        uid = userJsonObj.has("id") ? String.valueOf(userJsonObj.getString("id"))
                : null;
        sex = userJsonObj.has("sex") ? userJsonObj.getString("sex") : "1";

        userPic = userJsonObj.has("uHead") ? userJsonObj.getString("uHead")
                : null;

        account = userJsonObj.has("account") ? userJsonObj.getString("account")
                : null;
        userName = userJsonObj.has("userName") ? userJsonObj
                .getString("userName") : null;
        friendRemark = userJsonObj.has("frindRemark") ? userJsonObj
                .getString("frindRemark") : null;
        userType = userJsonObj.has("userType") ? userJsonObj
                .getString("userType") : null;

        createTime = userJsonObj.has("createTime") ? userJsonObj
                .getLong("createTime") : 0;
        // The conditional boxes getInt into Integer, so a missing key leaves t_count null rather
        // than 0; follow_me works the same way with Boolean.
        t_count = userJsonObj.has("t_count") ? userJsonObj.getInt("t_count")
                : null;
        city = userJsonObj.has("city") ? userJsonObj.getString("city") : null;
        follow_me = userJsonObj.has("follow_me") ? userJsonObj
                .getBoolean("follow_me") : null;

        longitude = userJsonObj.has("lng") ? userJsonObj.getDouble("lng") : 0;
        latitude = userJsonObj.has("lat") ? userJsonObj.getDouble("lat") : 0;
        password = userJsonObj.has("password") ? userJsonObj.getString("password") : null;

        address = userJsonObj.has("address") ? userJsonObj.getString("address") : null;
        location_time = userJsonObj.has("location_time") ? userJsonObj.getLong("location_time") : 0;
    }

    /**
     * The getClass comparison means an instance of a subclass never equals a plain User, even with
     * the same uid; two users whose uids are both null are equal.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = true;

        if (this == o) {
            return result;
        }
        if (o == null || o.getClass() != this.getClass()) {
            return false;
        }

        User user = (User) o;
        result = uid == null ? user.uid == null : uid.equals(user.uid);

        return result;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        try {
            // A numeric uid is its own hash, so "1024" hashes to 1024. A non-numeric uid falls
            // back to its string hash and a null uid to 0, so equal users hash alike.
            hash = Integer.valueOf(uid);
        } catch (NumberFormatException e) {
            hash = uid == null ? 0 : uid.hashCode();
        }

        return hash;
    }

    /**
     * Multi-line debug dump; sex "1" prints 女 and any other value, null included, prints 男, and a
     * null lastTime prints as empty.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append(
                "=============================== User Information ===============================")
                .append("\n");
        sb.append("uid:" + uid).append("\n");
        sb.append("user name:" + userName).append("\n");
        sb.append("sex:" + ("1".equals(sex) ? "女" : "男")).append("\n");
        sb.append("online:" + online).append("\n");
        sb.append("group:" + group).append("\n");
        sb.append("remark:" + signature).append("\n");
        sb.append("latitude:" + latitude + ",longitude:" + longitude).append(
                "\n");
        sb.append("speed:" + speed).append("\n");
        sb.append("direction:" + direction).append("\n");
        sb.append("last time:" + (lastTime != null ? lastTime.toLocaleString() : "")).append("\n");
        sb.append("device type:" + deviceType).append("\n");
        sb.append("user pic:" + userPic).append("\n");
        sb.append("isShowOnMap:" + isShowOnMap).append("\n");
        sb.append("isShowAsFriend:" + isShowAsFriend).append("\n");
        sb.append(
                "==================================================================================")
                .append("\n");

        return sb.toString();
    }

    public boolean isFriends() {
        return isFriends;
    }

    public void setFriends(boolean isFriends) {
        this.isFriends = isFriends;
    }

}
