/*
 * Response whose data wraps a single vcode string, beside ResponseData's status and message.
 */
package com.music.zyg.network;

public class VCodeResponseResData extends ResponseData {
    public VCode data;

    public class VCode {
        public String vcode;
    }

    @Override
    public String toString() {
        return "UserResData{" +
                '}';
    }
}
