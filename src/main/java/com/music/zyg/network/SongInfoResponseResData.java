/*
 * Song-list response: ResponseData gives status and message, and data holds the songList of
 * SongInfoModel items.
 */
package com.music.zyg.network;

import com.music.zyg.model.SongInfoModel;

import java.util.List;

public class SongInfoResponseResData extends ResponseData {
    public SongInfoModelList data;

    public class SongInfoModelList {
        public List<SongInfoModel> songList;
    }


    @Override
    public String toString() {
        return "UserResData{" +
                '}';
    }
}
