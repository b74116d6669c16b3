/*
 * Base of every response type: keeps the message and status code, read through getState and
 * getCode.
 */
package com.music.zyg.network;

public class ResponseData {
    protected String msg = "亲, 网络不给力哦";
    protected int status;

    public String getState() {
        return msg;
    }

    public int getCode() {
        return status;
    }

    /**
     * Only status 200 is success; an unset status stays 0 and fails.
     */
    public boolean isSuccess() {
        return status == 200;
    }

    @Override
    public String toString() {
        return "ResponseData{" +
                "state='" + msg + '\'' +
                ", code=" + status +
                '}';
    }

    public String mapErrorString() {
        return "";
    }
}
