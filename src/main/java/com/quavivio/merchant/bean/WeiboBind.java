/*
 * Reply to a social account binding request, holding the user ID, p_type, open ID, token and the
 * update and expiry times.
 */
package com.quavivio.merchant.bean;

public class WeiboBind extends General {
    private static final long serialVersionUID = 8191303932061018167L;
    
    public String userID;
    public String p_type;
    public String openid;
    public String token;
    public long update_time;
    public long expire_time;
    
}
