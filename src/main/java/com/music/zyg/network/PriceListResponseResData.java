/*
 * Price-list response: ResponseData supplies status and message, and data wraps a list of
 * VipPriceModel entries.
 */
package com.music.zyg.network;

import com.music.zyg.model.VipPriceModel;

import java.util.List;

public class PriceListResponseResData extends ResponseData {
    public PriceList data;

    public class PriceList {
        public List<VipPriceModel> priceList;
    }

    @Override
    public String toString() {
        return "UserResData{" +
                '}';
    }
}
