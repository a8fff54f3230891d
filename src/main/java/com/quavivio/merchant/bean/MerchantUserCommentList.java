/*
 * Server reply carrying merchant comments, each built by its own MerchantUserCommentBuilder; the
 * list is null when data is null.
 */
package com.quavivio.merchant.bean;

import java.util.ArrayList;

public class MerchantUserCommentList extends General {
    private static final long serialVersionUID = -2183836868167551207L;
    
    public ArrayList<MerchantUserComment> merchantUserCommentList;

}
