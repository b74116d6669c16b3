/*
 * Training list entry with an id, a name and a free flag.
 */
package com.music.zyg.model;

public class TrainInfoModel {
    public int id;
    public int freeFlag;
    public String name;
}
