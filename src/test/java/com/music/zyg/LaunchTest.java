package com.music.zyg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.music.zyg.ui.MainActivity;
import com.music.zyg.ui.fragment.TrainingFragment;
import com.music.zyg.ui.profile.LoginActivity;
import com.music.zyg.widget.CustomViewPager;

import org.junit.Test;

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

        tabs.getChildAt(3).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, pager.getCurrentItem());
    }
}
