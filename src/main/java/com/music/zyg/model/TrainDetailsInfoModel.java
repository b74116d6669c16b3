/*
 * Detail of one exam item: score, audio, exam, answer, paper and file references, category, free
 * flag and numeric timestamps.
 */
package com.music.zyg.model;

public class TrainDetailsInfoModel {
    public int id;
    public String name;
    public String opern;
    public String audio;
    public int category;
    public String exam;
    public String answer;
    public String paper;
    public String file;
    public long createTime;
    public long modifyTime;
    public int freeFlag;
}
