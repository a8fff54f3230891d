/*
 * Serializable pair of a merchant name and how many times that name has been searched.
 */
package com.quavivio.merchant.bean;

import java.io.Serializable;

/**
 * 查询商户功能 该表用于记录查询的次数
 */
public class MerchantHistory implements Serializable {
    private static final long serialVersionUID = -8818331681825868276L;
    
    public String merchantName;
    public int searchCount;
}
