/*
 * Checks the app's start: a four-page pager opens on the training page, the profile tab without a
 * login starts login and leaves the pager where it was, and the privacy dialog returns on each
 * start until its positive button is tapped, which stores a flag.
 */
package com.music.zyg;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;

import com.music.zyg.db.SavedDataStore;
import com.music.zyg.ui.MainActivity;
import com.music.zyg.ui.fragment.TrainingFragment;
import com.music.zyg.ui.profile.LoginActivity;
import com.music.zyg.widget.CustomViewPager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LaunchTest extends AppTestBase {

    @Test
    public void appStartsOnTrainingAndProfileTabWithoutUserOpensLogin() {
        MainActivity main = startApp();
        CustomViewPager pager = main.findViewById(R.id.main_viewpager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertTrue(main.getSupportFragmentManager().getFragments().get(0) instanceof TrainingFragment);
        ViewGroup tabs = main.findViewById(R.id.home_tabBarView);
        assertEquals(4, tabs.getChildCount());

        // Child 3 is the profile tab; without a user it starts login instead of switching.
        tabs.getChildAt(3).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void privacyDialogShowsUntilAgreed() {
        startApp();
        AlertDialog dialog = privacyDialog();
        // Declining leaves the flag unset, so the next start shows the dialog again.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        startApp();
        // The old dialog is read as the first argument before the assignment runs, so this
        // compares old and new and keeps the new one.
        assertNotSame(dialog, dialog = privacyDialog());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Agreeing stores 1 under first_show_privacy.
        assertEquals(1, SavedDataStore.getInstance().getIntData("first_show_privacy"));
        startApp();
        // Shown dialogs accumulate, so getting the agreed dialog back means no newer privacy
        // dialog was shown.
        assertSame(dialog, privacyDialog());
    }

    /**
     * Idles the looper so a posted dialog is shown, then keeps the last shown alert whose positive
     * button reads the agree text, so the newest wins; null when none matches.
     */
    private static AlertDialog privacyDialog() {
        shadowOf(getMainLooper()).idle();
        AlertDialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && "同意".contentEquals(((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).getText())) {
                found = (AlertDialog) d;
            }
        }
        return found;
    }
}
