/*
 * Server reply carrying a list of merchants; the list stays null when the reply has no data.
 */
package com.quavivio.merchant.bean;

import java.util.ArrayList;

public class MerchantList extends General {
    private static final long serialVersionUID = -298980280880381718L;

    public ArrayList<Merchant> merchantList;
}
