/*
 * Holds the logged-in user, with a nested VipInfo for membership and coins. Fields are public and
 * also have getters, so code can read them either way. getVipInfo fills in a missing VipInfo on
 * first use, so isVip and copyUser never meet null. copyUser gives this object its own VipInfo
 * rather than sharing the source's.
 */
package com.music.zyg.model;

/**
 * 登录用户信息，由 Gson 从服务器返回的 data 解析。
 */
public class UserInfoModel {
    public String uId;
    public String token;
    public String username;
    public String nickname;
    public String photo;
    public String school;
    public String major;
    public String email;
    public VipInfo vipInfo;

    /**
     * 会员信息：flag 为 1 或以上表示会员（或试用）有效，coin 为金币余额，日期格式 yyyy-MM-dd HH:mm:ss。
     */
    public static class VipInfo {
        public int flag;
        public int coin;
        public String startDate;
        public String endDate;

        public int getFlag() {
            return flag;
        }

        public void setFlag(int flag) {
            this.flag = flag;
        }

        public int getCoin() {
            return coin;
        }

        public void setCoin(int coin) {
            this.coin = coin;
        }

        public void setStartDate(String startDate) {
            this.startDate = startDate;
        }

        public String getEndDate() {
            return endDate;
        }

        public void setEndDate(String endDate) {
            this.endDate = endDate;
        }
    }

    /**
     * 复制 user 的全部信息到本对象，会员信息也复制一份。
     */
    public void copyUser(UserInfoModel user) {
        uId = user.uId;
        token = user.token;
        username = user.username;
        nickname = user.nickname;
        photo = user.photo;
        school = user.school;
        major = user.major;
        email = user.email;
        // Calling getVipInfo here, not reading the field, means a source without VIP data yields
        // an empty VipInfo, and that empty one is also stored on the source.
        VipInfo src = user.getVipInfo();
        // A new VipInfo is built so that later changes to flag or coin on one user object do not
        // show on the other.
        vipInfo = new VipInfo();
        vipInfo.flag = src.flag;
        vipInfo.coin = src.coin;
        vipInfo.startDate = src.startDate;
        vipInfo.endDate = src.endDate;
    }

    public String getuId() {
        return uId;
    }

    public String getToken() {
        return token;
    }

    public String getUsername() {
        return username;
    }

    public String getNickname() {
        return nickname;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getSchool() {
        return school;
    }

    public String getMajor() {
        return major;
    }

    public String getEmail() {
        return email;
    }

    /**
     * 从不返回 null：服务器没有给出会员信息时返回一个空的（非会员）。
     */
    public VipInfo getVipInfo() {
        if (vipInfo == null) {
            vipInfo = new VipInfo();
        }
        return vipInfo;
    }

    public boolean isVip() {
        // Example: flag 0 is not VIP, while flag 1 or 2 counts as VIP.
        return getVipInfo().flag >= 1;
    }
}
