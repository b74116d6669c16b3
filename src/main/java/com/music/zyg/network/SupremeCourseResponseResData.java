/*
 * Quality-course response: besides ResponseData's status and message, data carries an ArrayList of
 * TrainDetailsInfoModel courses in qualityCourseList.
 */
package com.music.zyg.network;

import com.music.zyg.model.TrainDetailsInfoModel;

import java.util.ArrayList;

public class SupremeCourseResponseResData extends ResponseData {
    public TrainingDetail data;

    public class TrainingDetail {
        public ArrayList<TrainDetailsInfoModel> qualityCourseList;
    }

    @Override
    public String toString() {
        return "UserResData{" +
                '}';
    }
}
