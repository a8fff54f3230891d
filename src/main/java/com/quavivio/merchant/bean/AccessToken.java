/*
 * Serializable holder of public fields for one bound account: its open ID, access token, expiry
 * and bind and share flags.
 */
package com.quavivio.merchant.bean;

import java.io.Serializable;

/**
 * 用户已绑定帐号
 */
public class AccessToken implements Serializable {
    /**
     * Fixed so that serialized copies stay readable while the fields are unchanged.
     */
    private static final long serialVersionUID = -1089259687191600711L;
    
    public String uid;
    public String type;
    public String openId;
    public String accessToken;
    public long expiresIn;
    public boolean isBind;
    public boolean isShare;
    public String userID;

}
