/*
 * News item with a title, banner and content links, timestamps and a display flag.
 */
package com.music.zyg.model;

public class NewsInfoModel {
    public int id;
    public String title;
    public String bannerUrl;
    public String createTime;
    public String modifyTime;
    public String contentUrl;
    public String content;
    public int showFlag;
}
