/*
 * Downloadable paper entry with an id, a display name and a file reference.
 */
package com.music.zyg.model;

import java.io.Serializable;

public class BlankPaperInfoModel implements Serializable {
    public int id;
    public String name;
    public String file;
}
