package com.music.zyg;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.music.zyg.db.SavedDataStore;
import com.music.zyg.network.OkHttpClientManager;
import com.music.zyg.ui.MainActivity;
import com.music.zyg.utils.MD5;
import com.music.zyg.utils.Utils;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import stubserver.StubServer;

/** Starts the server stand-in for each test class and points the app at it; small waits for the app's callbacks. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String USER = "13800000000";
    protected static final String PASSWORD = "123456";
    protected static StubServer server;
    /** The addresses the app wrote for hosts of its own in plain http, while {@link #sendAsWritten} holds. */
    private static final List<HttpUrl> sPlainRequests = new CopyOnWriteArrayList<>();
    private static OkHttpClient sAppClient;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(0);
        System.setProperty("musicstore.server", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** A device's storage is mounted; the app's statics start afresh, as in a new process. */
    @Before
    public void resetAppState() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SavedDataStore.s_savedDataStore = null;
    }

    /** Lets the answers still in flight arrive while this test's screens exist, not in the next test. */
    @After
    public void drainAnswers() throws Exception {
        Field field = appClientField();
        OkHttpClient client = (OkHttpClient) field.get(OkHttpClientManager.getInstance());
        waitFor("answers in flight", () -> client.dispatcher().runningCallsCount() == 0);
        shadowOf(getMainLooper()).idle();
        if (sAppClient != null) {
            field.set(OkHttpClientManager.getInstance(), sAppClient);
            sAppClient = null;
            System.setProperty("musicstore.server", server.baseUrl());
            assertEquals("sent in plain http", "[]", sPlainRequests.toString());
        }
    }

    /**
     * For the rest of the test the setting is unset: the app's requests leave with the addresses it wrote,
     * each forwarded to the server stand-in; after the test none of them may have named http for a host of the app's.
     */
    protected static void sendAsWritten() throws Exception {
        Field field = appClientField();
        sAppClient = (OkHttpClient) field.get(OkHttpClientManager.getInstance());
        sPlainRequests.clear();
        System.clearProperty("musicstore.server");
        HttpUrl base = HttpUrl.get(server.baseUrl());
        field.set(OkHttpClientManager.getInstance(), sAppClient.newBuilder().addInterceptor(chain -> {
            HttpUrl url = chain.request().url();
            if (!url.host().equals(base.host()) && !url.isHttps()) {
                sPlainRequests.add(url);
            }
            return chain.proceed(chain.request().newBuilder()
                    .url(url.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build()).build());
        }).build());
    }

    /** The app's one OkHttp client, as OkHttpClientManager holds it. */
    private static Field appClientField() throws NoSuchFieldException {
        Field field = OkHttpClientManager.class.getDeclaredField("mOkHttpClient");
        field.setAccessible(true);
        return field;
    }

    /** Idles the main looper until the condition holds (OkHttp answers on its own threads). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The app's start: MainActivity as the launcher starts it. */
    protected static MainActivity startApp() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Saves the credentials as LoginActivity does and starts the app, whose auto-login logs the user in. */
    protected static MainActivity startLoggedIn(String user, String password) {
        Utils.saveNumberAndPwd(user, MD5.toMD5(password));
        MainActivity main = startApp();
        waitFor("auto-login", () -> AppContext.getInstance().getUserInfo() != null);
        return main;
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Starts the activity that the given one asked to start, as the system would. */
    protected static Activity startNext(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            fail("no activity started from " + from.getClass().getSimpleName());
        }
        try {
            return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    protected static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
