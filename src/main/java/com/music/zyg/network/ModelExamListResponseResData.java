/*
 * Response type extending ResponseData; its data field wraps the list of mock exam entries.
 */
package com.music.zyg.network;

import com.music.zyg.model.ModelExamItem;

import java.util.List;

public class ModelExamListResponseResData extends ResponseData{
    @Override
    public String toString() {
        return "ModelExamListResponseResData{}";
    }

    public ModelExamList data;

    public class ModelExamList {

        public List<ModelExamItem> modelExamList;
    }
}
