/*
 * Response type extending ResponseData; its data field wraps the list of news items.
 */
package com.music.zyg.network;

import com.music.zyg.model.NewsInfoModel;

import java.util.ArrayList;

public class NewsInfoResponseResData extends ResponseData {

    public NewsInfoModelData data;

    @Override
    public String toString() {
        return "UserResData{}";
    }

    public class NewsInfoModelData {
        public ArrayList<NewsInfoModel> newsList;

    }
}
