/*
 * Mock exam list entry with a numeric id, a display name and a category code.
 */
package com.music.zyg.model;

import java.io.Serializable;

public class ModelExamItem implements Serializable{
    public int id;
    public String name;
    public int category;
}
