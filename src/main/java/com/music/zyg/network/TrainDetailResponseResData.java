/*
 * Single training-detail response: ResponseData carries status and message, and data wraps one
 * TrainDetailsInfoModel rather than a list.
 */
package com.music.zyg.network;

import com.music.zyg.model.TrainDetailsInfoModel;

public class TrainDetailResponseResData extends ResponseData {
    public TrainingDetail data;

    public class TrainingDetail {
        public TrainDetailsInfoModel trainningDetail;
    }


    @Override
    public String toString() {
        return "UserResData{" +
                '}';
    }
}
