/*
 * A comment on a merchant with its author, text, city, time and source. It inherits the reply
 * status fields, so one object can stand for a whole reply.
 */
package com.quavivio.merchant.bean;

/**
 * 商户评论实体
 */
public class MerchantUserComment extends General {
    private static final long serialVersionUID = 7525532816532669705L;
    
    public int id;
    public User user;
    public String content;
    public String city;
    public long sysTime;
    public String source;
}
