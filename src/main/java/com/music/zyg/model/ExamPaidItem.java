/*
 * Purchased exam record pairing a price id with a product id.
 */
package com.music.zyg.model;

import java.io.Serializable;

public class ExamPaidItem implements Serializable{
    public int priceId;
    public String productId;
}
