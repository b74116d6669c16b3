/*
 * Response carrying a WXPayBean as data, plus ResponseData's status and message.
 */
package com.music.zyg.network;

import com.music.zyg.model.WXPayBean;

public class WxPayResData extends ResponseData {
    public WXPayBean data;

    @Override
    public String toString() {
        return "UserResData{" +
                '}';
    }
}
