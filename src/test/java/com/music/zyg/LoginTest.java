/*
 * Logs in through the profile tab's login screen, checking the toasts for empty fields, that a
 * wrong password leaves no user, and that the right one finishes the screen and saves the phone
 * number and the MD5 of the password. A second test checks that saved credentials log the user in
 * at start, so the profile tab opens in the pager.
 */
package com.music.zyg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.EditText;

import com.music.zyg.ui.MainActivity;
import com.music.zyg.ui.profile.LoginActivity;
import com.music.zyg.utils.MD5;
import com.music.zyg.utils.Utils;

import org.junit.Test;

public class LoginTest extends AppTestBase {

    @Test
    public void logInFromTheProfileTab() throws Exception {
        sendAsWritten();
        MainActivity main = startApp();
        ((ViewGroup) main.findViewById(R.id.home_tabBarView)).getChildAt(3).performClick();
        LoginActivity login = (LoginActivity) startNext(main);
        EditText phone = login.findViewById(R.id.et_phonenum);
        EditText password = login.findViewById(R.id.et_password);

        // With both fields empty, validation shows a toast.
        login.findViewById(R.id.rl_login).performClick();
        assertEquals("请输入手机号码", latestToast());
        phone.setText(USER);
        login.findViewById(R.id.rl_login).performClick();
        assertEquals("请输入密码", latestToast());

        // The server rejects the wrong password, so no user info is set.
        password.setText("wrong");
        login.findViewById(R.id.rl_login).performClick();
        waitFor("error toast", () -> "密码错误".equals(latestToast()));
        assertNull(AppContext.getInstance().getUserInfo());

        password.setText(PASSWORD);
        login.findViewById(R.id.rl_login).performClick();
        waitFor("login", login::isFinishing);
        assertEquals(USER, AppContext.getInstance().getUserInfo().username);
        assertEquals(USER, Utils.getPhoneNumber());
        // Only the MD5 of the password is saved, not the password itself.
        assertEquals(MD5.toMD5(PASSWORD), Utils.getPassword());
    }

    @Test
    public void savedCredentialsLogInAtStart() {
        MainActivity main = startLoggedIn(USER, PASSWORD);
        assertEquals(USER, AppContext.getInstance().getUserInfo().username);
        assertTrue(AppContext.getInstance().getUserInfo().token.length() > 0);
        ((ViewGroup) main.findViewById(R.id.home_tabBarView)).getChildAt(3).performClick();
        // With a user, the profile tab switches the pager to index 3 rather than starting login.
        assertEquals(3, ((android.support.v4.view.ViewPager) main.findViewById(R.id.main_viewpager)).getCurrentItem());
    }
}
