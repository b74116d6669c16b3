/*
 * Response type that adds only a server time string to ResponseData.
 */
package com.music.zyg.network;

public class GeneralResponseResData extends ResponseData {
    @Override
    public String toString() {
        return "UserResData{}";
    }

    public String server_time;
}
