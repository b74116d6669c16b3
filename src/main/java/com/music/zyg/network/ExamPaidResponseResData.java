/*
 * Response type extending ResponseData; its data field wraps the list of purchased exam records.
 */
package com.music.zyg.network;

import com.music.zyg.model.ExamPaidItem;

import java.util.List;

public class ExamPaidResponseResData extends ResponseData {
    @Override
    public String toString() {
        return "ExamInfoResData{}";
    }

    public ExamPaidModelList data;

    public class ExamPaidModelList {
        public List<ExamPaidItem> buyList;
    }
}
