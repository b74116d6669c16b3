/*
 * Response type extending ResponseData whose data field carries an inner list object holding
 * downloadable paper entries.
 */
package com.music.zyg.network;

import com.music.zyg.model.BlankPaperInfoModel;

import java.util.List;

public class BlankPaperInfoResponseResData extends ResponseData {
    public BlankPaperList data;

    @Override
    public String toString() {
        return "UserResData{}";
    }

    public class BlankPaperList {
        public List<BlankPaperInfoModel> opernDownloadList;
    }

}
