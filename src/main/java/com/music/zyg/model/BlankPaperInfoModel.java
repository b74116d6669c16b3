package com.music.zyg.model;

/**
 * Plain field holder with no equals override, so DownloadListData's duplicate checks compare by
 * instance.
 */
public class BlankPaperInfoModel {
    public int id;
    public String name;
    public String file;
}
