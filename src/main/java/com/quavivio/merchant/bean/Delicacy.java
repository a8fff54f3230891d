/*
 * Serializable record of a dish and the restaurant that serves it: dish name, integer price,
 * restaurant name, address and longitude and latitude, plus a user ID and two integer codes.
 */
package com.quavivio.merchant.bean;

import java.io.Serializable;

/**
 * 美食相关
 */
public class Delicacy implements Serializable {
    private static final long serialVersionUID = 1527811289192810436L;
    
    public String userID;
    public int type;
    public int tid;
    public String dishName;
    public int dishPrice;
    public String restaurantName;
    public String restaurantAddress;
    public double restaurantLng;
    public double restaurantLat;

}
