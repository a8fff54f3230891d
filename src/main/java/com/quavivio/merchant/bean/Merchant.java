/*
 * One entry in a merchant list: the wrapped user, heartbeat time, speed and coordinates, filled by
 * MerchantBuilder.
 */
package com.quavivio.merchant.bean;

import java.io.Serializable;

public class Merchant implements Serializable {
    private static final long serialVersionUID = 6200651050113585275L;
    public User user; 
    public long heart_time;
    public long speed;
    public double lng;
    public double lat;
}
