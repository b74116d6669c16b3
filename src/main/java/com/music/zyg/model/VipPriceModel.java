/*
 * VIP price plan with a name, type, duration in days, remark, coin amount and pricing.
 */
package com.music.zyg.model;

public class VipPriceModel {
    public int id;
    public String name;
    public int type;    //会员类型，1:包月，2:包季，3:包年
    public int days;
    public String remark;
    public int price;   //真正价格
    public int coin;
    public int gift;    //原价
}
