/*
 * Robolectric tests that drive the account screens by clicking real views. They cover registration
 * with its code countdown and field checks, logout, profile editing, picking and uploading an
 * avatar, and the profile tab's entries. Each test starts from MainActivity and moves on by
 * clicking, then passing the current activity to startNext. Results are checked in toasts, in
 * AppContext and the saved credentials, and in the records that server holds.
 */
package com.music.zyg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.music.zyg.ui.MainActivity;
import com.music.zyg.ui.fragment.ProfileFragment;
import com.music.zyg.ui.profile.ContactUsActivity;
import com.music.zyg.ui.profile.LoginActivity;
import com.music.zyg.ui.profile.MemberCenterActivity;
import com.music.zyg.ui.profile.MyDownLoadActivity;
import com.music.zyg.ui.profile.ProfileEditActivity;
import com.music.zyg.ui.profile.RegisterActivity;
import com.music.zyg.ui.profile.SingleImageShowActivity;
import com.music.zyg.ui.profile.WebViewActivity;
import com.music.zyg.ui.training.BlankPaperActivity;
import com.music.zyg.utils.MD5;
import com.music.zyg.utils.Utils;
import com.music.zyg.zoom.ZoomImageView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AccountTest extends AppTestBase {

    /** The device's storage is mounted (the temp folder lives there). */

    private static View tab(MainActivity main, int index) {
        // Returns a child of the home tab bar; the tests click child 3 to open the profile tab.
        return ((ViewGroup) main.findViewById(R.id.home_tabBarView)).getChildAt(index);
    }

    /**
     * Guest path: the profile tab opens LoginActivity, whose register link opens RegisterActivity.
     */
    private static RegisterActivity openRegister() {
        MainActivity main = startApp();
        tab(main, 3).performClick();
        LoginActivity login = (LoginActivity) startNext(main);
        login.findViewById(R.id.tv_register).performClick();
        return (RegisterActivity) startNext(login);
    }

    /**
     * Replaces the whole text of the EditText with this id.
     */
    private static void fill(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Profile tab → llyt_account_setting → ProfileEditActivity (started for a result). */
    private static ProfileEditActivity openAccountSetting(MainActivity main) {
        tab(main, 3).performClick();
        main.findViewById(R.id.llyt_account_setting).performClick();
        return (ProfileEditActivity) startNext(main);
    }

    /**
     * Takes the next started intent off the activity's queue, so each call sees a different start.
     */
    private static String nextStarted(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void registerFromLoginSendsCodeAndLogsTheNewUserIn() {
        MainActivity main = startApp();
        tab(main, 3).performClick();
        LoginActivity login = (LoginActivity) startNext(main);
        login.findViewById(R.id.tv_register).performClick();
        RegisterActivity reg = (RegisterActivity) startNext(login);
        String phone = "13900000001";
        fill(reg, R.id.et_phonenum, phone);
        TextView send = reg.findViewById(R.id.tv_sendcode);
        List<String> shown = new ArrayList<>();
        // Records each text the send button shows, with off appended while it is disabled, to
        // follow the countdown.
        send.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                shown.add(s + (send.isEnabled() ? "" : " off"));
            }
        });
        // Keeps the start time so the test can check that the whole countdown elapsed.
        long began = SystemClock.uptimeMillis();
        send.performClick();
        waitFor("code sent", () -> "验证码已发送".equals(latestToast()));
        // The host's clock runs the timer thread's sleeps at once: all of the countdown is posted.
        waitFor("timer end", send::isEnabled);
        // 59 countdown texts (59s down to 1s) plus the reset to the idle text make 60 entries.
        // Index 58 is the last step and index 59 is the enabled reset.
        assertEquals(60, shown.size());
        assertEquals("重发(59s后) off", shown.get(0));
        assertEquals("重发(1s后) off", shown.get(58));
        assertEquals("获取验证码", shown.get(59));
        assertTrue(SystemClock.uptimeMillis() - began >= 60000);

        fill(reg, R.id.et_password, "abc123");
        // Uses the code the server recorded for this number, so the submission carries a valid
        // code.
        fill(reg, R.id.et_yanzhengma, server.lastCode(phone));
        reg.findViewById(R.id.rl_next).performClick();
        waitFor("registered", reg::isFinishing);
        // Success finishes the register screen and the login screen under it, and leaves the new
        // user logged in.
        assertTrue(login.isFinishing());
        assertEquals(phone, AppContext.getInstance().getUserInfo().username);
        assertFalse(AppContext.getInstance().getUserInfo().token.isEmpty());
        assertEquals(phone, Utils.getPhoneNumber());
        // The saved credential and the server record both hold the password's MD5, not the
        // password itself.
        assertEquals(MD5.toMD5("abc123"), Utils.getPassword());
        assertEquals(MD5.toMD5("abc123"), server.user(phone).password);
        tab(main, 3).performClick();
        assertEquals(phone, text(main, R.id.tv_name));
    }

    @Test
    public void registerChecksWrongCodeAndExistingUser() {
        RegisterActivity reg = openRegister();
        // Sending a code with no number is refused with the same toast as submitting.
        reg.findViewById(R.id.tv_sendcode).performClick();
        assertEquals("请输入手机号码", latestToast());
        // Submitting reports the first bad field, in this order: number missing, number format,
        // password, code.
        reg.findViewById(R.id.rl_next).performClick();
        assertEquals("请输入手机号码", latestToast());
        // Ten digits fail the number check.
        fill(reg, R.id.et_phonenum, "1390000000");
        reg.findViewById(R.id.rl_next).performClick();
        assertEquals("请输入正确的手机号码", latestToast());
        String phone = "13900000002";
        fill(reg, R.id.et_phonenum, phone);
        reg.findViewById(R.id.rl_next).performClick();
        assertEquals("请输入密码", latestToast());
        fill(reg, R.id.et_password, "abc123");
        reg.findViewById(R.id.rl_next).performClick();
        assertEquals("请输入验证码", latestToast());

        reg.findViewById(R.id.tv_sendcode).performClick();
        waitFor("code sent", () -> "验证码已发送".equals(latestToast()));
        // Picks a code the server did not send: 222222 if the sent code is 111111, otherwise
        // 111111.
        fill(reg, R.id.et_yanzhengma, server.lastCode(phone).equals("111111") ? "222222" : "111111");
        reg.findViewById(R.id.rl_next).performClick();
        waitFor("wrong code", () -> "验证码错误".equals(latestToast()));
        // A wrong code creates no server record and logs no one in.
        assertNull(server.user(phone));
        assertNull(AppContext.getInstance().getUserInfo());

        // USER already exists on the server, so the form is rejected with the existing-user
        // message and the screen stays open.
        fill(reg, R.id.et_phonenum, USER);
        reg.findViewById(R.id.rl_next).performClick();
        waitFor("existing user", () -> "用户已存在".equals(latestToast()));
        assertNull(AppContext.getInstance().getUserInfo());
        assertFalse(reg.isFinishing());
    }

    @Test
    public void logoutDropsTokenClearsCredentialsAndOpensLoginAsSinglePage() throws Exception {
        MainActivity main = startLoggedIn(USER, PASSWORD);
        ProfileEditActivity edit = openAccountSetting(main);
        // The uId and token are kept so the same session can be checked against the server after
        // logout.
        String uId = AppContext.getInstance().getUserInfo().uId;
        String token = AppContext.getInstance().getUserInfo().token;
        // Status 200 shows the token is accepted before logout.
        assertEquals(200, status("user/getVipInfo", uId, token));

        edit.findViewById(R.id.tv_logout).performClick();
        waitFor("logout", edit::isFinishing);
        // Logout finishes the settings screen and MainActivity, then opens LoginActivity with
        // ISSINGLEPAGE set.
        assertTrue(main.isFinishing());
        Intent next = shadowOf(edit).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("ISSINGLEPAGE", false));
        // The saved credentials are cleared to empty strings.
        assertEquals("", Utils.getPhoneNumber());
        assertEquals("", Utils.getPassword());
        // The old token now gets status 205, which ErrorMap turns into the expired-login message.
        assertEquals(205, status("user/getVipInfo", uId, token));
    }

    @Test
    public void editProfileSavesAndProfilePageShowsNewName() {
        MainActivity main = startLoggedIn(USER, PASSWORD);
        tab(main, 3).performClick();
        main.findViewById(R.id.llyt_account_setting).performClick();
        // Peeks without removing, so the same intent is still queued for startNext and can later
        // receive the result.
        Intent request = shadowOf(main).peekNextStartedActivity();
        ProfileEditActivity edit = (ProfileEditActivity) startNext(main);
        assertEquals(server.user(USER).nickname, text(edit, R.id.et_nickname));

        fill(edit, R.id.et_nickname, "小明");
        fill(edit, R.id.et_school, "音乐学院");
        fill(edit, R.id.et_major_name, "钢琴");
        fill(edit, R.id.et_email, "xm@example.com");
        edit.findViewById(R.id.tv_edit_save).performClick();
        waitFor("saved", edit::isFinishing);
        // Saving finishes with RESULT_OK, and each new field reaches the server record.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals("音乐学院", server.user(USER).school);
        assertEquals("钢琴", server.user(USER).major);
        assertEquals("xm@example.com", server.user(USER).email);

        // Handing RESULT_OK back to MainActivity for the settings request makes the profile tab
        // show the new nickname.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        waitFor("profile refreshed", () -> "小明".equals(text(main, R.id.tv_name)));
    }

    @Test
    public void avatarPickedIsSavedUploadedShownAndOpensFullImage() throws Exception {
        sendAsWritten();
        MainActivity main = startLoggedIn(USER, PASSWORD);
        ImageView tabAvatar = main.findViewById(R.id.iv_avatar);
        Drawable before = tabAvatar.getDrawable();
        ProfileEditActivity edit = openAccountSetting(main);
        String oldPhoto = server.user(USER).photo;

        edit.findViewById(R.id.ll_profile_img).performClick();
        // Item 0 of the avatar dialog shows the storage-permission toast until that permission is
        // granted; after that it starts the picker.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.storage_permission), latestToast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        edit.findViewById(R.id.ll_profile_img).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        // A 1280x960 PNG written to the cache is registered as the stream behind a content Uri, as
        // a gallery pick would return it.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.png");
        ImageIO.write(new BufferedImage(1280, 960, BufferedImage.TYPE_INT_RGB), "png", picture);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(edit.getContentResolver()).registerInputStream(uri, new FileInputStream(picture));
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // Waits until the photo in AppContext differs from its old value, which marks the upload
        // as done.
        waitFor("uploaded", () -> !oldPhoto.equals(AppContext.getInstance().getUserInfo().getPhoto()));
        String photo = server.user(USER).photo;
        assertEquals(photo, AppContext.getInstance().getUserInfo().getPhoto());
        File[] jpgs = new File(AppContext.getInstance().getTempPath()).listFiles((d, n) -> n.endsWith(".jpg"));
        // Exactly one .jpg ends up in the temp path, and the photo URL names it under files/.
        assertEquals(1, jpgs.length);
        assertEquals(server.baseUrl() + "files/" + jpgs[0].getName(), photo); // the screens find this copy
        Bitmap shown = ((BitmapDrawable) ((ImageView) edit.findViewById(R.id.iv_profile_img)).getDrawable()).getBitmap();
        // The avatar shown is 640x480, half the picked image on each side with the 4:3 ratio kept.
        assertEquals(640, shown.getWidth());
        assertEquals(480, shown.getHeight());

        // Clicking the avatar starts SingleImageShowActivity with the photo URL as the uri extra;
        // its ZoomImageView gets a bitmap once loading ends.
        edit.findViewById(R.id.iv_profile_img).performClick();
        Intent show = shadowOf(edit).peekNextStartedActivity();
        assertEquals(photo, show.getStringExtra("uri"));
        SingleImageShowActivity full = (SingleImageShowActivity) startNext(edit);
        ZoomImageView zoom = full.findViewById(R.id.image);
        waitFor("full image", () -> zoom.getDrawable() instanceof BitmapDrawable);

        tab(main, 3).performClick();
        // The profile tab's avatar must get a new drawable once the tab is shown again.
        waitFor("profile avatar", () -> tabAvatar.getDrawable() != before);
    }

    @Test
    public void profilePageViewsAndEntries() {
        MainActivity guest = startApp();
        // A guest sees the not-logged-in text in place of the user block.
        assertEquals(View.GONE, guest.findViewById(R.id.llyt_login).getVisibility());
        assertEquals(View.VISIBLE, guest.findViewById(R.id.tv_not_login).getVisibility());

        MainActivity main = startLoggedIn(USER, PASSWORD);
        // Empties the queue so each nextStarted below sees only the start its own click caused.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the launch's permission requests
        }
        tab(main, 3).performClick();
        assertTrue(main.getSupportFragmentManager().getFragments().get(3) instanceof ProfileFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.llyt_login).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.tv_not_login).getVisibility());
        String nick = server.user(USER).nickname;
        // An empty nickname falls back to the account name.
        assertEquals(nick.isEmpty() ? USER : nick, text(main, R.id.tv_name));
        assertEquals("账号：" + USER, text(main, R.id.tv_zyg_id));

        main.findViewById(R.id.llyt_account_setting).performClick();
        assertEquals(ProfileEditActivity.class.getName(), nextStarted(main));
        main.findViewById(R.id.llyt_member_center).performClick();
        assertEquals(MemberCenterActivity.class.getName(), nextStarted(main));
        // My downloads needs storage permission: without it a toast appears and nothing starts.
        main.findViewById(R.id.llyt_my_download).performClick();
        assertEquals(main.getString(R.string.storage_permission), latestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.findViewById(R.id.llyt_my_download).performClick();
        assertEquals(MyDownLoadActivity.class.getName(), nextStarted(main));
        main.findViewById(R.id.llyt_exercise_paper).performClick();
        assertEquals(BlankPaperActivity.class.getName(), nextStarted(main));
        main.findViewById(R.id.llyt_contact_us).performClick();
        assertEquals(ContactUsActivity.class.getName(), nextStarted(main));
        // The privacy and terms links both open WebViewActivity, told apart by the extra_sub_info
        // title.
        main.findViewById(R.id.tv_privacy).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("隐私政策", web.getStringExtra("extra_sub_info"));
        assertNotNull(web.getStringExtra("extra_info"));
        main.findViewById(R.id.tv_police).performClick();
        assertEquals("服务协议", shadowOf(main).getNextStartedActivity().getStringExtra("extra_sub_info"));
    }

    /** The status the server answers for a user call with this uId and token. */
    private static int status(String path, String uId, String token) throws Exception {
        // Posts uId and token as a form to the server's mobile API, using a client separate from
        // the app's own.
        Request request = new Request.Builder().url(server.baseUrl() + "musicstore/mobile/" + path)
                .post(new FormBody.Builder().add("uId", uId).add("token", token).build()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // Reads the status field from the JSON reply body.
            return new com.google.gson.JsonParser().parse(response.body().string()).getAsJsonObject().get("status").getAsInt();
        }
    }
}
