/*
 * Robolectric tests that drive the profile tab of MainActivity and the screens it opens against
 * the stub server from AppTestBase. Before each test, deviceAndUser resets the stub user to no
 * coins, no membership and an empty photo, so each test sets only the fields it checks. The path
 * through the helpers is profile() to log in and select the tab, open() to tap an entry and get
 * the started screen, and settled() or waitFor() to poll until the asynchronous requests have
 * answered. Download tests seed files by copying them from the stub server into the app's folders
 * and storing each title in SavedDataStore under the file path minus ".pdf".
 */
package com.music.zyg;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.music.zyg.db.SavedDataStore;
import com.music.zyg.ui.MainActivity;
import com.music.zyg.ui.fragment.ProfileFragment;
import com.music.zyg.ui.profile.ChargeActivity;
import com.music.zyg.ui.profile.ContactUsActivity;
import com.music.zyg.ui.profile.JoinVipActivity;
import com.music.zyg.ui.profile.MemberCenterActivity;
import com.music.zyg.ui.profile.MyDownLoadActivity;
import com.music.zyg.ui.profile.PdfViewActivity;
import com.music.zyg.ui.profile.WebViewActivity;
import com.music.zyg.ui.songlib.SelectPayActivity;
import com.music.zyg.ui.training.BlankPaperActivity;
import com.music.zyg.ui.training.BlankPaperShowActivity;
import com.music.zyg.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.LocalDateTime;

import stubserver.StubServer;

public class ProfileTabTest extends AppTestBase {
    /**
     * Set by profile(), and open() reads it to find the next started screen, so a test must call
     * profile() before open().
     */
    private MainActivity mMain;

    @Before
    public void deviceAndUser() {
        // With the storage permission granted, the downloads entry opens its screen instead of
        // showing the permission toast. myDownloadsLists... denies it again on purpose.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The stub user object is changed in place, so these resets undo what earlier tests set on
        // the same user.
        StubServer.User u = server.user(USER);
        u.coin = 0;
        u.vipStart = null;
        // With no end date the user has no membership, and joinVip... checks that this is still
        // null after an unpaid order.
        u.vipEnd = null;
        u.photo = "";
    }

    /** Logs in and shows the profile tab; returns its page. */
    private View profile() {
        mMain = startLoggedIn(USER, PASSWORD);
        ViewGroup tabs = mMain.findViewById(R.id.home_tabBarView);
        // Child 3 of the tab bar is the profile tab. Idling runs the fragment transaction, so
        // getFragments() then includes ProfileFragment.
        tabs.getChildAt(3).performClick();
        shadowOf(getMainLooper()).idle();
        for (Fragment f : mMain.getSupportFragmentManager().getFragments()) {
            if (f instanceof ProfileFragment) {
                return f.getView();
            }
        }
        // Fails the test when the tab switch added no ProfileFragment.
        throw new AssertionError("no profile tab");
    }

    /** Taps an entry of the profile page and returns the screen it started. */
    private Activity open(View page, int entryId) {
        page.findViewById(entryId).performClick();
        // startNext turns the intent that mMain started into a running activity, so the test can
        // read its views.
        return startNext(mMain);
    }

    /**
     * Waits for the member center's requests before the tap, so the tap acts on a screen whose
     * data has loaded, then returns the screen the tap started.
     */
    private Activity fromMemberCenter(int id) {
        Activity center = open(profile(), R.id.llyt_member_center);
        settled(center);
        click(center, id);
        return startNext(center);
    }

