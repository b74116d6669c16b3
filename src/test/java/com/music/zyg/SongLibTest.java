/*
 * Robolectric tests of the song library tab: the banner, six tiles and search icon; the category
 * list with paging driven by simulated swipes; buying a priced song through the buy dialog against
 * the stub server's coin count; search with a history kept in ACache; and the song details screen
 * that shows a PDF, plays audio and downloads. Row helpers go through the ListView adapter and
 * skip header and footer views, so off-screen rows can be read too. Because loading is
 * asynchronous, the helpers poll with waitFor on dialogs, adapter counts or log lines under the
 * TestData tag that start with "PDFView loaded" and end with the page count.
 */
package com.music.zyg;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.music.zyg.db.ACache;
import com.music.zyg.db.SavedDataStore;
import com.music.zyg.ui.MainActivity;
import com.music.zyg.ui.fragment.SongLibFragment;
import com.music.zyg.ui.profile.ChargeActivity;
import com.music.zyg.ui.profile.LoginActivity;
import com.music.zyg.ui.songlib.CategoryListActivity;
import com.music.zyg.ui.songlib.SearchActivity;
import com.music.zyg.ui.songlib.SongDetailsActivity;
import com.music.zyg.ui.training.PlayAndViewCommonActivity;
import com.music.zyg.widget.autoscrollviewpager.AutoScrollViewPager;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.function.BooleanSupplier;

public class SongLibTest extends AppTestBase {

