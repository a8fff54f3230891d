/*
 * Server reply carrying a picture list, which getMerchantPicList leaves null when the reply's data
 * is null.
 */
package com.quavivio.merchant.bean;

import java.util.ArrayList;

public class MerchantPicList extends General {

    private static final long serialVersionUID = 6612136353007577432L;

    public ArrayList<MerchantPic> merchantPicList;

}
