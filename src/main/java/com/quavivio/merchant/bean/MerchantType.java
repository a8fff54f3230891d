/*
 * One merchant category, held as a type code string and a name, both read by MerchantTypeBuilder.
 */
package com.quavivio.merchant.bean;

import java.io.Serializable;

/**
 * 商户分类
 */
public class MerchantType implements Serializable {
    private static final long serialVersionUID = 5050952260661172071L;
    
    public String type;
    public String name;

}
