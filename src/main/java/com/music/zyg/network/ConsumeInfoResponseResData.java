/*
 * Response type extending ResponseData; its data field wraps the list of consumption records.
 */
package com.music.zyg.network;

import com.music.zyg.model.ConsumeInfo;

import java.util.List;

public class ConsumeInfoResponseResData extends ResponseData {
    public ConsumeList data;

    @Override
    public String toString() {
        return "UserResData{}";
    }

    public class ConsumeList {
        public List<ConsumeInfo> consumeList;
    }

}
