/*
 * Turns a numeric status from the server into the message shown to the user.
 */
package com.music.zyg.utils;

import android.content.Context;

/**
 * 服务器返回的错误状态码对应的提示文字。
 */
public class ErrorMap {

    public static String getErrorMessage(Context ctx, int status) {
        // Only the listed codes have their own text; any other status, such as 0 or 404, gets the
        // default network message.
        switch (status) {
            case 201:
                return "用户不存在";
            case 202:
                return "密码错误";
            case 203:
                return "用户已存在";
            case 204:
                return "验证码错误";
            case 205:
                return "登录已失效，请重新登录";
            case 206:
                return "金币不足";
            case 207:
                return "邀请码无效";
            case 208:
                return "已试用过";
            case 400:
                return "参数错误";
            case 500:
                return "服务器错误";
            default:
                return "网络异常，请稍后重试";
        }
    }
}
