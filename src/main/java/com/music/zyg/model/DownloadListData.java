/*
 * Collects downloadable items in six separate categories: one song-library list and five lists of
 * paper entries. Each list stays null until its add method first runs; that call creates the list
 * and then appends the item only if it is not already present. Getters return the held list
 * itself, or null when nothing was added to that category.
 */
package com.music.zyg.model;

import java.io.Serializable;
import java.util.ArrayList;

public class DownloadListData implements Serializable{

    /**
     * All six lists start null, so a caller reading a getter must handle null for any category
     * that has had no adds.
     */
    private ArrayList<BlankPaperInfoModel> analysis;
    private ArrayList<BlankPaperInfoModel> blank;
    private ArrayList<SongInfoModel> songlibs;
    private ArrayList<BlankPaperInfoModel> harmony;
    private ArrayList<BlankPaperInfoModel> tingyin;
    private ArrayList<BlankPaperInfoModel> jibenyueli;


    public ArrayList<BlankPaperInfoModel> getTingyin() {
        return tingyin;
    }

    public void addTingyin(BlankPaperInfoModel model){
        if(tingyin == null){
            tingyin = new ArrayList<>();
        }
        // contains relies on equals, which BlankPaperInfoModel does not override, so only the very
        // same instance is skipped: adding one object twice keeps one entry, while two objects
        // with equal id and name both stay.
        if(!tingyin.contains(model)) {
            tingyin.add(model);
        }
    }

    public ArrayList<BlankPaperInfoModel> getJibenyueli() {
        return jibenyueli;
    }

    public void addJibenyueli(BlankPaperInfoModel model){
        if(jibenyueli == null){
            jibenyueli = new ArrayList<>();
        }
        if(!jibenyueli.contains(model)) {
            jibenyueli.add(model);
        }
    }

    public ArrayList<BlankPaperInfoModel> getHarmony() {
        return harmony;
    }

    public void addHarmony(BlankPaperInfoModel model){
        if(harmony == null){
            harmony = new ArrayList<>();
        }
        if(!harmony.contains(model)) {
            harmony.add(model);
        }
    }

    public ArrayList<BlankPaperInfoModel> getAnalysis() {
        return analysis;
    }

    public void addAnalysis(BlankPaperInfoModel model){
        if(analysis == null){
            analysis = new ArrayList<>();
        }
        if(!analysis.contains(model)) {
            analysis.add(model);
        }
    }

    public ArrayList<BlankPaperInfoModel> getBlank() {
        return blank;
    }

    public void addBlank(BlankPaperInfoModel model){
        if(blank == null){
            blank = new ArrayList<>();
        }
        if(!blank.contains(model)) {
            blank.add(model);
        }
    }

    public ArrayList<SongInfoModel> getSonglibs() {
        return songlibs;
    }

    public void addSonglib(SongInfoModel model){
        if(songlibs == null){
            songlibs = new ArrayList<>();
        }
        if(!songlibs.contains(model)){
            songlibs.add(model);
        }
    }

}
