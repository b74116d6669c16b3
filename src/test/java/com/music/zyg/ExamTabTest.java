/*
 * Drives the exam tab end to end under Robolectric against the shared test server: the category
 * grid with prices and paid artwork, a category's exam list that opens either the pay screen or
 * the exam detail, and the detail's paper, answer, audio, sample sound and download. Each test
 * starts the app, logged out or with the shared credentials, and reaches each screen by clicking
 * as a user would. Where a screen starts another, the next activity is built from the intent it
 * started. Payment is simulated by flipping an order's paid flag in the server's order list.
 * Asynchronous loads are awaited with waitFor on a visible condition.
 */
package com.music.zyg;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.music.zyg.db.SavedDataStore;
import com.music.zyg.player.PlayerController;
import com.music.zyg.ui.MainActivity;
import com.music.zyg.ui.exam.ExamDetailActivity;
import com.music.zyg.ui.exam.ExamListActivity;
import com.music.zyg.ui.fragment.ExamFragment;
import com.music.zyg.ui.profile.LoginActivity;
import com.music.zyg.ui.songlib.SelectPayActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The exam tab: categories (paid flags), a category's model exams (pay or open), the exam detail. */
public class ExamTabTest extends AppTestBase {

    @Before
    public void device() {
        // Every media source reports a 10000 ms duration, so players prepare without real audio
        // and the detail shows 00:10; one test replaces this provider with a blocking one.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    /** The exam tab as the user opens it, once its categories are in. */
    private static GridView openExamTab(MainActivity main) {
        ((ViewGroup) main.findViewById(R.id.home_tabBarView)).getChildAt(2).performClick();
        // Child 2 of the tab bar is the exam tab; callers get the grid only once its adapter holds
        // the three categories.
        GridView grid = main.findViewById(R.id.exam_grid_view);
        waitFor("categories", () -> grid.getAdapter().getCount() == 3);
        return grid;
    }

    private static View cell(GridView grid, int pos) {
        // No convertView is passed, so each call inflates a fresh cell from the adapter's current
        // data, such as a paid flag that changed since the last call.
        return grid.getAdapter().getView(pos, null, grid);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        // Looking the id up from the decor view works for any activity whose layout holds it.
        return text(a.getWindow().getDecorView(), id);
    }

    private static String started(Activity from) {
        // Each call consumes one intent from the shadow's queue, so a second call sees the next
        // start or null.
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** The intent as a device hands it on: through a Parcel, so the category in it is a copy. */
    private static Intent delivered(Intent intent) {
        // The copy carries every extra by value, so the started activity shares no objects with
        // the screen that built the intent.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Reading must start at position 0; after writing, the position sits at the end of the
        // data.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    private static boolean hasOrder(int priceId) {
        int uId = server.user(USER).uId;
        // True for any order of the test user with this price id, paid or not.
        return server.orders().stream().anyMatch(o -> o.uId == uId && o.priceId == priceId);
    }

    /** Only a test marks an order paid (WeChat pay never happens here). */
    private static void markPaid(int priceId) {
        int uId = server.user(USER).uId;
        // Marks every matching order paid; with none, nothing changes.
        server.orders().stream().filter(o -> o.uId == uId && o.priceId == priceId).forEach(o -> o.paid = true);
    }

    private static long pdfLoads() {
        // Each PDF render in the detail logs one such line under TestData, so the tests read this
        // count as the number of renders.
        return ShadowLog.getLogsForTag("TestData").stream().filter(l -> l.msg.startsWith("PDFView loaded")).count();
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField does not search superclasses, so the field must be declared on the
        // object's runtime class.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Without a login the grid still shows each category's price, and tapping a category starts
     * login instead of its list.
     */
    @Test
    public void categoriesWithoutUserShowPricesAndOpenLogin() {
        MainActivity main = startApp();
        GridView grid = openExamTab(main);
        assertEquals("￥30", text(cell(grid, 0), R.id.tv_item_price));
        assertEquals("￥20", text(cell(grid, 1), R.id.tv_item_price));
        assertEquals("￥25", text(cell(grid, 2), R.id.tv_item_price));
        // the first two cells have their own artwork without the title, later ones show it
        assertEquals(View.GONE, cell(grid, 1).findViewById(R.id.tv_item_title).getVisibility());
        assertEquals(View.VISIBLE, cell(grid, 2).findViewById(R.id.tv_item_title).getVisibility());
        assertEquals("视唱练耳模拟卷", text(cell(grid, 2), R.id.tv_item_title));

        // Position 1 with id 1 imitates tapping the second cell.
        grid.performItemClick(cell(grid, 1), 1, 1);
        assertEquals(LoginActivity.class.getName(), started(main));
    }

    /**
     * One order, price id 21, gates the whole first category: its rows open pay until that order
     * is paid, then open the detail, and the grid learns of it through the list's result.
     */
    @Test
    public void unpaidRowOpensPayAndStaysUnpaidUntilTheOrderIsPaidThenRowOpensDetail() {
        MainActivity main = startLoggedIn(USER, PASSWORD);
        GridView grid = openExamTab(main);
        grid.performItemClick(cell(grid, 0), 0, 0);
        // The grid starts the list for a result; clearing the queue keeps later started(main)
        // calls from returning this intent again.
        Intent listIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).clearNextStartedActivities();
        assertEquals(ExamListActivity.class.getName(), listIntent.getComponent().getClassName());
        // Built from a parcelled copy, as the list would be started on a device.
        ActivityController<ExamListActivity> list = Robolectric.buildActivity(ExamListActivity.class, delivered(listIntent)).setup();
        assertEquals("音乐统考模拟卷", text(list.get(), R.id.tv_title));
        ListView lv = list.get().findViewById(R.id.lv_list);
        waitFor("exams", () -> lv.getAdapter().getCount() == 4); // header + 3 exams
        lv.performItemClick(null, 0, 0); // the header banner opens nothing
        assertNull(started(list.get()));

        // Row 1 is the first exam and is unpaid, so it opens pay with the category's price id 21
        // and price 30.
        lv.performItemClick(null, 1, 1);
        Intent pay = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(SelectPayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(21, pay.getIntExtra("priceId", 0));
        assertEquals(30f, pay.getFloatExtra("price", 0), 0);
        // Tapping the pay option creates the order on the server and finishes the pay screen; the
        // order stays unpaid.
        SelectPayActivity payScreen = Robolectric.buildActivity(SelectPayActivity.class, pay).setup().get();
        payScreen.findViewById(R.id.rl_pay).performClick();
        waitFor("WeChat order", () -> hasOrder(21) && payScreen.isFinishing());
        list.pause().resume(); // back from the pay screen: the order is still unpaid
        // Runs what the resume posted before the next tap.
        shadowOf(getMainLooper()).idle();
        // Another row of the same category also goes to pay, so the order is per category, not per
        // exam.
        lv.performItemClick(null, 2, 2);
        assertEquals(SelectPayActivity.class.getName(), started(list.get()));

        // After the order is paid, a resume fetches purchases again; the list then sets RESULT_OK,
        // which is what later tells the grid to reload.
        markPaid(21);
        list.pause().resume();
        waitFor("paid", () -> shadowOf(list.get()).getResultCode() == Activity.RESULT_OK);
        // Row 2 now opens the detail with exam id 179 and a name made of the category title plus
        // the set number.
        lv.performItemClick(null, 2, 2);
        Intent detail = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(ExamDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(179, detail.getIntExtra("id", 0));
        assertEquals("音乐统考模拟卷 第2套", detail.getStringExtra("name"));

        // back on the tab: the grid asks for the purchases again and shows the category paid
        list.get().findViewById(R.id.ll_back).performClick();
        assertTrue(list.get().isFinishing());
        // The grid still shows the price until the result reaches the main activity.
        assertEquals(View.VISIBLE, cell(grid, 0).findViewById(R.id.tv_item_price).getVisibility());
        // Hands the list's RESULT_OK back to the grid's activity as the platform would on return.
        shadowOf(main).receiveResult(listIntent, Activity.RESULT_OK, null);
        waitFor("paid flag", () -> cell(grid, 0).findViewById(R.id.tv_item_price).getVisibility() == View.GONE);
        // Cell 0, once paid, shows ic_exam_paid_1 instead of its price.
        assertEquals(R.drawable.ic_exam_paid_1,
                shadowOf(((ImageView) cell(grid, 0).findViewById(R.id.iv_item_exam)).getDrawable()).getCreatedFromResId());
        // The third category is not covered by order 21 and keeps its price.
        assertEquals(View.VISIBLE, cell(grid, 2).findViewById(R.id.tv_item_price).getVisibility());
        View reused = grid.getAdapter().getView(2, cell(grid, 0), grid); // the paid cell scrolled into an unpaid one
        // With the paid cell as convertView, the adapter must reset the price to visible rather
        // than keep GONE.
        assertEquals(View.VISIBLE, reused.findViewById(R.id.tv_item_price).getVisibility());
    }

    /**
     * The fragment is created by a FragmentPagerAdapter, which attaches it only later, and it must
     * still load its categories once its view exists.
     */
    @Test
    public void examPageFirstInAPagerLoadsOnceItsViewIsThere() {
        startLoggedIn(USER, PASSWORD);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ViewPager pager = new ViewPager(host);
        // FragmentPagerAdapter requires the pager to have a view id.
        pager.setId(R.id.main_viewpager);
        host.setContentView(pager);
        pager.setAdapter(new FragmentPagerAdapter(host.getSupportFragmentManager()) {
            public Fragment getItem(int position) {
                return new ExamFragment(); // shown to the user before the pager attaches it
            }

            public int getCount() {
                return 1;
            }
        });
        // The grid exists only after the pager has attached the fragment and created its view, so
        // both checks are needed.
        waitFor("categories", () -> host.findViewById(R.id.exam_grid_view) != null
                && ((GridView) host.findViewById(R.id.exam_grid_view)).getAdapter().getCount() == 3);
    }

    /**
     * java.util.Timer names its threads "Timer-" plus a number by default; the detail test
     * compares this count before and after leaving.
     */
    private static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    /**
     * Leaving the detail while its audio still loads must end the timer thread it started and
     * crash no thread.
     */
    @Test
    public void leavingTheDetailWhileItsAudioLoadsEndsItsThreadsWithoutCrashing() {
        startLoggedIn(USER, PASSWORD);
        CountDownLatch left = new CountDownLatch(1);
        // Media info is withheld until the latch opens, at most 5 s, so the audio is still loading
        // when the activity is destroyed.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> { // a slow server: the audio loads until the user has left
            try {
                left.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return new ShadowMediaPlayer.MediaInfo(10000, 0);
        });
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
        // Collects uncaught errors from any thread, including background ones; the old handler is
        // restored in finally so other tests keep it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        // Baseline, so timers left by other code do not affect the checks.
        long timers = timerThreads();
        Intent intent = new Intent(AppContext.getInstance(), ExamDetailActivity.class).putExtra("trainType", "EXAM")
                .putExtra("name", "乐理专项模拟卷 第1套").putExtra("id", 181).putExtra("showDownload", true);
        ActivityController<ExamDetailActivity> detail = Robolectric.buildActivity(ExamDetailActivity.class, intent).setup();
        // Waits until exactly one new timer thread runs while the activity holds no fragments.
        waitFor("paper shown, audio loading", () -> timerThreads() == timers + 1
                && detail.get().getSupportFragmentManager().getFragments().isEmpty());
        // Tears the activity down while the load is still blocked.
        detail.pause().stop().destroy();
        // Only now lets the load finish, after destroy.
        left.countDown();
        try {
            // Ends on either a captured crash or any log under the mediaPlayer tag.
            waitFor("loading ended", () -> !crashes.isEmpty() || ShadowLog.getLogsForTag("mediaPlayer").size() > 0);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(was);
        }
        // Comparing the string puts any captured errors in the failure message.
        assertEquals("[]", crashes.toString());
        waitFor("timer thread ended", () -> timerThreads() == timers);
    }

    /**
     * During playback the controller reports only real totals, never the -1 that marks a seek, and
     * the bar can still be moved after stop.
     */
    @Test
    public void playerReportsOnlyTheUsersSeeksAndIgnoresTheBarOnceStopped() {
        SeekBar bar = new SeekBar(AppContext.getInstance());
        List<Integer> totals = new ArrayList<>();
        // Records every total reported; a -1 among them would mark a seek.
        PlayerController player = new PlayerController(bar, new PlayerController.UpdatePlayProgress() {
            public void updateProgress(int allTime, int currentTime) {
                totals.add(allTime);
            }

            public void completeProgress() {
            }
        });
        player.playUrl(server.baseUrl() + "files/exam-181-audio.mp3");
        waitFor("prepared", player::getIsHavePrepared);
        player.play();
        // 3 s of looper time against a 10000 ms track is 3000 / 10000 of a default 100-step bar,
        // so progress reaches 30.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor("a tick", () -> bar.getProgress() == 30);
        assertFalse(totals.contains(-1)); // playback, not a seek
        player.stop();
        // Moving the bar after stop; the test passes as long as this does not throw.
        bar.setProgress(50);
    }

    @Test
    public void detailShowsPaperAnswerPlaysAudioAndSampleAndDownloads() throws Exception {
        sendAsWritten();
        MainActivity main = startLoggedIn(USER, PASSWORD);
        // Price id 22 with price 20 matches the second category; the order is created through the
        // pay screen and then marked paid, so the grid opens with cell 1 already paid.
        Intent payIntent = new Intent(main, SelectPayActivity.class).putExtra("priceId", 22).putExtra("price", 20f);
        start(SelectPayActivity.class, payIntent).findViewById(R.id.rl_pay).performClick();
        waitFor("WeChat order", () -> hasOrder(22));
        markPaid(22);
        GridView grid = openExamTab(main);
        waitFor("paid flag", () -> cell(grid, 1).findViewById(R.id.tv_item_price).getVisibility() == View.GONE);
        grid.performItemClick(cell(grid, 1), 1, 1);
        Activity list = startNext(main);
        ListView lv = list.findViewById(R.id.lv_list);
        waitFor("exams", () -> lv.getAdapter().getCount() == 4);
        // Row 1 is the category's first exam, id 181.
        lv.performItemClick(null, 1, 1);
        ExamDetailActivity detail = (ExamDetailActivity) startNext(list);
        // The first render is the paper, and the PDF view must also be visible.
        waitFor("paper", () -> pdfLoads() == 1 && detail.findViewById(R.id.pdfView).getVisibility() == View.VISIBLE);
        assertEquals("乐理专项模拟卷 第1套", text(detail, R.id.tv_title));
        // examUri is the public field the detail loads the paper from.
        assertTrue(detail.examUri.endsWith("/exam-181-paper.pdf"));

        // Each tap swaps between answer and paper and renders a new PDF, so the count goes 1, 2, 3
        // while the label flips between its two texts.
        TextView answer = detail.findViewById(R.id.tv_show_music);
        answer.performClick();
        waitFor("answer", () -> pdfLoads() == 2);
        assertEquals("显示试题", answer.getText().toString());
        answer.performClick();
        waitFor("paper again", () -> pdfLoads() == 3);
        assertEquals("显示答案", answer.getText().toString());

        // 00:10 comes from the 10000 ms duration set in device().
        waitFor("audio prepared", () -> "00:10".equals(text(detail, R.id.tv_duration)));
        View play = detail.findViewById(R.id.iv_play);
        play.performClick();
        // Reaches the private controller's media player to check its state through the shadow.
        ShadowMediaPlayer player = shadowOf(((PlayerController) field(detail, "mPlayerController")).mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // 3 s of looper time shows as 00:03.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor("play time", () -> "00:03".equals(text(detail, R.id.tv_progress)));
        // A second tap on the same button pauses.
        play.performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());

        detail.findViewById(R.id.tv_bzy).performClick();
        // The sample button plays R.raw.sample from the activity's private SoundPool field sp.
        assertTrue(shadowOf((SoundPool) field(detail, "sp")).wasResourcePlayed(R.raw.sample));

        // Download saves the paper under the temp PDF path by its own file name and stores the
        // title keyed by that path without ".pdf".
        detail.findViewById(R.id.tv_downlaod).performClick();
        File file = new File(AppContext.getInstance().getTempPdfPath(), "exam-181-paper.pdf");
        waitFor("title stored", () -> file.exists() && "乐理专项模拟卷 第1套".equals(
                SavedDataStore.getInstance().getStringData(file.getAbsolutePath().replace(".pdf", ""))));
        // With the file already there, a second tap only shows a toast.
        detail.findViewById(R.id.tv_downlaod).performClick();
        assertEquals("该文件已下载，请勿重复下载", latestToast());
    }

    /**
     * With no answer, the toggle shows a toast and keeps both its label and the paper.
     */
    @Test
    public void detailWithoutAnswerKeepsThePaperAndSaysSo() {
        startLoggedIn(USER, PASSWORD);
        Intent intent = new Intent(AppContext.getInstance(), ExamDetailActivity.class).putExtra("trainType", "EXAM")
                .putExtra("name", "视唱练耳模拟卷 第1套").putExtra("id", 184).putExtra("showDownload", true)
                .putExtra("showAnswer", true).putExtra("showBzy", true);
        ExamDetailActivity detail = start(ExamDetailActivity.class, intent);
        waitFor("paper", () -> pdfLoads() == 1);
        // An empty answerUri is what marks a paper with no answer.
        detail.answerUri = ""; // a paper the server has no answer for
        detail.findViewById(R.id.tv_show_music).performClick();
        // Lets the posted toast show before it is read.
        shadowOf(getMainLooper()).idle();
        assertEquals("暂时还没有答案！", latestToast());
        assertEquals("显示答案", text(detail, R.id.tv_show_music));
        // The count stays 1, so no answer was rendered.
        assertEquals(1, pdfLoads());
    }

    /**
     * With a rejected token, both the grid's purchase request and the list's exam request show the
     * server's message.
     */
    @Test
    public void expiredLoginShowsTheServersErrorOnTabAndList() {
        MainActivity main = startLoggedIn(USER, PASSWORD);
        // Replacing the token makes the server refuse both requests below.
        AppContext.getInstance().getUserInfo().token = "expired";
        GridView grid = openExamTab(main);
        waitFor("purchases refused", () -> "登录已失效，请重新登录".equals(latestToast()));
        // With purchases refused, the cell keeps its price.
        assertEquals(View.VISIBLE, cell(grid, 0).findViewById(R.id.tv_item_price).getVisibility());
        // Baseline, so the wait below passes only on a new toast.
        int toasts = ShadowToast.shownToastCount();
        grid.performItemClick(cell(grid, 2), 2, 2);
        ExamListActivity list = (ExamListActivity) startNext(main);
        waitFor("list refused", () -> ShadowToast.shownToastCount() > toasts);
        assertEquals("登录已失效，请重新登录", latestToast());
        // Only the header row remains; no exams were added.
        assertEquals(1, ((ListView) list.findViewById(R.id.lv_list)).getAdapter().getCount());
    }
}
