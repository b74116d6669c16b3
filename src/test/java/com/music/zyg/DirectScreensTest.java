/*
 * Exercises the app's member, charge, favourite, song-library, training and title-bar screens
 * against the class's StubServer, logging in through MainActivity's auto-login first wherever a
 * screen needs a user. Each test shapes the test user's record on the server directly (coins, VIP
 * dates, bought songs, favourites, consume records) or through form POSTs. It then reads the
 * results off views, the intents a screen started, toasts and alert dialogs. OkHttp answers on its
 * own threads, so each check that follows a request goes through waitFor, which idles the main
 * looper until the condition holds. Fragments are hosted by host(), and list rows are reached
 * through the ListView's own adapter, with header and footer views counted out.
 */
package com.music.zyg;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.music.zyg.dialog.ProgressDialogFragment;
import com.music.zyg.model.UserInfoModel;
import com.music.zyg.ui.MainActivity;
import com.music.zyg.ui.fragment.ProfilesFragment;
import com.music.zyg.ui.fragment.SongLibsFragment;
import com.music.zyg.ui.fragment.TrainFragment;
import com.music.zyg.ui.profile.ChargeActivity;
import com.music.zyg.ui.profile.ChargeHistoryActivity;
import com.music.zyg.ui.profile.JoinVipActivity;
import com.music.zyg.ui.profile.LoginActivity;
import com.music.zyg.ui.profile.MyDownLoadActivity;
import com.music.zyg.ui.profile.MyFavoriteActivity;
import com.music.zyg.ui.profile.ProfileEditActivity;
import com.music.zyg.ui.profile.SingleImageShowActivity;
import com.music.zyg.ui.profile.VipCenterActivity;
import com.music.zyg.ui.songlib.CoinPayActivity;
import com.music.zyg.ui.songlib.SearchActivity;
import com.music.zyg.ui.songlib.SongDetailsActivity;
import com.music.zyg.ui.songlib.VipPayActivity;
import com.music.zyg.ui.training.FaShengActivity;
import com.music.zyg.ui.training.ZiXunActivity;
import com.music.zyg.ui.training.ZiXunDetailsActivity;
import com.music.zyg.widget.TitleBarNewView;
import com.music.zyg.widget.TitleBarView;
import com.music.zyg.widget.VipPriceView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/** Screens and views nothing in the app starts: started by intent, hosted in a plain activity, or inflated. */
public class DirectScreensTest extends AppTestBase {

