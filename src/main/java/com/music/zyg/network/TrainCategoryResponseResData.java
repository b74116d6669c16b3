/*
 * Training-category response: ResponseData holds status and message, and data wraps the category
 * names as plain strings.
 */
package com.music.zyg.network;

import java.util.List;

public class TrainCategoryResponseResData extends ResponseData {
    public TrainningCategoryList data;

    public class TrainningCategoryList {
        public List<String> trainningCategoryList;
    }


    @Override
    public String toString() {
        return "UserResData{" +
                '}';
    }
}
