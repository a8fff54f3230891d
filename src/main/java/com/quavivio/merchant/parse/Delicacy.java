/*
 * A dish offer read from JSON, holding a dish name, price text, restaurant name and address and a
 * coordinate pair, and convertible to the bean form. The JSON constructor falls back to empty
 * strings and 0.0 for missing keys, matching the no-argument constructor. toBean copies the fields
 * across and turns the price text into an integer.
 */
package com.quavivio.merchant.parse;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable, and every field is a string or a double, so the whole record travels with it.
 */
public class Delicacy implements Serializable {
    private String dish;// 菜名
    private String price;// 价钱
    private String restaurantAddress;// 饭店地址
    private String restaurantName;// 饭店名称
    private double latitude;// 美食纬度
    private double longitude;// 美食经度

    public String getDish() {
        return dish;
    }

    public void setDish(String dish) {
        this.dish = dish;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getRestaurantAddress() {
        return restaurantAddress;
    }

    public void setRestaurantAddress(String restaurantAddress) {
        this.restaurantAddress = restaurantAddress;
    }

    public String getRestaurantName() {
        return restaurantName;
    }

    public void setRestaurantName(String restaurantName) {
        this.restaurantName = restaurantName;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public Delicacy() {
        dish = "";
        price = "";
        restaurantAddress = "";
        restaurantName = "";
        latitude = 0.00;// 美食纬度
        longitude = 0.00;// 美食经度
    }

    /**
     * Only lat and lng are guarded: a missing or unreadable coordinate becomes 0.0, while a
     * failure reading any string field throws JSONException to the caller.
     */
    public Delicacy(JSONObject jsonObj) throws JSONException {
        try {
            latitude = jsonObj.has("lat") ? jsonObj.getDouble("lat") : 0.00;
        } catch (Exception e) {
            latitude = 0.00;
        }
        try {
            longitude = jsonObj.has("lng") ? jsonObj.getDouble("lng") : 0.00;
        } catch (Exception e) {
            longitude = 0.00;
        }
        dish = jsonObj.has("dish") ? jsonObj.getString("dish") : "";
        price = jsonObj.has("price") ? jsonObj.getString("price") : "";
        restaurantAddress = jsonObj.has("address") ? jsonObj
                .getString("address") : "";
        restaurantName = jsonObj.has("restaurant") ? jsonObj
                .getString("restaurant") : "";
    }

    /**
     * Price text goes through Integer.parseInt, so "25" becomes 25, while "", "12.5" or a null
     * price fall to 0 after the stack trace is printed; the other fields are copied as they are.
     */
    public static com.quavivio.merchant.bean.Delicacy toBean(Delicacy delicacy) {
        com.quavivio.merchant.bean.Delicacy d = new com.quavivio.merchant.bean.Delicacy();
        d.dishName = delicacy.dish;
        try {
            d.dishPrice = Integer.parseInt(delicacy.price);
        } catch (Exception e) {
            d.dishPrice = 0;
            e.printStackTrace();
        }
        d.restaurantAddress = delicacy.restaurantAddress;
        d.restaurantName = delicacy.restaurantName;
        d.restaurantLng = delicacy.longitude;
        d.restaurantLat = delicacy.latitude;
        return d;
    }

}
