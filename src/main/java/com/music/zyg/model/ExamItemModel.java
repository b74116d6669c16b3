/*
 * Holds one exam category as read from the server; being Serializable, it can travel in an Intent
 * or a Bundle. is_paid is the only field with a setter, so it is the only value the class lets
 * code change.
 */
package com.music.zyg.model;

import java.io.Serializable;

/**
 * 考试分类（modelexam/getCategoryList）。price 是数字字符串，is_paid 表示当前用户是否已购买。
 */
public class ExamItemModel implements Serializable {
    private int id;
    private String name;
    private int priceId;
    private String price;
    private boolean is_paid;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getPriceId() {
        return priceId;
    }

    public String getPrice() {
        return price;
    }

    public boolean isIs_paid() {
        return is_paid;
    }

    public void setIs_paid(boolean is_paid) {
        this.is_paid = is_paid;
    }
}
