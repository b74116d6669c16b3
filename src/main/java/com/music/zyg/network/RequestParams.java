/*
 * Static builders of request parameter maps from a Context; both return null, so callers get no
 * map.
 */
package com.music.zyg.network;

import android.content.Context;

import java.util.Map;

public class RequestParams {

    public static Map<String, String> getSearchByNameParams(Context cxt, String nameLike) {
        return null;
    }

    public static Map<String, String> getDefaultParams(Context cxt) {
        return null;
    }
}