    /**
     * The StubServer lives for the whole class, so the test user's coins, VIP dates, photo,
     * purchases, favourites and consume records are reset before each test. Without this, one
     * test's purchase or trial would change what the next one sees.
     */
    @Before
    public void resetUser() {
        StubServer.User u = server.user(USER);
        u.coin = 0;
        u.vipStart = u.vipEnd = null;
        u.photo = "";
        u.boughtSongs.clear();
        u.favorites.clear();
        u.consumes.clear();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void vipCenterOffersTrialThenJoinChargeAndHistory() {
        login();
        server.user(USER).coin = 35; // known only through user/getVipInfo
        VipCenterActivity vip = start(VipCenterActivity.class, new Intent());
        // Waiting until the progress dialogs close lets the screen's start-up loading finish
        // before its labels are read.
        settle(vip);
        assertEquals("35个", text(vip, R.id.tv_coin_count));
        // With vipStart and vipEnd cleared in resetUser, the status offers the free trial and the
        // overdue line says no membership was bought.
        assertEquals("免费体验", text(vip, R.id.tv_vip_status));
        assertEquals("您尚未购买会员", text(vip, R.id.tv_vip_overdue));
        assertEquals("测试用户", text(vip, R.id.tv_vip_name));

        // The first tap on the pay row takes the trial: the status turns to renewal, the overdue
        // line shows the server's new vipEnd date followed by 过期, and no screen is started.
        vip.findViewById(R.id.rl_vip_pay).performClick();
        waitFor("trial", () -> text(vip, R.id.tv_vip_status).equals("会员续费"));
        assertEquals(server.user(USER).vipEnd.toLocalDate() + "过期", text(vip, R.id.tv_vip_overdue));
        assertNull(shadowOf(vip).getNextStartedActivity());

        // Now that the user is a member, the same row opens JoinVipActivity instead, and the
        // charge and history rows each open their own screen.
        vip.findViewById(R.id.rl_vip_pay).performClick();
        assertEquals(JoinVipActivity.class, startNext(vip).getClass());
        vip.findViewById(R.id.ll_tocharge).performClick();
        assertEquals(ChargeActivity.class, startNext(vip).getClass());
        vip.findViewById(R.id.ll_charge_history).performClick();
        assertEquals(ChargeHistoryActivity.class, startNext(vip).getClass());
    }

    @Test
    public void chargeHistoryPagesRefreshesAndShowsASongPurchase() throws Exception {
        // Twenty coins cover the song bought through addConsume below; its row later shows -5, so
        // that purchase costs five.
        server.user(USER).coin = 20;
        login();
        // The purchase is recorded before the 24 added records, so it is consumes index 0 and the
        // total is 25.
        post("user/addConsume", "sId=1");
        for (int i = 0; i < 24; i++) {
            server.user(USER).consumes.add(consume(60, 6f));
        }
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // a finger's screen: no row selected
        ChargeHistoryActivity history = start(ChargeHistoryActivity.class, new Intent());
        ListView lv = history.findViewById(R.id.lv_list);
        // Pages hold 20 rows, so only 20 of the 25 records show at first.
        waitFor("first page", () -> rows(lv) == 20);
        assertEquals("消费记录", text(history, R.id.tv_title));
        View first = row(lv, 0);
        assertEquals("消费", text(first, R.id.tv_title));
        assertEquals("-5乐谱币", text(first, R.id.tv_coin));
        // The row shows the server's consumeTime string unchanged.
        assertEquals(server.user(USER).consumes.get(0).consumeTime, text(first, R.id.tv_time));

        // Load more fetches the second page, the remaining 5 records, for 25 rows.
        loadMore(lv);
        waitFor("second page", () -> rows(lv) == 25);
        // Refresh reloads from page one and replaces the rows rather than adding to them, so the
        // count drops back to 20 with the purchase on top again.
        pullToRefresh(lv);
        waitFor("refresh", () -> rows(lv) == 20);
        assertEquals("-5乐谱币", text(row(lv, 0), R.id.tv_coin));
    }

    @Test
    public void favouritesOpenASongAndLongPressRemovesIt() throws Exception {
        // With the server setting cleared, the app uses the addresses it writes itself, and each
        // request is rewritten to the StubServer. After the test, drainAnswers fails it if any
        // request named plain http for a host other than the server's.
        sendAsWritten();
        login();
        // Favourites are added as song 3 and then song 1, and the list keeps that order, so row 0
        // is song 3.
        post("user/addFavorite", "sId=3");
        post("user/addFavorite", "sId=1");
        MyFavoriteActivity fav = start(MyFavoriteActivity.class, new Intent());
        ListView lv = fav.findViewById(R.id.lv_favorate_list);
        waitFor("favourites", () -> rows(lv) == 2);
        View first = row(lv, 0);
        assertEquals("饮酒歌", text(first, R.id.tv_songname));
        assertEquals("威尔第", text(first, R.id.tv_songauthor));
        assertEquals("21次", text(first, R.id.tv_songdtimes));

        // Tapping a row opens SongDetailsActivity with the song id in the sId extra; its listen
        // button hands on a file URL built on the server's base URL.
        clickRow(lv, 0);
        Activity details = startNext(fav);
        assertTrue(details instanceof SongDetailsActivity);
        assertEquals("3", details.getIntent().getStringExtra("sId"));
        assertEquals("饮酒歌", text(details, R.id.tv_title));
        details.findViewById(R.id.ll_listen).performClick();
        Intent listen = shadowOf(details).getNextStartedActivity();
        assertEquals(server.baseUrl() + "files/song-3.wav", listen.getStringExtra("musicUrl"));

        // The long-press position carries the header offset, as clickRow's does. The first item of
        // the dialog that follows removes song 1, leaving only song 3 on the server and in the
        // list.
        lv.getOnItemLongClickListener().onItemLongClick(lv, row(lv, 1), 1 + lv.getHeaderViewsCount(), 1);
        shadowOf(alert()).clickOnItem(0);
        waitFor("removed", () -> rows(lv) == 1);
        assertEquals("饮酒歌", text(row(lv, 0), R.id.tv_songname));
        assertEquals(Arrays.asList(3), new ArrayList<>(server.user(USER).favorites));

        // With no active network, load more shows the no-network toast, and the footer's first
        // child still reads 加载更多.
        shadowOf(fav.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        loadMore(lv);
        assertEquals("无法连接到网络，请检查", latestToast());
        assertEquals("加载更多", ((TextView) ((ViewGroup) lv.getAdapter().getView(lv.getCount() - 1, null, lv)).getChildAt(0)).getText());
    }

    @Test
    public void coinPricePickerSelectsAndPayIsClosed() throws Exception {
        sendAsWritten();
        login();
        server.user(USER).coin = 42; // known only through user/getVipInfo
        CoinPayActivity pay = start(CoinPayActivity.class, new Intent());
        // The prices and the balance each come from a request, so both are awaited. 6元 is the
        // first cell's price, which shows because that cell is selected at start.
        waitFor("prices", () -> text(pay, R.id.tv_pay_price).equals("6元"));
        waitFor("balance", () -> text(pay, R.id.tv_coin_balance).equals("42"));
        int[] cells = {R.id.charge1, R.id.charge2, R.id.charge3, R.id.charge4};
        String[] prices = {"6", "30", "68", "128"};
        for (int i = 0; i < 4; i++) {
            assertEquals(prices[i], text(pay.findViewById(cells[i]), R.id.tv_coin_prices));
        }
        // Cell 3 holds the 68 price and offers 680 coins.
        assertEquals("680乐谱币", text(pay.findViewById(R.id.charge3), R.id.tv_coin_profit));
        // Cell 1 starts in the selected purple.
        assertEquals(Color.rgb(0xbd, 0xac, 0xfb), profitColor(pay, R.id.charge1));

        // Tapping cell 3 moves the pay price and the purple to it, and cell 1 returns to grey
        // 50,50,50.
        pay.findViewById(R.id.charge3).performClick();
        assertEquals("68元", text(pay, R.id.tv_pay_price));
        assertEquals(Color.rgb(0xbd, 0xac, 0xfb), profitColor(pay, R.id.charge3));
        assertEquals(Color.rgb(50, 50, 50), profitColor(pay, R.id.charge1));
        // The pay row only shows a toast saying charging is not open yet.
        pay.findViewById(R.id.rl_pay).performClick();
        assertEquals("充值功能暂未开放", latestToast());
    }

    @Test
    public void vipPricePickerSelectsAndPayIsClosed() {
        login();
        VipPayActivity pay = start(VipPayActivity.class, new Intent());
        VipPriceView cells = pay.findViewById(R.id.vp_view);
        // The three price cells arrive with the answer. The first cell is selected, so its 30
        // price shows.
        waitFor("prices", () -> cells.getChildCount() == 3);
        assertEquals("30元", text(pay, R.id.tv_pay_price));
        assertEquals("90天", text(cells.getChildAt(1), R.id.tv_days));
        assertEquals("80元", text(cells.getChildAt(1), R.id.tv_price));
        assertEquals("赠送100个乐谱币", text(cells.getChildAt(1), R.id.tv_price_profit));
        // Cell 0 has no gift, so its gift line is GONE.
        assertEquals(View.GONE, cells.getChildAt(0).findViewById(R.id.tv_price_profit).getVisibility());
        shadowOf(getMainLooper()).idle();
        TextView alone = cells.getChildAt(0).findViewById(R.id.tv_price); // no gift beside it
        // After the looper is idled, cell 0's price, with no gift beside it, is right-aligned so
        // that its right edge lines up with cell 1's price.
        assertEquals(((View) cells.getChildAt(1).findViewById(R.id.tv_price)).getRight(), alone.getRight());
        assertEquals(Gravity.RIGHT, alone.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(0, cells.getSelectedIndex());

        // Tapping cell 2 selects it, moves getSelectedIndex from 0 to 2 and shows its 298 price.
        cells.getChildAt(2).performClick();
        assertEquals("298元", text(pay, R.id.tv_pay_price));
        assertEquals(2, cells.getSelectedIndex());
        pay.findViewById(R.id.rl_pay).performClick();
        assertEquals("充值功能暂未开放", latestToast());
    }

    @Test
    public void profilesPageShowsUserOpensItsScreensAndLogsOut() throws Exception {
        // The avatar URL points at a PNG the server serves, so the profile image can load as a
        // bitmap.
        server.user(USER).photo = server.baseUrl() + "files/news-1-banner.png";
        login();
        ProfilesFragment page = new ProfilesFragment();
        FragmentActivity host = host(page);
        page.updateUI(); // as the main screen does once the user is logged in
        View v = page.getView();
        assertEquals("测试用户", text(v, R.id.tv_nickname));
        // The phone line is the USER number after a label.
        assertEquals("手机号: 13800000000", text(v, R.id.tv_username));
        waitFor("avatar", () -> ((ImageView) v.findViewById(R.id.iv_profile_img)).getDrawable() instanceof BitmapDrawable);

        // Each clickable area is paired with the screen it should open. Only the avatar passes the
        // photo URL as the uri extra; the other links carry no uri.
        Object[][] links = {{R.id.ll_myfavirate, MyFavoriteActivity.class}, {R.id.ll_mydownload, MyDownLoadActivity.class},
                {R.id.ll_vip_center, VipCenterActivity.class}, {R.id.ll_profile_item, ProfileEditActivity.class},
                {R.id.iv_profile_img, SingleImageShowActivity.class}};
        for (Object[] link : links) {
            v.findViewById((Integer) link[0]).performClick();
            assertEquals(link[1] == SingleImageShowActivity.class ? server.user(USER).photo : null,
                    next(host, (Class<?>) link[1]).getStringExtra("uri"));
        }

        // The token is read before logout, because afterwards it is checked against the server.
        String token = AppContext.getInstance().getUserInfo().getToken();
        v.findViewById(R.id.rl_logout).performClick();
        // The login screen appears asynchronously, so the test polls peekNextStartedActivity,
        // which leaves the intent in place for next() to take.
        waitFor("login screen", () -> shadowOf(host).peekNextStartedActivity() != null);
        // The login screen opens as a single page, and getVipInfo then refuses the old token with
        // status 205.
        assertTrue(next(host, LoginActivity.class).getBooleanExtra("ISSINGLEPAGE", false));
        assertTrue(post("user/getVipInfo", "uId=1&token=" + token).contains("\"status\":205"));
    }

    @Test
    public void songLibsPageListsACategoryInlineBuysASongAndSearches() {
        // Five coins are exactly the price of row 0, so the purchase leaves zero.
        server.user(USER).coin = 5;
        login();
        SongLibsFragment page = new SongLibsFragment();
        FragmentActivity host = host(page);
        View v = page.getView();
        ListView lv = v.findViewById(R.id.lv_song_list);
        // Tapping the opera category lists its songs inline in the same fragment, with the
        // category title and the in-list search bar shown.
        v.findViewById(R.id.rl_geju).performClick();
        waitFor("category songs", () -> rows(lv) == 20);
        assertEquals("歌剧选曲", text(v, R.id.tv_song_type_title));
        assertEquals(View.VISIBLE, v.findViewById(R.id.ll_search_child).getVisibility());
        assertEquals("今夜无人入睡", text(row(lv, 0), R.id.tv_songname));
        assertEquals("5", text(row(lv, 0), R.id.tv_coin_count));
        loadMore(lv);
        // The category holds 26 songs: 20 on the first page and 6 on the second.
        waitFor("more songs", () -> rows(lv) == 26);

        clickRow(lv, 2); // free
        assertEquals("3", next(host, SongDetailsActivity.class).getStringExtra("sId"));

        clickRow(lv, 0); // 5 coins, enough
        // For a song the user has enough coins for, the dialog offers to buy. Its positive button
        // charges the 5 coins, leaving 0 and one consume record, then opens details with
        // isOnlySeeSingle false.
        AlertDialog buy = alert();
        assertEquals("购买", buy.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        buy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("details after purchase", () -> shadowOf(host).peekNextStartedActivity() != null);
        Intent bought = next(host, SongDetailsActivity.class);
        assertEquals("1", bought.getStringExtra("sId"));
        assertFalse(bought.getBooleanExtra("isOnlySeeSingle", true));
        assertEquals(0, server.user(USER).coin);
        assertEquals(1, server.user(USER).consumes.size());

        // The search container opens the search panel; its search button starts SearchActivity,
        // whose result carries the query in msg.
        v.findViewById(R.id.ll_search_container).performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.ll_search_main).getVisibility());
        v.findViewById(R.id.ll_search).performClick();
        Intent search = next(host, SearchActivity.class);
        // receiveResult hands the result back as if SearchActivity had finished with RESULT_OK.
        shadowOf(host).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("msg", "普契尼"));
        waitFor("found songs", () -> rows(lv) == 7);
        loadMore(lv);
        // Waiting for the loading dialog makes the row count be read after the empty next page has
        // been handled.
        settle(host);
        assertEquals(7, rows(lv)); // the next page of the same search is empty
    }

    @Test
    public void trainPageListsNewsInItsFontAndOpensTiles() {
        login();
        TrainFragment page = new TrainFragment();
        FragmentActivity host = host(page);
        View v = page.getView();
        ListView lv = v.findViewById(R.id.lv_zixun_list);
        // The news list holds 4 items.
        waitFor("news", () -> rows(lv) == 4);
        assertEquals("2026年音乐类专业统考报名通知", text(row(lv, 0), R.id.tv_title));
        Typeface font = ((TextView) v.findViewById(R.id.tv_title_train)).getTypeface();
        // The title uses a custom font rather than the default, and the news heading uses the same
        // one.
        assertTrue(font != null && font != Typeface.DEFAULT);
        assertEquals(font, ((TextView) v.findViewById(R.id.tv_zixun)).getTypeface());

        clickRow(lv, 0);
        // A news row opens ZiXunDetailsActivity with that item's PDF URL on the server.
        assertEquals(server.baseUrl() + "files/news-1.pdf", next(host, ZiXunDetailsActivity.class).getStringExtra("uri"));
        v.findViewById(R.id.tv_more_zixun).performClick();
        next(host, ZiXunActivity.class);
        v.findViewById(R.id.rl_fasheng).performClick();
        next(host, FaShengActivity.class);
    }

    @Test
    public void titleBarsReportTheTappedCellAndHighlightOnlyIt() {
        // A bare activity supplies the context for the bars, which are built in code rather than
        // inflated.
        Activity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        int[] titles = {R.string.tab_training, R.string.tab_songlib, R.string.tab_profile};
        List<Integer> taps = new ArrayList<>();
        // The loop runs once with two titles and once with three; taps keeps growing across both
        // runs, so only its tail is checked.
        for (int n = 2; n <= 3; n++) {
            TitleBarView bar = new TitleBarView(a, null);
            bar.initTitleBarView(Arrays.copyOf(titles, n));
            // The listener records the index and also selects it, so the selection follows the
            // taps.
            bar.setOnTitleBarSelectedListener(i -> { taps.add(i); bar.setSelected(i); });
            ViewGroup cells = (ViewGroup) bar.getChildAt(0);
            assertEquals(n, cells.getChildCount());
            TextView last = (TextView) ((ViewGroup) cells.getChildAt(n - 1)).getChildAt(0);
            assertEquals(a.getString(titles[n - 1]), last.getText().toString());
            cells.getChildAt(0).performClick();
            cells.getChildAt(n - 1).performClick();
            // The last two taps are the first cell and the last: 0 then 1 for two cells, 0 then 2
            // for three.
            assertEquals(Arrays.asList(0, n - 1), taps.subList(taps.size() - 2, taps.size()));
            assertEquals(n - 1, bar.getSelectedIndex());
            // The selected cell gets a black background with white text; the first cell keeps
            // white.
            assertEquals(Color.BLACK, ((GradientDrawable) cells.getChildAt(n - 1).getBackground()).getColor().getDefaultColor());
            assertEquals(Color.WHITE, ((GradientDrawable) cells.getChildAt(0).getBackground()).getColor().getDefaultColor());
            assertEquals(Color.WHITE, last.getCurrentTextColor());

            TitleBarNewView newBar = new TitleBarNewView(a, null);
            newBar.initTitleBarView(Arrays.copyOf(titles, n));
            newBar.setOnTitleBarSelectedListener(i -> { taps.add(i); newBar.setSelected(i); });
            ViewGroup newCells = (ViewGroup) newBar.getChildAt(0);
            assertEquals(n, newCells.getChildCount());
            // TitleBarNewView cells find their parts by tag, not by id.
            assertEquals(a.getString(titles[0]), ((TextView) newCells.getChildAt(0).findViewWithTag("tv_title")).getText().toString());
            newCells.getChildAt(0).performClick();
            newCells.getChildAt(1).performClick();
            // The second cell reports index 1 and gets colour 163,166,186 behind it, while cell
            // 0's background turns transparent white.
            assertEquals(1, (int) taps.get(taps.size() - 1));
            assertEquals(Color.rgb(163, 166, 186), ((ColorDrawable) newCells.getChildAt(1).findViewWithTag("view_bg").getBackground()).getColor());
            assertEquals(Color.argb(0, 255, 255, 255), ((ColorDrawable) newCells.getChildAt(0).findViewWithTag("view_bg").getBackground()).getColor());
        }
    }

    // ---------------------------------------------------------------- rules and branches

    @Test
    public void vipCenterStatusForExpiredMemberAndTrialTakenMeanwhile() {
        login();
        // The trial is still on offer when the screen loads. The server record is then changed, so
        // the tap's request finds a trial already taken.
        VipCenterActivity vip = start(VipCenterActivity.class, new Intent());
        settle(vip);
        assertEquals("免费体验", text(vip, R.id.tv_vip_status));
        server.user(USER).vipStart = LocalDateTime.of(2024, 1, 1, 10, 0);
        server.user(USER).vipEnd = LocalDateTime.of(2024, 1, 31, 10, 0); // trial taken elsewhere meanwhile
        vip.findViewById(R.id.rl_vip_pay).performClick();
        // The server refuses with the already-tried toast, and the status label stays as it was.
        waitFor("refused", () -> "已试用过".equals(latestToast()));
        assertEquals("免费体验", text(vip, R.id.tv_vip_status));

        // A fresh screen reads the past VIP dates: the overdue line shows vipEnd's date, the
        // status offers to buy membership, and tapping it opens JoinVipActivity.
        VipCenterActivity expired = start(VipCenterActivity.class, new Intent());
        settle(expired);
        assertEquals("2024-01-31过期", text(expired, R.id.tv_vip_overdue));
        assertEquals("购买会员", text(expired, R.id.tv_vip_status));
        expired.findViewById(R.id.rl_vip_pay).performClick();
        assertEquals(JoinVipActivity.class, startNext(expired).getClass());
    }

    @Test
    public void consumeRowsShowRechargeMoneyAndCoinsByTheirRules() {
        // The four recharge records cover coins with money, coins only, money only, and a small
        // sum with no coins.
        List<StubServer.Consume> c = server.user(USER).consumes;
        c.add(consume(60, 6f));
        c.add(consume(100, 0f));
        c.add(consume(0, 30f));
        c.add(consume(0, 0.05f));
        login();
        ChargeHistoryActivity history = start(ChargeHistoryActivity.class, new Intent());
        ListView lv = history.findViewById(R.id.lv_list);
        waitFor("rows", () -> rows(lv) == 4);
        TextView both = row(lv, 0).findViewById(R.id.tv_coin);
        assertEquals("充值", text(row(lv, 0), R.id.tv_title));
        // Money prints with one decimal, then + and the coins. The two colour spans split the
        // text, and the first ends after the four characters of 6.0元.
        assertEquals("6.0元+60个乐谱币", both.getText().toString());
        ForegroundColorSpan[] spans = ((Spanned) both.getText()).getSpans(0, 11, ForegroundColorSpan.class);
        assertEquals(2, spans.length);
        assertEquals(4, ((Spanned) both.getText()).getSpanEnd(spans[0]));
        // Coins without money drop the money part but keep the +.
        assertEquals("+100个乐谱币", text(row(lv, 1), R.id.tv_coin));
        assertEquals("30.0元", text(row(lv, 2), R.id.tv_coin));
        // A price of 0.05 with no coins leaves the label empty.
        assertEquals("", text(row(lv, 3), R.id.tv_coin));
    }

    @Test
    public void songLibsRowsNeedLoginThenOfferChargeOrPreviewWhenCoinsAreShort() {
        // As a guest, tapping a song opens LoginActivity instead of details or a dialog.
        SongLibsFragment guestPage = new SongLibsFragment();
        FragmentActivity guestHost = host(guestPage);
        ListView guestList = guestPage.getView().findViewById(R.id.lv_song_list);
        guestPage.getView().findViewById(R.id.rl_yishu).performClick();
        // The art-song category holds 5 songs.
        waitFor("category 5", () -> rows(guestList) == 5);
        assertEquals("艺术歌曲", text(guestPage.getView(), R.id.tv_song_type_title));
        clickRow(guestList, 0);
        next(guestHost, LoginActivity.class);

        // Song 5 is marked bought before login, so tapping its row skips the dialog.
        server.user(USER).boughtSongs.add(5);
        login();
        SongLibsFragment page = new SongLibsFragment();
        FragmentActivity host = host(page);
        ListView lv = page.getView().findViewById(R.id.lv_song_list);
        page.getView().findViewById(R.id.rl_geju).performClick();
        waitFor("category 1", () -> rows(lv) == 20);

        clickRow(lv, 4); // id 5, bought before: no dialog
        waitFor("bought song", () -> shadowOf(host).peekNextStartedActivity() != null);
        assertEquals("5", next(host, SongDetailsActivity.class).getStringExtra("sId"));

        clickRow(lv, 1); // id 2, 10 coins, none left
        AlertDialog charge = alert();
        // When the coins fall short of the price, the positive button reads 充值 and opens
        // ChargeActivity.
        assertEquals("充值", charge.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        charge.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the looper before next() lets the start that follows the dialog click take place.
        shadowOf(getMainLooper()).idle();
        next(host, ChargeActivity.class);

        clickRow(lv, 1);
        // The negative button opens the song as a preview with isOnlySeeSingle true, and no
        // consume record is added.
        alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent preview = next(host, SongDetailsActivity.class);
        assertEquals("2", preview.getStringExtra("sId"));
        assertTrue(preview.getBooleanExtra("isOnlySeeSingle", false));
        assertEquals(0, server.user(USER).consumes.size());
    }

    @Test
    public void trainTilesNeedLoginAndListeningTileOpensNothing() {
        TrainFragment page = new TrainFragment();
        FragmentActivity host = host(page);
        // A guest's tap on this tile opens LoginActivity.
        page.getView().findViewById(R.id.rl_shichang).performClick();
        next(host, LoginActivity.class);

        login();
        page.getView().findViewById(R.id.rl_tingyin).performClick();
        // Once logged in, the listening tile starts no activity.
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    // ---------------------------------------------------------------- helpers

    /** Logs the user in through the app's start and drops what that start asked for (permissions). */
    private static void login() {
        // getNextStartedActivity removes one intent per call, so looping until null empties the
        // queue. Otherwise a later next() or startNext() would take an intent from the app's start
        // instead of from the screen under test.
        MainActivity main = startLoggedIn(USER, PASSWORD);
        while (shadowOf(main).getNextStartedActivity() != null) {
            // drained
        }
    }

    /** Waits until the screen's progress dialogs are gone, as a user would before tapping on. */
    private static void settle(FragmentActivity a) {
        // Only fragments held by the support FragmentManager are scanned for a
        // ProgressDialogFragment.
        waitFor("progress dialogs gone", () -> a.getSupportFragmentManager().getFragments().stream()
                .noneMatch(f -> f instanceof ProgressDialogFragment));
    }

    /** The alert dialog on show (not a progress dialog). */
    private static AlertDialog alert() {
        // ProgressDialog extends AlertDialog, so it is excluded by name. isShowing keeps an
        // earlier, dismissed dialog from matching.
        waitFor("alert dialog", () -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static FragmentActivity host(Fragment fragment) {
        // The bare FragmentActivity puts the fragment in android.R.id.content. commitNow attaches
        // it synchronously so getView() is ready, and idling runs whatever the main looper has
        // queued by then.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(getMainLooper()).idle();
        return host;
    }

    /** The next intent the activity (or its fragment) started, checked to name that screen. */
    private static Intent next(Activity a, Class<?> screen) {
        // Each call takes the intent off the queue, so started screens are checked one at a time
        // and in order.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int profitColor(Activity a, int cell) {
        return ((TextView) a.findViewById(cell).findViewById(R.id.tv_coin_profit)).getCurrentTextColor();
    }

    /** Data rows of a list (headers and footers of the pull list left out). */
    private static int rows(ListView lv) {
        // getCount includes the header and footer views the pull list adds, so both are
        // subtracted: one header, one footer and 20 songs give 22 - 2 = 20.
        return lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
    }

    private static View row(ListView lv, int i) {
        // The ListView's adapter puts the headers first, so data row i sits at i plus the header
        // count. getView builds a fresh row view rather than returning the one on screen.
        return lv.getAdapter().getView(i + lv.getHeaderViewsCount(), null, lv);
    }

    private static void clickRow(ListView lv, int i) {
        // The position carries the header offset, while the id is the bare index i.
        lv.performItemClick(row(lv, i), i + lv.getHeaderViewsCount(), i);
    }

    /** Taps the pull list's "加载更多" footer. */
    private static void loadMore(ListView lv) {
        // The footer is the adapter's last item, and the click goes to its first child, the label.
        ListAdapter adapter = lv.getAdapter();
        ((ViewGroup) adapter.getView(adapter.getCount() - 1, null, lv)).getChildAt(0).performClick();
    }

    /** Drags the list down from its top and lets go. */
    private static void pullToRefresh(ListView lv) {
        // One gesture stream: down near the top at y 5, a move 595 pixels down, then up at the
        // same place, each event 10 ms after the last.
        long t = SystemClock.uptimeMillis();
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 5, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, 600, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, 600, 0));
    }

    /** A recharge record, as payment would leave one. */
    private static StubServer.Consume consume(int coin, float price) {
        StubServer.Consume c = new StubServer.Consume();
        // Type 2 with a coin count and a price is the kind the history screen titles 充值. The time
        // is fixed so rows can be compared by their text.
        c.consumeType = 2;
        c.coin = coin;
        c.price = price;
        c.consumeTime = "2025-01-01 10:00:00";
        return c;
    }

    /** A form POST to the server as the logged-in user. */
    private static String post(String route, String form) throws IOException {
        UserInfoModel u = AppContext.getInstance().getUserInfo();
        // uId and token are appended only when the form lacks a token: sId=1 becomes
        // sId=1&uId=…&token=…, while a form carrying its own token is sent as it is.
        form += form.contains("token=") ? "" : "&uId=" + u.getuId() + "&token=" + u.getToken();
        // Routes sit under musicstore/mobile/ on the server's base URL, which already ends in a
        // slash.
        URLConnection c = new URL(server.baseUrl() + "musicstore/mobile/" + route).openConnection();
        // setDoOutput makes the connection send a POST once the body is written.
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(UTF_8));
        // Reading the input stream completes the request and returns the response body as text,
        // which callers search, for example for "status":205.
        return new String(c.getInputStream().readAllBytes(), UTF_8);
    }
}
