/*
 * Response type extending ResponseData; its data field wraps the list of exam category entries.
 */
package com.music.zyg.network;

import com.music.zyg.model.ExamItemModel;

import java.util.List;

public class ExamInfoResponseResData extends ResponseData {
    @Override
    public String toString() {
        return "ExamInfoResData{}";
    }

    public ExamInfoModelList data;

    public class ExamInfoModelList {
        public List<ExamItemModel> modelExamCategoryList;
    }
}
