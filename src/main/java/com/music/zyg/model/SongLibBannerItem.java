/*
 * Plain bean for one banner entry, filled through its setters; imgResId holds a local resource id,
 * so the image comes from the app itself and is not downloaded.
 */
package com.music.zyg.model;

/**
 * 曲库页顶部广告条的一项：本地图片资源和标题文字。
 */
public class SongLibBannerItem {
    private int id;
    private int imgResId;
    private String title;
    private String subTitle;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getImgResId() {
        return imgResId;
    }

    public void setImgResId(int imgResId) {
        this.imgResId = imgResId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }
}
