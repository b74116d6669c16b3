/*
 * User-info response: data is the UserInfoModel itself, plus ResponseData's status and message.
 */
package com.music.zyg.network;

import com.music.zyg.model.UserInfoModel;

public class UserInfoResponseResData extends ResponseData {
    public UserInfoModel data;


    @Override
    public String toString() {
        return "UserResData{" +
                '}';
    }
}
