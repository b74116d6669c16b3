/*
 * Training-list response: ResponseData supplies status and message, while data wraps the list of
 * TrainInfoModel entries.
 */
package com.music.zyg.network;

import com.music.zyg.model.TrainInfoModel;

import java.util.List;

public class TrainListResponseResData extends ResponseData {
    public TrainningList data;

    public class TrainningList {
        public List<TrainInfoModel> trainningList;
    }


    @Override
    public String toString() {
        return "UserResData{" +
                '}';
    }
}