    /** Waits until the screen's progress dialogs are gone, i.e. its requests are answered. */
    private static void settled(Activity a) {
        // Progress dialogs are fragments here, so an empty fragment list means none is showing. A
        // screen that keeps any other fragment would never count as settled.
        waitFor("answers", () -> ((FragmentActivity) a).getSupportFragmentManager().getFragments().isEmpty());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int shown(Activity a, int id) {
        // Returns View.VISIBLE, INVISIBLE or GONE, which the tests compare with assertEquals.
        return a.findViewById(id).getVisibility();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling runs the work the click posted to the main looper before the test asserts.
        shadowOf(getMainLooper()).idle();
    }

    /** The intent the WeChat SDK's own channel delivers to the app with a pay result. */
    private static Intent payResult(int errCode) {
        Context app = RuntimeEnvironment.getApplication();
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        Bundle b = new Bundle();
        resp.toBundle(b);
        b.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.content = "weixin://sendresp?appid=" + app.getPackageName();
        args.bundle = b;
        // If the channel refused the message, no intent would be recorded and
        // getNextStartedActivity would return null.
        assertTrue(MMessageActV2.send(app, args));
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** A score PDF of the server put into a download folder, titled as the downloading screens do. */
    private static File downloaded(String dir, String serverFile, String title) throws Exception {
        File f = new File(dir, serverFile);
        try (InputStream in = new URL(server.baseUrl() + "files/" + serverFile).openStream()) {
            // Files.copy throws if the target already exists, so each file can be seeded only once
            // per test.
            Files.copy(in, f.toPath());
        }
        // The key is the absolute path without ".pdf", so ".../song-1.pdf" maps to ".../song-1".
        // blankPaperList... reads back the same key after a real download.
        SavedDataStore.getInstance().setStringData(f.getAbsolutePath().replace(".pdf", ""), title);
        return f;
    }

    private static void longPressAndDelete(ListView lv, int row) {
        // populateItems lays out the rows, so getChildAt(row) returns a view instead of null.
        shadowOf(lv).populateItems();
        assertTrue(lv.getChildAt(row).performLongClick());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Confirms that the first entry of the long-press menu is the delete entry before clicking
        // it.
        assertEquals("删除文件", d.getListView().getAdapter().getItem(0));
        shadowOf(d).clickOnItem(0);
        // Idling lets the deletion and the list refresh run before the caller checks the adapter.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void memberCenterShowsBalanceJoinButtonAndOpensJoinAndCharge() throws Exception {
        sendAsWritten();
        server.user(USER).coin = 25;
        server.user(USER).photo = "photo-25.png"; // not a web address, not on the device
        Activity center = open(profile(), R.id.llyt_member_center);
        assertTrue(center instanceof MemberCenterActivity);
        // The balance arrives from the server, so the test polls until it shows the 25 coins set
        // above.
        waitFor("balance", () -> text(center, R.id.tv_charge_money).equals("乐谱币余额：25"));
        assertEquals("测试用户", text(center, R.id.tv_nickname));
        assertEquals(View.VISIBLE, shown(center, R.id.tv_not_vip));
        assertEquals(View.VISIBLE, shown(center, R.id.iv_join_vip));
        assertEquals(View.GONE, shown(center, R.id.tv_vip));
        click(center, R.id.iv_join_vip);
        // getNextStartedActivity consumes the intent, so the next assertion sees only the intent
        // from the charge entry.
        assertEquals(JoinVipActivity.class.getName(), shadowOf(center).getNextStartedActivity().getComponent().getClassName());
        click(center, R.id.llyt_charge);
        assertEquals(ChargeActivity.class.getName(), shadowOf(center).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void memberCenterShowsMemberMarkUntilMembershipEnds() {
        // Opens the member center twice from the same page. The first time the membership ends
        // tomorrow and the second time it ended yesterday, so each opening has to fetch fresh
        // state rather than reuse the first answer.
        StubServer.User u = server.user(USER);
        u.vipStart = LocalDateTime.now().minusDays(30);
        u.vipEnd = LocalDateTime.now().plusDays(1);
        View page = profile();
        Activity member = open(page, R.id.llyt_member_center);
        waitFor("member mark", () -> shown(member, R.id.tv_vip) == View.VISIBLE);
        assertEquals(View.GONE, shown(member, R.id.tv_not_vip));
        assertEquals(View.GONE, shown(member, R.id.iv_join_vip));

        // Only the stub changes between the two openings. Calling profile() again would log in a
        // second time.
        u.vipEnd = LocalDateTime.now().minusDays(1);
        Activity ended = open(page, R.id.llyt_member_center);
        waitFor("join button", () -> shown(ended, R.id.iv_join_vip) == View.VISIBLE);
        assertEquals(View.VISIBLE, shown(ended, R.id.tv_not_vip));
        assertEquals(View.GONE, shown(ended, R.id.tv_vip));
    }

    @Test
    public void joinVipShowsPriceAndPaysAnUnpaidOrderThroughWeChat() {
        Activity join = fromMemberCenter(R.id.iv_join_vip);
        waitFor("price", () -> text(join, R.id.tv_charge_money).equals("30元"));
        assertEquals("月度会员", text(join, R.id.tv_vip_time));
        assertEquals("30元", text(join, R.id.tv_charge_money_real));
        // Counting the orders first places the new order at index before in the list.
        int before = server.orders().size();
        click(join, R.id.tv_join_vip);
        waitFor("order", () -> server.orders().size() == before + 1);
        StubServer.Order o = server.orders().get(before);
        assertEquals(7, o.priceId);
        assertEquals("30", o.price);
        assertEquals(1, o.payMethod);
        assertFalse(o.paid);
        // Waits for the remaining requests before checking the user, so no answer is still in
        // flight.
        settled(join);
        assertNull(server.user(USER).vipEnd);
    }

    @Test
    public void inviteCodeLowersThePriceOnlyWhileValid() {
        Activity join = fromMemberCenter(R.id.iv_join_vip);
        waitFor("price", () -> text(join, R.id.tv_charge_money).equals("30元"));
        TextView code = join.findViewById(R.id.tv_invite_code);
        code.setText("ZYG2026");
        // The price changes only after the app has checked the code, so the test polls instead of
        // asserting at once.
        waitFor("lower price", () -> text(join, R.id.tv_charge_money_real).equals("20元"));
        assertEquals("邀请码已生效", text(join, R.id.tv_invite_result));
        int before = server.orders().size();
        click(join, R.id.tv_join_vip);
        waitFor("order", () -> server.orders().size() == before + 1);
        assertEquals("ZYG2026", server.orders().get(before).couponCode);

        code.setText("NOSUCHCODE");
        waitFor("full price", () -> text(join, R.id.tv_charge_money_real).equals("30元"));
        assertEquals("邀请码未生效", text(join, R.id.tv_invite_result));
        click(join, R.id.tv_join_vip);
        waitFor("order", () -> server.orders().size() == before + 2);
        // This is the second order of this test, at index before + 1.
        assertEquals("", server.orders().get(before + 1).couponCode);
        settled(join);
    }

    @Test
    public void chargeShowsCoinPriceAndBalanceAndPaysByWeChatOnly() {
        server.user(USER).coin = 25;
        Activity charge = fromMemberCenter(R.id.llyt_charge);
        waitFor("price", () -> text(charge, R.id.tv_charge_money).equals("6元"));
        waitFor("balance", () -> text(charge, R.id.tv_left_money).equals("25"));
        assertEquals("充值60乐谱币", text(charge, R.id.tv_charge_coin));
        click(charge, R.id.tv_charge);
        Activity pay = startNext(charge);
        assertTrue(pay instanceof SelectPayActivity);
        int before = server.orders().size();
        click(pay, R.id.ll_zfb);
        click(pay, R.id.rl_pay);
        assertEquals("暂不支持支付宝支付", latestToast());
        // An unchanged order count shows that the ll_zfb route made no request to the server.
        assertEquals(before, server.orders().size());
        click(pay, R.id.ll_weixin);
        click(pay, R.id.rl_pay);
        waitFor("order", () -> server.orders().size() == before + 1);
        StubServer.Order o = server.orders().get(before);
        assertEquals(1, o.priceId);
        assertEquals("6", o.price);
        assertFalse(o.paid);
        waitFor("pay screen closes", pay::isFinishing);
        // The coin count is read after the pay screen closes, so any request it made has been
        // answered.
        assertEquals(25, server.user(USER).coin);
    }

    @Test
    public void payResultDialogRefreshesVipInfoAndCloses() {
        startLoggedIn(USER, PASSWORD);
        server.user(USER).coin = 60;
        // -2 is the code that gives the cancelled-payment message asserted below.
        WXPayEntryActivity result = start(WXPayEntryActivity.class, payResult(-2));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("支付结果", shadowOf(d).getTitle().toString());
        assertEquals("用户取消支付", shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("closes", result::isFinishing);
        assertEquals(60, AppContext.getInstance().getUserInfo().getVipInfo().getCoin());
    }

    @Test
    public void payResultCodesShowTheirMessageOrNothing() {
        startLoggedIn(USER, PASSWORD);
        ActivityController<WXPayEntryActivity> c =
                Robolectric.buildActivity(WXPayEntryActivity.class, payResult(-1)).setup();
        assertEquals("支付失败", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        c.newIntent(payResult(0));
        assertEquals("微信支付成功", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        c.newIntent(payResult(-3));
        // assertSame shows that no dialog appeared after the -3 result.
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(c.get().isFinishing());
    }

    @Test
    public void myDownloadsListsEachKindWithItsTitleAndOpensTheFile() throws Exception {
        View page = profile();
        AppContext app = AppContext.getInstance();
        // Denying the permission overrides the grant made in deviceAndUser.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page.findViewById(R.id.llyt_my_download).performClick();
        assertEquals(app.getString(R.string.storage_permission), latestToast());
        Intent next = shadowOf(mMain).peekNextStartedActivity(); // at most the launch's permission request
        // Any intent recorded here may only be the launch's permission request, which has no
        // component.
        assertTrue(next == null || next.getComponent() == null);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File song = downloaded(app.getTempSongLibPdfPath(), "song-1.pdf", "今夜无人入睡");
        downloaded(app.getTempTingyinPdfPath(), "listen-101-exam.pdf", "音组练习 1");
        Activity dl = open(page, R.id.llyt_my_download);
        assertTrue(dl instanceof MyDownLoadActivity);
        ListView songs = dl.findViewById(R.id.lv_song_list);
        ListView tingyin = dl.findViewById(R.id.lv_tingyin);
        shadowOf(songs).populateItems();
        shadowOf(tingyin).populateItems();
        assertEquals(1, songs.getChildCount());
        assertEquals("今夜无人入睡", ((TextView) songs.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        assertEquals("音组练习 1", ((TextView) tingyin.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        assertEquals(View.VISIBLE, shown(dl, R.id.tv_songlib_head));
        for (int head : new int[]{R.id.tv_blank_head, R.id.tv_jibenyueli_head, R.id.tv_other_head}) {
            assertEquals(View.GONE, shown(dl, head));
        }
        songs.performItemClick(songs.getChildAt(0), 0, 0);
        Activity pdf = startNext(dl);
        assertTrue(pdf instanceof PdfViewActivity);
        assertEquals(song.getAbsolutePath(), pdf.getIntent().getStringExtra("path"));
        assertEquals("今夜无人入睡", text(pdf, R.id.tv_title));
        // Checks that the screen did not report the file as missing.
        assertNotEquals("pdf文件不存在", latestToast());
    }

    @Test
    public void longPressDeletesTheDownloadAndHidesAnEmptyKind() throws Exception {
        View page = profile();
        File a = downloaded(AppContext.getInstance().getTempBlankPdfPath(), "blank-174-file.pdf", "空白五线谱");
        File b = downloaded(AppContext.getInstance().getTempBlankPdfPath(), "blank-175-file.pdf", "空白简谱");
        Activity dl = open(page, R.id.llyt_my_download);
        ListView blank = dl.findViewById(R.id.lv_blank);
        assertEquals(2, blank.getAdapter().getCount());
        String first = (String) blank.getAdapter().getItem(0);
        longPressAndDelete(blank, 0);
        // The file behind the deleted row is removed from disk, not only from the list.
        assertFalse(new File(first).exists());
        assertEquals(1, blank.getAdapter().getCount());
        assertEquals(View.VISIBLE, shown(dl, R.id.tv_blank_head));
        longPressAndDelete(blank, 0);
        assertFalse(a.exists() || b.exists());
        assertEquals(0, blank.getAdapter().getCount());
        assertEquals(View.GONE, shown(dl, R.id.tv_blank_head));
    }

    @Test
    public void aKindBelowALongListStillShowsAndOpensItsRows() throws Exception {
        View page = profile();
        for (int i = 1; i <= 7; i++) {
            downloaded(AppContext.getInstance().getTempSongLibPdfPath(), "song-" + i + ".pdf", "曲" + i);
        }
        downloaded(AppContext.getInstance().getTempBlankPdfPath(), "blank-174-file.pdf", "空白五线谱");
        Activity dl = open(page, R.id.llyt_my_download);
        // Idling lets the layout pass finish before the test reads heights and children.
        shadowOf(getMainLooper()).idle();
        ListView blank = dl.findViewById(R.id.lv_blank);
        assertTrue(blank.getHeight() > 0);
        assertEquals(1, blank.getChildCount()); // laid out on screen, not only in the adapter
        blank.performItemClick(blank.getChildAt(0), 0, 0);
        assertEquals("空白五线谱", text(startNext(dl), R.id.tv_title));
    }

    @Test
    public void blankPaperListShowsThePaperAndDownloadsItOnce() {
        Activity list = open(profile(), R.id.llyt_exercise_paper);
        assertTrue(list instanceof BlankPaperActivity);
        ListView lv = list.findViewById(R.id.lv_list);
        waitFor("papers", () -> lv.getAdapter().getCount() == 4);
        shadowOf(lv).populateItems();
        assertEquals("空白五线谱", ((TextView) lv.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        Activity show = startNext(list);
        assertTrue(show instanceof BlankPaperShowActivity);
        assertEquals("空白五线谱", text(show, R.id.tv_title));
        assertTrue(show.getIntent().getStringExtra("uri").endsWith("blank-174-file.pdf"));

        click(show, R.id.iv_download);
        File f = new File(AppContext.getInstance().getTempBlankPdfPath(), "blank-174-file.pdf");
        // latestToast() is null until a toast has shown, so it is checked before startsWith.
        waitFor("download", () -> latestToast() != null && latestToast().startsWith("文件已存储在"));
        assertTrue(f.length() > 0);
        assertEquals("空白五线谱", SavedDataStore.getInstance().getStringData(f.getAbsolutePath().replace(".pdf", "")));
        click(show, R.id.iv_download);
        assertEquals("该文件已下载，请勿重复下载", latestToast());
        // Waits for the first download's requests to finish before the storage state changes.
        settled(show);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED); // no card: the app's own folder
        click(show, R.id.iv_download);
        // Computed after the state change, so the path is the one getTempBlankPdfPath returns
        // without a card, and the toast must name it exactly.
        File own = new File(AppContext.getInstance().getTempBlankPdfPath(), "blank-174-file.pdf");
        waitFor("download without a card", () -> ("文件已存储在" + own.getAbsolutePath()).equals(latestToast()));
    }

    @Test
    public void contactUsCopiesQqAndEmail() {
        Activity contact = open(profile(), R.id.llyt_contact_us);
        assertTrue(contact instanceof ContactUsActivity);
        ClipboardManager cm = (ClipboardManager) contact.getSystemService(Context.CLIPBOARD_SERVICE);
        click(contact, R.id.tv_qq);
        assertEquals(text(contact, R.id.tv_qq), cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("客服QQ已复制到粘贴板！", latestToast());
        click(contact, R.id.tv_email);
        assertEquals(text(contact, R.id.tv_email), cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("邮箱已复制到粘贴板！", latestToast());
    }

    @Test
    public void privacyAndServicePagesOpenWithUrlAndTitle() {
        View page = profile();
        Activity privacy = open(page, R.id.tv_privacy);
        assertTrue(privacy instanceof WebViewActivity);
        assertEquals("隐私政策", text(privacy, R.id.tv_title));
        assertEquals("http://app-server.example/site/privacy",
                shadowOf((WebView) privacy.findViewById(R.id.webview)).getLastLoadedUrl());
        Activity service = open(page, R.id.tv_police);
        assertEquals("服务协议", text(service, R.id.tv_title));
        assertEquals("http://app-server.example/site/service",
                shadowOf((WebView) service.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
