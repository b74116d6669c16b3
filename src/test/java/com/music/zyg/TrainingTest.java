package com.music.zyg;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.music.zyg.db.SavedDataStore;
import com.music.zyg.model.TrainInfoModel;
import com.music.zyg.player.PlayerController;
import com.music.zyg.ui.MainActivity;
import com.music.zyg.ui.profile.JoinVipActivity;
import com.music.zyg.ui.profile.LoginActivity;
import com.music.zyg.ui.training.ExamActivity;
import com.music.zyg.ui.training.FaShengActivity;
import com.music.zyg.ui.training.JiBenYueLiActivity;
import com.music.zyg.ui.training.MoNiKaoShiListActivity;
import com.music.zyg.ui.training.PlayAndViewActivity;
import com.music.zyg.ui.training.PlayAndViewCommonActivity;
import com.music.zyg.ui.training.PlayAndViewForMoNiExamActivity;
import com.music.zyg.ui.training.ShiChangActivity;
import com.music.zyg.ui.training.SupremeCourseActivity;
import com.music.zyg.ui.training.TrainListActivity;
import com.music.zyg.ui.training.WebActivity;
import com.music.zyg.ui.training.ZiXunActivity;
import com.music.zyg.ui.training.ZiXunDetailsActivity;
import com.music.zyg.utils.Utils;
import com.music.zyg.widget.ClickableViewPager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.time.LocalDateTime;

import stubserver.StubServer;

public class TrainingTest extends AppTestBase {

    @Before
    public void device() {
        // Every data source is reported as 5000 ms long with no preparation delay. This is why the
        // players are expected to show "00:05" as the duration once prepared.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    /** null: never tried; true: member now; false: membership ended. */
    private static void membership(Boolean vip) {
        // Start is ten days ago in both set cases; an active membership ends 30 days ahead, an
        // ended one ended eight days ago, and null clears both dates so the app sees a user who
        // never had one.
        StubServer.User u = server.user(USER);
        LocalDateTime now = LocalDateTime.now();
        u.vipStart = vip == null ? null : now.minusDays(10);
        u.vipEnd = vip == null ? null : vip ? now.plusDays(30) : now.minusDays(8);
    }

    /**
     * Takes the next started activity through the inherited startNext and fails unless it is
     * exactly cls, so the caller gets a typed screen to keep driving.
     */
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        Activity a = startNext(from);
        assertEquals(cls, a.getClass());
        return cls.cast(a);
    }

    private static void assertStarted(Activity from, Class<?> cls) {
        // getNextStartedActivity consumes the intent, so each started screen can be asserted once;
        // when nothing was started the comparison is against null and fails.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next == null ? null : next.getComponent().getClassName());
    }

    /** The last started intent, if any, is not a screen of the app (permission requests may be). */
    private static void assertNoScreen(Activity from) {
        // Only peeks, so the intent is not consumed; an intent without a component (an implicit
        // one) also passes.
        Intent next = shadowOf(from).peekNextStartedActivity();
        assertTrue(String.valueOf(next), next == null || next.getComponent() == null);
    }

    private static ListView rows(Activity list, int count) {
        ListView lv = list.findViewById(R.id.lv_list);
        // Lists load asynchronously, so this polls until the adapter holds count items plus the
        // one header row; a wrong count makes the wait fail.
        waitFor("list of " + count, () -> lv.getAdapter().getCount() == count + 1); // + header
        return lv;
    }

    private static void clickRow(ListView lv, int row) {
        // Row 0 sits at adapter position 1 because of the header, so both position and id are
        // shifted by one; idling runs whatever the click posted.
        lv.performItemClick(null, row + 1, row + 1);
        shadowOf(getMainLooper()).idle();
    }

