/*
 * Coupon record holding its id, its code and a gift price amount.
 */
package com.music.zyg.model;

import java.io.Serializable;

public class CouponBean implements Serializable{
    public int id;
    public String couponCode;
    public int giftPrice;

}
