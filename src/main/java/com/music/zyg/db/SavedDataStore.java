/*
 * Keeps int and String values in the private "config" SharedPreferences file under caller-chosen
 * keys, through one lazily created shared instance. Each setter commits synchronously before
 * returning.
 */
package com.music.zyg.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.music.zyg.AppContext;

/**
 * 缓存用户常用信息的类
 */
public class SavedDataStore {

	public static SavedDataStore s_savedDataStore;
	private SharedPreferences perference;
	private String storeName = "config";
	
	/**
	 * Creates the instance on the first call. AppContext must already be available then, because
	 * the constructor reads its preferences.
	 */
	public static SavedDataStore getInstance() {
		if (s_savedDataStore == null) {
			s_savedDataStore = new SavedDataStore();
		}

		return s_savedDataStore;
	}
	
	public SavedDataStore(){
		perference = AppContext.getInstance().getSharedPreferences(storeName, Context.MODE_PRIVATE);
	}
	
	public void setIntData(String id, int value) {
		Editor editor = perference.edit();
		editor.putInt(id, value);
		editor.commit();
	}

	public int getIntData(String id) {
		if (perference == null) {
			return -1;
		}

		// A missing key reads as 0. The value -1 comes only when there is no preferences object.
		return perference.getInt(id, 0);
	}
    
    public void setStringData(String id, String value) {
        Editor editor = perference.edit();
        editor.putString(id, value);
        editor.commit();
    }

    public String getStringData(String id) {
        if (perference == null) {
            return "";
        }

        return perference.getString(id, "");
    }
}
