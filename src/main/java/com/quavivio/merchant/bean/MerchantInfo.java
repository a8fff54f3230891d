/*
 * Merchant profile details. Name, address, phone_num and description start as empty strings, so a
 * key missing from the JSON leaves "" rather than null; m_type and city stay null.
 */
package com.quavivio.merchant.bean;

import java.io.Serializable;

public class MerchantInfo implements Serializable {
    private static final long serialVersionUID = 5560590818276610931L;
    public String m_type; // 商家类型
    public String name = ""; // 商家名称
    public String city; // 城市
    public String address = ""; // 商客地址
    public String phone_num = ""; // 手机号码
    public String description = ""; // 商家描述

}
