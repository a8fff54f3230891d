/*
 * Server reply carrying merchant categories; the list is null if data was absent or JSON null.
 */
package com.quavivio.merchant.bean;

import java.util.ArrayList;

public class MerchantTypeList extends General {
    private static final long serialVersionUID = -2603370807802472537L;

    public ArrayList<MerchantType> merchantTypeList;

}