    private static void answerDialog(String message, int button) {
        // The message must match exactly, and idling after the click lets the button's handler
        // start its screen before the caller asserts on it.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(d).getMessage().toString());
        d.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static long pdfLoads() {
        // Counts across the whole test, not per activity, so with a question then an answer loaded
        // the count goes 0, 1, 2.
        return ShadowLog.getLogsForTag("TestData").stream().filter(l -> l.msg.startsWith("PDFView loaded")).count();
    }

    private static void waitPdf(long before) {
        // Waits until at least one more PDF has loaded than the given count, e.g. waitPdf(1) after
        // the question waits for the answer.
        waitFor("pdf shown", () -> pdfLoads() > before);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling the main looper runs work posted by the click handler before the next assertion.
        shadowOf(getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Plays, shows the time, pauses: the player's own controls. */
    private static void playAndPause(Activity player) {
        // 5000 ms from the media info set up in device() formats as "00:05" once the player is
        // prepared.
        waitFor("audio prepared", () -> "00:05".equals(text(player, R.id.tv_duration)));
        click(player, R.id.iv_play);
        // The player object is read from the activity's private field to check its state directly
        // rather than through the button icon.
        MediaPlayer mp = ((PlayerController) ReflectionHelpers.getField(player, "mPlayerController")).mediaPlayer;
        assertTrue(mp.isPlaying());
        // Advancing the main looper clock by two seconds lets the progress display move to
        // "00:02".
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor("time shown", () -> "00:02".equals(text(player, R.id.tv_progress)));
        click(player, R.id.iv_play);
        assertFalse(mp.isPlaying());
    }

    /** Downloads the shown PDF, checks the folder and stored title, then the second try. */
    private static void download(Activity player, String folder, String file, String title) {
        // A download is detected by the toast count growing, since the toast text alone could be
        // left over from earlier.
        int toasts = ShadowToast.shownToastCount();
        click(player, R.id.tv_downlaod);
        waitFor("download", () -> ShadowToast.shownToastCount() > toasts);
        File f = new File(folder, file);
        // The toast must name the absolute path in the expected folder, which checks where the
        // file went, not only that it was saved.
        assertEquals("文件已存储在" + f.getAbsolutePath(), latestToast());
        // The title is stored under the file name without its extension, taken from the same
        // absolute path.
        assertEquals(title, SavedDataStore.getInstance().getStringData(Utils.getFileNameNoEx(f.getAbsolutePath())));
        // The second click on the same file must show the already-downloaded toast instead of
        // downloading again.
        click(player, R.id.tv_downlaod);
        assertEquals("该文件已下载，请勿重复下载", latestToast());
    }

    private static void tapPage(ClickableViewPager pager) {
        // A down and an up at the same point 50 ms apart, which the test expects the pager to take
        // as a tap on its current page.
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 40, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 40, 40, 0));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void newsBannerAndListOpenPdfOrHtml() {
        MainActivity main = startApp();
        ClickableViewPager pager = main.findViewById(R.id.asvp_viewpager);
        waitFor("banner", () -> pager.getAdapter() != null);
        assertEquals(3, pager.getAdapter().getCount()); // the showFlag 2 news
        assertEquals(View.VISIBLE, main.findViewById(R.id.indicator).getVisibility());

        // The first page's news has a PDF, so the tap opens the details screen with the file's uri
        // as an extra.
        tapPage(pager);
        ZiXunDetailsActivity pdf = next(main, ZiXunDetailsActivity.class);
        assertTrue(pdf.getIntent().getStringExtra("uri").endsWith("/files/news-1.pdf"));
        waitPdf(0);

        // Jumps without animation to the third page, whose news is HTML and opens in a WebView
        // loaded from data rather than a URL.
        pager.setCurrentItem(2, false);
        tapPage(pager);
        WebActivity web = next(main, WebActivity.class);
        WebView wv = web.findViewById(R.id.webview);
        assertTrue(shadowOf(wv).getLastLoadDataWithBaseURL().data.startsWith("<h3>乐理知识每日一练</h3>"));

        // The "look detail" link on the main screen opens the full news list, which holds six
        // entries.
        click(main, R.id.llyt_lookDetail);
        ZiXunActivity all = next(main, ZiXunActivity.class);
        ListView lv = rows(all, 6);
        clickRow(lv, 5); // news 6: HTML only
        WebView row = next(all, WebActivity.class).findViewById(R.id.webview);
        assertTrue(shadowOf(row).getLastLoadDataWithBaseURL().data.startsWith("<h3>考前心理调节小贴士</h3>"));
        // Row 3 is the fourth news, which has a PDF and so opens the details screen.
        clickRow(lv, 3);
        assertTrue(next(all, ZiXunDetailsActivity.class).getIntent().getStringExtra("uri").endsWith("news-4.pdf"));
    }

    @Test
    public void membershipCheckSendsGuestsToLoginAndOffersATrialOnce() {
        // A guest tapping a paid tile is sent to login instead of being asked about membership.
        MainActivity guest = startApp();
        click(guest, R.id.rlyt_listen_single_a);
        assertStarted(guest, LoginActivity.class);

        membership(null);
        MainActivity main = startLoggedIn(USER, PASSWORD);
        click(main, R.id.rlyt_listen_single_a);
        // A user who never had a membership is offered the free trial; accepting asks the stub
        // server to grant it.
        answerDialog("该内容为付费内容，您有两天的免费体验时间,是否体验?", DialogInterface.BUTTON_POSITIVE);
        waitFor("trial", () -> AppContext.getInstance().getUserInfo().isVip());
        // The end date the app stores must match the one the stub server set, formatted with the
        // server's date pattern.
        assertEquals(server.user(USER).vipEnd.format(StubServer.DATE),
                AppContext.getInstance().getUserInfo().getVipInfo().getEndDate());
        // Accepting the trial only updates the user; no screen is opened.
        assertNoScreen(main);

        click(main, R.id.rlyt_listen_single_a); // now a trial member
        assertStarted(main, TrainListActivity.class);
    }

    @Test
    public void membershipCheckSendsEndedMembersToJoinVipOnEveryList() throws Exception {
        sendAsWritten();
        membership(false);
        MainActivity main = startLoggedIn(USER, PASSWORD);
        click(main, R.id.rlyt_listen_single_a);
        // With an ended membership the dialog offers a recharge instead of a trial, and accepting
        // opens the membership screen.
        answerDialog("该内容为付费内容，请先充值会员，是否充值?", DialogInterface.BUTTON_POSITIVE);
        assertStarted(main, JoinVipActivity.class);

        // Each pair is a tile and the number of rows its list shows; the first row of each is paid
        // content.
        int[][] tiles = {{R.id.rlyt_watch_sing_primary, 3}, {R.id.rlyt_sounding_primary, 3},
                {R.id.rlyt_music_theory_single, 3}, {R.id.rlyt_music_theory_knowledge, 4}, {R.id.llyt_music_knowledge, 2}};
        for (int[] tile : tiles) {
            click(main, tile[0]);
            Activity list = startNext(main);
            // The list opened by the tile is taken without a type check, since the tiles open
            // different list screens.
            clickRow(rows(list, tile[1]), 0);
            answerDialog("该内容为付费内容，请先充值会员，是否充值?", DialogInterface.BUTTON_POSITIVE);
            assertStarted(list, JoinVipActivity.class);
        }
    }

    @Test
    public void listeningListOfTheTileOpensThePlayer() {
        membership(true);
        MainActivity main = startLoggedIn(USER, PASSWORD);
        click(main, R.id.rlyt_listen_single_b);
        TrainListActivity list = next(main, TrainListActivity.class);
        // This tile opens the interval-practice list of three items; getItem(3) is the third item
        // because the header occupies position 0.
        assertEquals("音程练习", text(list, R.id.tv_title));
        ListView lv = rows(list, 3);
        assertEquals("音程练习 3", ((TrainInfoModel) lv.getAdapter().getItem(3)).name);
        clickRow(lv, 0);
        PlayAndViewActivity player = next(list, PlayAndViewActivity.class);
        assertEquals("音程练习 1", text(player, R.id.tv_title));
        // The download button is hidden in this player for this entry.
        assertEquals(View.INVISIBLE, player.findViewById(R.id.tv_downlaod).getVisibility());
        // The answer uri arrives with the detail request, so the test polls for it.
        waitFor("detail", () -> player.answerUri.endsWith("listen-104-opern.pdf"));
    }

    @Test
    public void practicePlayerShowsPlaysTogglesAndDownloads() throws Exception {
        sendAsWritten();
        membership(true);
        MainActivity main = startLoggedIn(USER, PASSWORD);
        click(main, R.id.iv_listen_collegate_a);
        TrainListActivity list = next(main, TrainListActivity.class);
        clickRow(rows(list, 2), 1); // not free: a member sees the answer
        PlayAndViewActivity player = next(list, PlayAndViewActivity.class);
        waitPdf(0); // the question
        assertTrue(player.examUri.endsWith("listen-123-exam.pdf"));
        playAndPause(player);

        // This button plays the bundled sample sound through the activity's SoundPool.
        click(player, R.id.tv_bzy);
        SoundPool sp = ReflectionHelpers.getField(player, "sp");
        assertTrue(shadowOf(sp).wasResourcePlayed(R.raw.sample));

        // After the toggle the label offers the question again, meaning the answer is now shown
        // and loads as the second PDF.
        click(player, R.id.tv_show_music);
        assertEquals("显示试题", text(player, R.id.tv_show_music));
        waitPdf(1); // the answer
        // Toggling back only changes the label; no further PDF load is awaited.
        click(player, R.id.tv_show_music);
        assertEquals("显示答案", text(player, R.id.tv_show_music));

        // Listening material goes to the listening PDF folder, stored under the entry's title.
        download(player, AppContext.getInstance().getTempTingyinPdfPath(), "listen-123-exam.pdf", "综合练习A级 第2套");
    }

    @Test
    public void sightSingingListOpensThePlayerWithTheScore() {
        membership(true);
        MainActivity main = startLoggedIn(USER, PASSWORD);
        click(main, R.id.rlyt_watch_sing_medium);
        ShiChangActivity list = next(main, ShiChangActivity.class);
        assertEquals("视唱练习中级", text(list, R.id.tv_title));
        ListView lv = rows(list, 3);
        // This list's adapter holds plain strings, so item 1 is the first name; row 1 opens the
        // second one.
        assertEquals("二声部视唱 1", lv.getAdapter().getItem(1));
        clickRow(lv, 1);
        PlayAndViewActivity player = next(list, PlayAndViewActivity.class);
        assertEquals("二声部视唱 2", text(player, R.id.tv_title));
        waitPdf(0);
        assertTrue(player.examUri.endsWith("sing-142-opern.pdf"));
        // Sight-singing hides the answer toggle, since only the score is shown.
        assertEquals(View.INVISIBLE, player.findViewById(R.id.tv_show_music).getVisibility());
    }

    @Test
    public void vocalListOpensThePlayer() {
        membership(true);
        MainActivity main = startLoggedIn(USER, PASSWORD);
        click(main, R.id.rlyt_sounding_senior);
        FaShengActivity list = next(main, FaShengActivity.class);
        assertEquals("发声练习-高级", text(list, R.id.tv_title));
        // Row 2 is the third vocal exercise.
        clickRow(rows(list, 3), 2);
        PlayAndViewActivity player = next(list, PlayAndViewActivity.class);
        assertEquals("咬字练习 3", text(player, R.id.tv_title));
        waitPdf(0);
        assertTrue(player.examUri.endsWith("voice-155-opern.pdf"));
        waitFor("audio prepared", () -> "00:05".equals(text(player, R.id.tv_duration)));
    }

    @Test
    public void musicTheoryOpensTheExamWithAnswerAndDownload() throws Exception {
        sendAsWritten();
        membership(true);
        MainActivity main = startLoggedIn(USER, PASSWORD);
        click(main, R.id.rlyt_music_theory_collegate);
        JiBenYueLiActivity list = next(main, JiBenYueLiActivity.class);
        assertEquals("基本乐理综合训练", text(list, R.id.tv_title));
        clickRow(rows(list, 3), 0);
        ExamActivity exam = next(list, ExamActivity.class);
        assertEquals("和声练习卷 1", text(exam, R.id.tv_title));
        // The theory exam hides the play button for this entry.
        assertEquals(View.INVISIBLE, exam.findViewById(R.id.iv_play).getVisibility());
        waitPdf(0);
        click(exam, R.id.tv_show_music);
        assertEquals("显示试题", text(exam, R.id.tv_show_music));
        waitPdf(1);
        // Theory downloads go to the basic-theory folder under the practice's own title.
        download(exam, AppContext.getInstance().getTempJibenyueliPdfPath(), "theory-159-file.pdf", "和声练习卷 1");
    }

    @Test
    public void leavingTheExamReleasesItsPlayer() {
        startLoggedIn(USER, PASSWORD);
        // Built through a controller rather than started, so the test can drive pause, stop and
        // destroy itself.
        ActivityController<ExamActivity> c = Robolectric.buildActivity(ExamActivity.class, practice(ExamActivity.class, "JIBENYUELI", 157)).setup();
        ExamActivity exam = c.get();
        waitPdf(0);
        waitFor("audio prepared", () -> "00:05".equals(text(exam, R.id.tv_duration)));
        click(exam, R.id.iv_play);
        MediaPlayer mp = ((PlayerController) ReflectionHelpers.getField(exam, "mPlayerController")).mediaPlayer;
        assertTrue(mp.isPlaying());
        c.pause().stop().destroy();
        // END means the MediaPlayer was released when the activity was torn down.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
    }

    @Test
    public void mockExamsOpenThePaperWithAudioAnswerAndDownload() throws Exception {
        sendAsWritten();
        membership(true);
        MainActivity main = startLoggedIn(USER, PASSWORD);
        click(main, R.id.rlyt_music_theory_knowledge);
        MoNiKaoShiListActivity list = next(main, MoNiKaoShiListActivity.class);
        // Row 1 opens the second mock exam.
        clickRow(rows(list, 4), 1);
        PlayAndViewForMoNiExamActivity exam = next(list, PlayAndViewForMoNiExamActivity.class);
        assertEquals("模拟考试 第2套", text(exam, R.id.tv_title));
        waitPdf(0);
        assertTrue(exam.examUri.endsWith("moni-163-paper.pdf"));
        playAndPause(exam);
        click(exam, R.id.tv_show_music);
        assertEquals("显示试题", text(exam, R.id.tv_show_music));
        waitPdf(1);
        // Mock exam papers share the basic-theory download folder.
        download(exam, AppContext.getInstance().getTempJibenyueliPdfPath(), "moni-163-paper.pdf", "模拟考试 第2套");
    }

    @Test
    public void coursesOpenTheCommonPlayerAndOtherTilesAreMaintained() {
        membership(true);
        MainActivity main = startLoggedIn(USER, PASSWORD);
        click(main, R.id.llyt_music_theory);
        SupremeCourseActivity theory = next(main, SupremeCourseActivity.class);
        assertEquals("精品课程-基本乐理", text(theory, R.id.tv_title));
        clickRow(rows(theory, 2), 0);
        PlayAndViewCommonActivity pdfOnly = next(theory, PlayAndViewCommonActivity.class);
        waitPdf(0);
        // Here the course has no audio, so the bottom playback controls are gone.
        assertEquals(View.GONE, pdfOnly.findViewById(R.id.llyt_bottom_control).getVisibility());

        click(main, R.id.llyt_music_knowledge);
        SupremeCourseActivity knowledge = next(main, SupremeCourseActivity.class);
        clickRow(rows(knowledge, 2), 1);
        PlayAndViewCommonActivity player = next(knowledge, PlayAndViewCommonActivity.class);
        assertEquals("视唱精讲 第2课", text(player, R.id.tv_title));
        // Count 1 because the first course's PDF already loaded in this test.
        waitPdf(1);
        playAndPause(player);

        // These tiles open nothing and only toast that the feature is under maintenance.
        click(main, R.id.llyt_harmony);
        assertEquals("精品课程和声功能维护中~~~", latestToast());
        click(main, R.id.llyt_analysis);
        assertEquals("精品课程曲式分析功能维护中~~~", latestToast());
        click(main, R.id.rlyt_harmony_primary);
        assertEquals("和声写作训练功能维护中~~~", latestToast());
        click(main, R.id.rlyt_analysis_senior);
        assertEquals("曲式分析训练功能维护中~~~", latestToast());
    }

    @Test
    public void courseTrialAnsweredByAnErrorPageClosesTheDialog() throws Exception {
        // No membership yet, so the course row will offer the trial.
        membership(null);
        MainActivity main = startLoggedIn(USER, PASSWORD);
        click(main, R.id.llyt_music_theory);
        SupremeCourseActivity courses = next(main, SupremeCourseActivity.class);
        ListView lv = rows(courses, 2);
        // A throwaway local server on a free port answers every path with a 502 and an HTML body,
        // standing in for a gateway error.
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.createContext("/", ex -> {
            byte[] page = "<html><body>502 Bad Gateway</body></html>".getBytes();
            ex.sendResponseHeaders(502, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        gateway.start();
        // The app's server address is switched to the gateway only around the trial request.
        System.setProperty("musicstore.server", "http://127.0.0.1:" + gateway.getAddress().getPort() + "/");
        try {
            clickRow(lv, 0);
            answerDialog("该内容为付费内容，您有两天的免费体验时间,是否体验?", DialogInterface.BUTTON_POSITIVE);
            // The trial dialog is a fragment, so success here means the fragment manager is empty
            // again after the error page.
            waitFor("dialog closed", () -> courses.getSupportFragmentManager().getFragments().isEmpty());
        } finally {
            // Restored in finally so a failing assertion does not leave later steps pointed at the
            // stopped gateway.
            System.setProperty("musicstore.server", server.baseUrl());
            gateway.stop(0);
        }
        // The error response must not have turned the user into a member.
        assertFalse(AppContext.getInstance().getUserInfo().isVip());
    }

    @Test
    public void commonPlayerAnswerButtonTogglesTheScore() {
        // Started directly with only a question URL, without a list screen in front of it.
        PlayAndViewCommonActivity p = start(PlayAndViewCommonActivity.class, new Intent(AppContext.getInstance(),
                PlayAndViewCommonActivity.class).putExtra("questionUrl", server.baseUrl() + "files/course-166-opern.pdf"));
        waitPdf(0);
        click(p, R.id.tv_show_music);
        // The answer toggle in the common player hides the PDF view, and a second press shows it
        // again.
        assertEquals(View.INVISIBLE, p.findViewById(R.id.pdfView).getVisibility());
        click(p, R.id.tv_show_music);
        assertEquals(View.VISIBLE, p.findViewById(R.id.pdfView).getVisibility());
    }

    private static Intent practice(Class<?> cls, String trainType, int id) {
        // The name "练习 <id>" is also the title that download checks expect to be stored.
        return new Intent(AppContext.getInstance(), cls).putExtra("name", "练习 " + id).putExtra("id", id)
                .putExtra("trainType", trainType);
    }

    @Test
    public void answerIsGatedByFreeFlagOrMembership() {
        membership(false);
        startLoggedIn(USER, PASSWORD);
        PlayAndViewActivity paid = start(PlayAndViewActivity.class, practice(PlayAndViewActivity.class, "TINGYIN", 102));
        waitFor("audio prepared", () -> "00:05".equals(text(paid, R.id.tv_duration)));
        click(paid, R.id.tv_show_music);
        // Entry 102 is paid, so an ended member gets the recharge dialog instead of the answer.
        answerDialog("查看此内容需要会员权限，是否充值会员?", DialogInterface.BUTTON_POSITIVE);
        assertStarted(paid, JoinVipActivity.class);
        // The label stays on "show answer" because the answer was not shown.
        assertEquals("显示答案", text(paid, R.id.tv_show_music));

        PlayAndViewActivity free = start(PlayAndViewActivity.class, practice(PlayAndViewActivity.class, "TINGYIN", 101));
        waitFor("audio prepared", () -> "00:05".equals(text(free, R.id.tv_duration)));
        click(free, R.id.tv_show_music);
        // Entry 101 is free, so the answer shows without any dialog even for an ended member.
        assertEquals("显示试题", text(free, R.id.tv_show_music));
        waitPdf(0);

        // showPlay false keeps this exam without audio, so only its PDF is awaited.
        ExamActivity exam = start(ExamActivity.class, practice(ExamActivity.class, "JIBENYUELI", 157).putExtra("showPlay", false));
        waitPdf(1);
        click(exam, R.id.tv_show_music);
        // Declining leaves the label unchanged and starts no screen.
        answerDialog("查看此内容需要会员权限，是否充值会员?", DialogInterface.BUTTON_NEGATIVE);
        assertEquals("显示答案", text(exam, R.id.tv_show_music));
        assertNoScreen(exam);
    }

    @Test
    public void practiceDownloadFolderFollowsTheKind() {
        membership(true);
        startLoggedIn(USER, PASSWORD);
        // Each row is a train type, the folder its downloads must land in and the file expected
        // from the detail; ids are the matching entries.
        String[][] kinds = {
                {"TINGYIN", AppContext.getInstance().getTempTingyinPdfPath(), "listen-124-exam.pdf"},
                {"MONI", AppContext.getInstance().getTempJibenyueliPdfPath(), "moni-164-exam.pdf"},
                {"SHICHANG", AppContext.getInstance().getTempPdfPath(), "sing-145-opern.pdf"}};
        int[] ids = {124, 164, 145};
        for (int i = 0; i < kinds.length; i++) {
            PlayAndViewActivity p = start(PlayAndViewActivity.class, practice(PlayAndViewActivity.class, kinds[i][0], ids[i]));
            String file = kinds[i][2];
            // The file is copied to a local so the lambda captures a fixed value, not the loop
            // index.
            waitFor("detail", () -> p.examUri.endsWith(file));
            download(p, kinds[i][1], file, "练习 " + ids[i]);
        }
    }
}