    /** The song library tab as the tab bar shows it. */
    private static SongLibFragment openLibTab(MainActivity main) {
        ViewGroup tabs = main.findViewById(R.id.home_tabBarView);
        // Child 1 of the tab bar is the library tab. Idling runs the fragment transaction before
        // the fragments are searched.
        tabs.getChildAt(1).performClick();
        shadowOf(getMainLooper()).idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof SongLibFragment) {
                return (SongLibFragment) f;
            }
        }
        throw new AssertionError("no SongLibFragment");
    }

    /** The first tile (category 1, 26 songs) opened from the tab; waits for its first page. */
    private static CategoryListActivity openCategory(MainActivity main) {
        openLibTab(main).getView().findViewById(R.id.llyt_songlib_category_a).performClick();
        CategoryListActivity list = (CategoryListActivity) startNext(main);
        // Draining main's recorded intents leaves nothing stale for later calls to
        // getNextStartedActivity.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // leaves no other request (the launch's permission request) among the started intents
        }
        waitFor("first page", () -> songs(list) == 20);
        return list;
    }

    private static ListView listView(Activity a) {
        return a.findViewById(R.id.lv_song_list);
    }

    private static int songs(Activity a) {
        ListView lv = listView(a);
        // Counts only song rows. For example, an adapter count of 22 with one header and one
        // footer gives 20.
        return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
    }

    private static View row(Activity a, int index) {
        ListView lv = listView(a);
        // Asks the adapter for a fresh view at the header-offset position, so rows that are not on
        // screen can still be read.
        return lv.getAdapter().getView(index + lv.getHeaderViewsCount(), null, lv);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void clickRow(Activity a, int index) {
        ListView lv = listView(a);
        // The position includes the headers, as the list's click listener expects, while the id is
        // the song index.
        lv.performItemClick(row(a, index), index + lv.getHeaderViewsCount(), index);
        shadowOf(getMainLooper()).idle();
    }

    private static void touch(View v, int action, float y) {
        // Down time and event time are the same, x is fixed at 50 and there is no meta state, so
        // only y varies between events.
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, 50, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A finger drawn over the list from y0 to y1. */
    private static void drag(ListView lv, int y0, int y1) {
        touch(lv, MotionEvent.ACTION_DOWN, y0);
        for (int step = 1; step <= 20; step++) {
            // Twenty evenly spaced moves. With y0 = 780 and y1 = 20, step 10 gives 780 + (-760) *
            // 10 / 20 = 400. The product is computed before the division, so integer rounding
            // stays small.
            touch(lv, MotionEvent.ACTION_MOVE, y0 + (y1 - y0) * step / 20);
        }
        touch(lv, MotionEvent.ACTION_UP, y1);
    }

    private static TextView footer(ListView lv) {
        // The footer is the last adapter position, and its first child is the text view that shows
        // the loading state.
        return (TextView) ((ViewGroup) lv.getAdapter().getView(lv.getCount() - 1, null, lv)).getChildAt(0);
    }

    /** Swipes (up or down) until the list starts loading: at its end, more; at its top, a refresh. */
    private static void pull(ListView lv, boolean up) {
        // Pulling up counts as loading once the footer shows the loading text. Pulling down counts
        // once the adapter is down to 2 items, meaning the song rows were cleared for the refresh.
        BooleanSupplier loading = () -> up ? "数据加载中...".contentEquals(footer(lv).getText())
                : lv.getAdapter().getCount() == 2;
        // Tries at most 30 swipes, and the assert below fails the test if loading never started.
        for (int i = 0; i < 30 && !loading.getAsBoolean(); i++) {
            // Pulling up drags from near the bottom to near the top, which moves the content up
            // toward its end. Pulling down does the reverse from the top.
            drag(lv, up ? lv.getHeight() - 20 : 20, up ? 20 : lv.getHeight() - 20);
        }
        assertTrue(loading.getAsBoolean());
    }

    /** The buy dialog ("提醒") showing now, or null. */
    private static AlertDialog buyDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // getShownDialogs also keeps dialogs that have been dismissed, so isShowing and the
            // title pick the one that is open now.
            if (d instanceof AlertDialog && d.isShowing() && "提醒".contentEquals(shadowOf((AlertDialog) d).getTitle())) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** Waits for the buy dialog, checks its positive button's text and presses the given button. */
    private static void answerBuyDialog(String positive, int which) {
        // The dialog appears only after an asynchronous check, so the test waits for it before
        // reading its buttons.
        waitFor("buy dialog", () -> buyDialog() != null);
        AlertDialog dialog = buyDialog();
        assertEquals(positive, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(which).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static void pdfShown(int pages) {
        String expected = "showing " + pages;
        // Matches on both prefix and suffix, so a score with another page count does not satisfy
        // the wait.
        waitFor("score with " + pages + " page(s)", () -> ShadowLog.getLogsForTag("TestData").stream()
                .anyMatch(l -> l.msg.startsWith("PDFView loaded") && l.msg.endsWith(expected)));
    }

    @Test
    public void libraryHomeShowsBannerTilesAndSearch() {
        MainActivity main = startApp();
        View tab = openLibTab(main).getView();
        AutoScrollViewPager banner = tab.findViewById(R.id.asvp_viewpager);
        assertEquals(1, banner.getAdapter().getCount());
        assertEquals("悦音坊", text(banner.getChildAt(0), R.id.tv_main_title));
        assertEquals(View.INVISIBLE, tab.findViewById(R.id.indicator).getVisibility());

        int[] tiles = {R.id.llyt_songlib_category_a, R.id.llyt_songlib_category_b, R.id.llyt_songlib_category_c,
                R.id.llyt_songlib_category_d, R.id.llyt_songlib_category_e, R.id.llyt_songlib_category_f};
        for (int i = 0; i < tiles.length; i++) {
            tab.findViewById(tiles[i]).performClick();
            // Taking the intent consumes it, so each loop pass sees only its own tile's intent.
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(CategoryListActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(2 * i + 1, next.getIntExtra("extra_info", -1));
        }
        tab.findViewById(R.id.iv_search).performClick();
        assertTrue(startNext(main) instanceof SearchActivity);
    }

    @Test
    public void categoryListShowsRowsAndAsksForLogin() {
        MainActivity main = startApp();
        CategoryListActivity list = openCategory(main);
        View first = row(list, 0);
        assertEquals("今夜无人入睡", text(first, R.id.tv_songname));
        assertEquals("普契尼", text(first, R.id.tv_songauthor));
        assertEquals("7次", text(first, R.id.tv_songdtimes));
        assertEquals("歌剧选曲", text(first, R.id.tv_songtype));
        assertEquals("5", text(first, R.id.tv_coin_count));
        assertEquals(View.VISIBLE, first.findViewById(R.id.ll_coin_count_container).getVisibility());
        assertEquals(View.INVISIBLE, row(list, 2).findViewById(R.id.ll_coin_count_container).getVisibility());

        clickRow(list, 0);
        assertEquals(LoginActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pullUpLoadsNextPageAndPullDownRefreshes() {
        CategoryListActivity list = openCategory(startApp());
        ListView lv = listView(list);
        // 上拉 at the bottom: the next page (6 left of 26), then nothing more
        pull(lv, true);
        waitFor("second page", () -> songs(list) == 26);
        assertEquals("洪湖水浪打浪", text(row(list, 25), R.id.tv_songname));
        pull(lv, true);
        waitFor("no more", () -> "加载更多".contentEquals(footer(lv).getText()));
        assertEquals(26, songs(list));

        // 下拉 at the top: back to the first page
        pull(lv, false);
        waitFor("refreshed", () -> songs(list) == 20);
        assertEquals("今夜无人入睡", text(row(list, 0), R.id.tv_songname));
    }

    @Test
    public void pricedSongBuyDialogBuysChargesOrPreviews() {
        server.user(USER).coin = 5;
        server.user(USER).boughtSongs.clear();
        CategoryListActivity list = openCategory(startLoggedIn(USER, PASSWORD));

        // enough coins (5 for song 1) as the app knows them, but the server has fewer now: its refusal shows
        server.user(USER).coin = 4;
        clickRow(list, 0);
        answerBuyDialog("购买", DialogInterface.BUTTON_POSITIVE);
        waitFor("refusal", () -> "金币不足".equals(latestToast()));
        // No details screen was started after the refusal.
        assertNull(shadowOf(list).peekNextStartedActivity());

        // enough coins: "购买" takes them and opens the full score
        server.user(USER).coin = 5;
        clickRow(list, 0);
        answerBuyDialog("购买", DialogInterface.BUTTON_POSITIVE);
        waitFor("bought", () -> server.user(USER).boughtSongs.contains(1));
        assertEquals(0, server.user(USER).coin);
        waitFor("details", () -> shadowOf(list).peekNextStartedActivity() != null);
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals(SongDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("1", details.getStringExtra("sId"));
        // The default passed here is true, so false shows that the app set the extra to open the
        // full score.
        assertFalse(details.getBooleanExtra("isOnlySeeSingle", true));

        // bought already: the full score without a dialog
        clickRow(list, 0);
        waitFor("details again", () -> shadowOf(list).peekNextStartedActivity() != null);
        assertNull(buyDialog());
        assertFalse(shadowOf(list).getNextStartedActivity().getBooleanExtra("isOnlySeeSingle", true));

        // too few coins (0 left for song 2's 10): "充值" opens ChargeActivity
        clickRow(list, 1);
        waitFor("buy dialog", () -> buyDialog() != null);
        // The balance is 0 after buying song 1, below song 2's price of 10, so the positive button
        // becomes the charge button.
        assertTrue(shadowOf(buyDialog()).getMessage().toString().startsWith("价格10个乐谱币，乐谱币余额0个"));
        answerBuyDialog("充值", DialogInterface.BUTTON_POSITIVE);
        assertTrue(startNext(list) instanceof ChargeActivity);

        // "取消": the preview, first page only, nothing else allowed
        clickRow(list, 1);
        answerBuyDialog("充值", DialogInterface.BUTTON_NEGATIVE);
        SongDetailsActivity preview = (SongDetailsActivity) startNext(list);
        // The preview shows only 1 page, where the full score of the bought song would show more.
        pdfShown(1);
        preview.findViewById(R.id.ll_listen).performClick();
        assertEquals("请购买乐谱后进行后续操作", latestToast());
        assertFalse(server.user(USER).boughtSongs.contains(2));
    }

    @Test
    public void searchOpensListWithMatchingSongsAndKeepsHistory() {
        MainActivity main = startApp();
        openLibTab(main).getView().findViewById(R.id.iv_search).performClick();
        SearchActivity search = (SearchActivity) startNext(main);
        EditText et = search.findViewById(R.id.et_search);
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("请输入搜索关键字", latestToast());

        et.setText("普契尼");
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(search.isFinishing());
        CategoryListActivity list = (CategoryListActivity) startNext(search);
        assertEquals("普契尼", ((EditText) list.findViewById(R.id.et_search)).getText().toString());
        waitFor("results", () -> songs(list) > 0);
        for (int i = 0; i < songs(list); i++) {
            View r = row(list, i);
            assertTrue(text(r, R.id.tv_songauthor).contains("普契尼") || text(r, R.id.tv_songname).contains("普契尼"));
        }
        assertTrue(songs(list) < 20);
        assertEquals("[\"普契尼\"]", ACache.get(search).getAsJSONArray("searchKey").toString());
    }

    @Test
    public void searchHistoryNewestFirstTenAtMostAndRowsDelete() throws Exception {
        JSONArray ten = new JSONArray();
        for (int i = 10; i >= 1; i--) {
            ten.put("k" + i);
        }
        MainActivity main = startApp();
        // Stored before opening the search screen, so the screen loads these keys as its history.
        ACache.get(main).put("searchKey", ten);
        openLibTab(main).getView().findViewById(R.id.iv_search).performClick();
        SearchActivity search = (SearchActivity) startNext(main);
        ListView lv = search.findViewById(R.id.lv_search_list);
        assertEquals(10, lv.getAdapter().getCount());
        assertEquals("k10", lv.getAdapter().getItem(0));

        // a new keyword goes first, the oldest drops out
        EditText et = search.findViewById(R.id.et_search);
        et.setText("new");
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        JSONArray saved = ACache.get(main).getAsJSONArray("searchKey");
        assertEquals(10, saved.length());
        assertEquals("new", saved.get(0));
        assertEquals("k2", saved.get(9));

        // from the list's search box: delete a row, then leave; the rest is kept
        CategoryListActivity list = (CategoryListActivity) startNext(search);
        list.findViewById(R.id.et_search).performClick();
        search = (SearchActivity) startNext(list);
        lv = search.findViewById(R.id.lv_search_list);
        // Index 1 is k10, because the new keyword now sits at index 0.
        View r = lv.getAdapter().getView(1, null, lv);
        r.findViewById(R.id.rl_delete).performClick();
        assertEquals(9, lv.getAdapter().getCount());
        assertEquals("k9", lv.getAdapter().getItem(1));
        // Leaving through ll_back saves the list with the row removed.
        search.findViewById(R.id.ll_back).performClick();
        saved = ACache.get(main).getAsJSONArray("searchKey");
        assertEquals(9, saved.length());
        assertEquals("new", saved.get(0));
        assertEquals("k9", saved.get(1));
    }

    @Test
    public void songDetailsShowsScoreListensAndDownloads() throws Exception {
        sendAsWritten();
        // Every media source reports a 1000 ms duration with no preparation delay, so the player
        // can prepare without a real audio file.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        CategoryListActivity list = openCategory(startLoggedIn(USER, PASSWORD));
        clickRow(list, 2); // song 3: free, with audio
        // Peeking keeps the intent for startNext, and the same intent is passed to receiveResult
        // below.
        Intent request = shadowOf(list).peekNextStartedActivity();
        SongDetailsActivity details = (SongDetailsActivity) startNext(list);
        assertEquals("饮酒歌", text(details.getWindow().getDecorView(), R.id.tv_title));
        // Song 3's score has 2 pages.
        pdfShown(2);

        details.findViewById(R.id.ll_listen).performClick();
        Intent listen = shadowOf(details).getNextStartedActivity();
        assertEquals(server.baseUrl() + "files/song-3.wav", listen.getStringExtra("musicUrl"));
        PlayAndViewCommonActivity player = (PlayAndViewCommonActivity) start(PlayAndViewCommonActivity.class, listen);
        assertEquals(View.VISIBLE, player.findViewById(R.id.llyt_bottom_control).getVisibility());

        details.findViewById(R.id.ll_download).performClick();
        File pdf = new File(AppContext.getInstance().getTempSongLibPdfPath(), "song-3.pdf");
        // The wait ends when every progress dialog is gone, which covers both the file download
        // and the download-count request.
        waitFor("download and count", () -> details.getSupportFragmentManager().getFragments().isEmpty());
        assertTrue(latestToast().startsWith("曲谱已存储在"));
        assertTrue(pdf.length() > 0);
        assertEquals("饮酒歌", SavedDataStore.getInstance().getStringData(pdf.getAbsolutePath().replace(".pdf", "")));
        details.findViewById(R.id.ll_download).performClick();
        assertEquals("该文件已下载，请勿重复下载", latestToast());

        // back: the new download count comes back to the list row
        details.onBackPressed();
        // Robolectric does not deliver activity results by itself, so the details screen's result
        // code and intent are passed back to the list by hand.
        shadowOf(list).receiveResult(request, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        assertEquals("22次", text(row(list, 2), R.id.tv_songdtimes));
    }

    @Test
    public void songDetailsRestoredWithoutUserAsksForLoginAndABrokenScoreLetsTheScreenGo() {
        Intent intent = new Intent().putExtra("name", "饮酒歌").putExtra("sId", "3")
                .putExtra("url", server.baseUrl() + "files/song-3.pdf");
        SongDetailsActivity guest = start(SongDetailsActivity.class, intent);
        pdfShown(2);
        guest.findViewById(R.id.ll_download).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());

        // putExtra on the same intent replaces url and keeps name and sId.
        SongDetailsActivity broken = start(SongDetailsActivity.class, intent.putExtra("url", server.baseUrl() + "files/song-3.wav"));
        assertTrue(broken.getSupportFragmentManager().findFragmentByTag("load") != null);
        waitFor("loading dialog gone", () -> broken.getSupportFragmentManager().findFragmentByTag("load") == null);
    }
}
