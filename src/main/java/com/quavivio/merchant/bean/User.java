/*
 * User profile as returned by the server. It extends the reply status fields, so one object
 * carries both the status and the user. JSONFunctions builds it through UserBuilder, and
 * merchantInfo nests the merchant details.
 */
package com.quavivio.merchant.bean;

import java.io.Serializable;

/**
 * 用户信息表
 */
public class User extends General implements Serializable {
    private static final long serialVersionUID = -183507027157057108L;
    
    public String userID;
    public int type;
    public int tid;
    public int cid;
    public boolean online;
    public String id;
    public int t_count;
    public String city;
    public String u_type;
    public boolean follow_me;
    public long createTime;// 注册时间
    public int sex;// 性别
    public String uHead;// 头像
    public String account;
    public String userName;
    public String friendRemark;// 好友备注
    public String userType;// 用户角色
    public String sign;// 个人签名
    public String email;
    public String address;// 地址
    public long location_time;
    public double lng;
    public double lat;
    public long heart_time;
    public int new_user;// 是否为新用户
    public boolean isDeled;
    public boolean isDeling;
    public String password;
    public MerchantInfo merchantInfo;
    
    @Override
    public String toString() {
        // Debug text for most profile fields. u_type, new_user, password, merchantInfo and the
        // inherited success, errcode and msg are not included, so two users that differ only in
        // these print the same.
        return "User [userID=" + userID + ", type=" + type + ", tid=" + tid + ", cid=" + cid + ", online=" + online
                + ", id=" + id + ", t_count=" + t_count + ", city=" + city + ", follow_me=" + follow_me
                + ", createTime=" + createTime + ", sex=" + sex + ", uHead=" + uHead + ", account=" + account
                + ", userName=" + userName + "frindRemark, " + friendRemark + ", userType=" + userType + ", sign="
                + sign + ", email=" + email + ", address=" + address + ", location_time=" + location_time + ", lng="
                + lng + ", lat=" + lat + ", heart_time=" + heart_time + ", isDeled=" + isDeled + ", isDeling="
                + isDeling + "]";
    }
}
