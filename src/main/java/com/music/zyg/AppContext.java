/*
 * Holds app-wide state: a static handle to the running Application, the current user, and per-user
 * temporary folders. onCreate stores the instance and the application context, so getInstance and
 * getAppContext return null before the framework calls it. Each temp-path getter reads the
 * username from getUserInfo, falling back to "temp", and builds a folder under getSDPath() +
 * "/zyg_temp/". It creates that folder if it is missing and returns the path. getDataPath caches
 * the package data directory after its first successful lookup, and getVersionName reads the
 * installed version name.
 */
package com.music.zyg;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import com.music.zyg.model.UserInfoModel;

import java.io.File;

public class AppContext extends Application {
    /**
     * Assigned only in onCreate, so any code that runs before Application.onCreate sees null from
     * getInstance.
     */
    private static AppContext s_Instance;

    private Context mContext;
    /**
     * Stays null until the first setUserInfo call; while it is null or its username is empty,
     * every temp path uses the "temp" folder.
     */
    private UserInfoModel userInfo;

    /**
     * Cache for getDataPath; it remains null if the package lookup fails, so the next call tries
     * again.
     */
    private String APP_DATA_PATH;

    public AppContext() {
        mContext = null;
        userInfo = null;

        APP_DATA_PATH = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The instance is published before anything else in the app can run, which is why later
        // code may call getInstance freely.
        s_Instance = this;
        mContext = getApplicationContext();
    }

    public static AppContext getInstance() {
        return s_Instance;
    }

    /**
     * 获取 Application context
     */

    public Context getAppContext() {
        return mContext;
    }

    public UserInfoModel getUserInfo() {
        return userInfo;
    }

    /**
     * The first call creates the held model, and every later call passes the argument to copyUser
     * on that same instance, so getUserInfo keeps returning one object.
     */
    public void setUserInfo(UserInfoModel user) {
        if (userInfo == null)
            userInfo = new UserInfoModel();

        userInfo.copyUser(user);
    }

    /**
     * 获取储存卡路径，储存卡未挂载时为应用自己的文件目录
     */

    public String getSDPath() {
        // Only the MEDIA_MOUNTED state counts as usable external storage; any other state, such as
        // read-only or removed, keeps the app's private files directory.
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);   //判断sd卡是否存在
        File sdDir = getFilesDir();
        if (sdCardExist)
            sdDir = Environment.getExternalStorageDirectory();
        return sdDir.toString();
    }

    /**
     * For username "abc" on mounted storage this returns <external root>/zyg_temp/abc/pdf. mkdirs
     * is only attempted and its result is ignored, so the path is returned even if creation
     * failed.
     */
    public String getTempPdfPath() {
        String username = "temp";
        if (getUserInfo() != null && !TextUtils.isEmpty(getUserInfo().username)) {
            username = getUserInfo().username;
        }

        String dirpath = getSDPath() + "/zyg_temp/" + username + "/pdf";

        File dir = new File(dirpath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return dirpath;
    }

    /**
     * 获取 听音综合 临时 pdf 文件保存路径。
     */
    public String getTempTingyinPdfPath() {
        String username = "temp";
        if (getUserInfo() != null && !TextUtils.isEmpty(getUserInfo().username)) {
            username = getUserInfo().username;
        }

        // Nested inside the general pdf folder, so it sits beneath the path from getTempPdfPath.
        String dirPath = getSDPath() + "/zyg_temp/" + username + "/pdf/听音综合";
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return dirPath;
    }

    /**
     * 获取 基本乐理 临时 pdf 文件保存路径。
     */
    public String getTempJibenyueliPdfPath() {
        String username = "temp";
        if (getUserInfo() != null && !TextUtils.isEmpty(getUserInfo().username)) {
            username = getUserInfo().username;
        }

        String dirPath = getSDPath() + "/zyg_temp/" + username + "/pdf/基本乐理";
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return dirPath;
    }


    /**
     * 获取 曲库 临时 pdf 文件保存路径。
     */
    public String getTempSongLibPdfPath() {
        String username = "temp";
        if (getUserInfo() != null && !TextUtils.isEmpty(getUserInfo().username)) {
            username = getUserInfo().username;
        }

        String dirPath = getSDPath() + "/zyg_temp/" + username + "/pdf/曲库";
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return dirPath;
    }


    /**
     * 获取 临时 白纸 pdf 文件保存路径。
     */
    public String getTempBlankPdfPath() {
        String username = "temp";
        if (getUserInfo() != null && !TextUtils.isEmpty(getUserInfo().username)) {
            username = getUserInfo().username;
        }

        // Sits beside the pdf folder, not inside it: <root>/zyg_temp/<user>/blank.
        String dirPath = getSDPath() + "/zyg_temp/" + username + "/blank";
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return dirPath;
    }

    /**
     * 获取 temp 文件夹路径。
     */
    public String getTempPath() {
        String username = "temp";
        if (getUserInfo() != null && !TextUtils.isEmpty(getUserInfo().username)) {
            username = getUserInfo().username;
        }

        // Parent of every other per-user temp folder built in this class.
        String dirPath = getSDPath() + "/zyg_temp/" + username;
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return dirPath;
    }

    /**
     * 获取应用缓存数据路径。
     */
    public String getDataPath(Context context) {
        // After one successful lookup the context argument is ignored entirely.
        if (APP_DATA_PATH != null)
            return APP_DATA_PATH;
        // A null argument falls back to the application context, which requires onCreate to have
        // run already.
        if (context == null)
            context = getAppContext();

        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();

        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            APP_DATA_PATH = packageInfo.applicationInfo.dataDir;
        } catch (PackageManager.NameNotFoundException e1) {
            // The failure is swallowed, so the method returns null or a value cached earlier.
            e1.getMessage();
        }
        return APP_DATA_PATH;
    }

    /**
     * 返回当前程序版本名称
     *
     */
    public String getVersionName() {
        // Returns null if the package lookup throws.
        String packageName = getPackageName();
        String versionName = null;
        try {
            versionName = getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

}
