/*
 * Response type whose data field wraps a single coupon record.
 */
package com.music.zyg.network;

import com.music.zyg.model.CouponBean;

public class CouponResData extends ResponseData{
    public CouponData data;

    public class CouponData {
        public CouponBean coupon;
    }
}
