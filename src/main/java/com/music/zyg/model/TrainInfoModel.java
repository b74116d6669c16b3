package com.music.zyg.model;

/**
 * Summary counterpart of TrainDetailsInfoModel, sharing id and name.
 */
public class TrainInfoModel {
    public int id;
    public String name;
}
