/*
 * Song library entry holding title, author, score and audio references, category, coin cost,
 * creator, creation time and download count.
 */
package com.music.zyg.model;

import java.io.Serializable;

public class SongInfoModel implements Serializable {
    public int id;
    public String name;
    public String author;
    public String opern;
    public String audio;
    public int category;
    public int coin;
    public String createTime;
    public String createBy;
    public int downloadTimes;
}
