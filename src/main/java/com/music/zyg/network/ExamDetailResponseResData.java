/*
 * Response type extending ResponseData; its data field wraps one exam detail model.
 */
package com.music.zyg.network;

import com.music.zyg.model.TrainDetailsInfoModel;

public class ExamDetailResponseResData extends ResponseData {

    public ExamDetail data;

    @Override
    public String toString() {
        return "UserResData{}";
    }

    public class ExamDetail {

        public TrainDetailsInfoModel modelExamDetail;

    }
}
