/*
 * Robolectric tests for MainActivity against a local HTTP server that serves every path and can be
 * told to fail some of them, so the tests can steer which source answers. Each test points
 * MainActivity.SOURCES at the server, launches the activity as the launcher would, then watches
 * the WebView shadow, the request counter and the stored version. The until helper polls while
 * running the main looper, so background checks can post their results before the assertions read
 * them.
 */
package com.telvorix.readingstar;

import static android.os.Looper.getMainLooper;
import static android.view.KeyEvent.*;
import static android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.view.*;
import android.webkit.WebView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Path prefix that gets 503 instead of 200; "none" matches no request path because every path
     * starts with "/", while "/" fails everything.
     */
    volatile String down = "none";
    /**
     * Only the trimmed first line is expected to be kept: the version test asserts "v1".
     */
    volatile String version = " v1 \nsecond line";
    /**
     * Counts every request the server receives, and lets tests prove which fetches did or did not
     * happen.
     */
    final AtomicInteger requests = new AtomicInteger();

    // /lan/ stands for the LAN source, /web/ for the online one
    @Before
    public void serve() throws Exception {
        // Port 0 lets the system choose a free port, read back below to build the source URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            requests.incrementAndGet();
            String path = ex.getRequestURI().getPath();
            // Paths ending in /version.txt get the version text, and any other path gets "page".
            byte[] body = (path.endsWith("/version.txt") ? version : "page").getBytes();
            ex.sendResponseHeaders(path.startsWith(down) ? 503 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // SOURCES is static, so each test rewrites both entries before launching.
        MainActivity.SOURCES[0] = base + "/lan/index.html";
        MainActivity.SOURCES[1] = base + "/web/index.html";
    }

    static ActivityController<MainActivity> launch() {
        Context app = RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
    }

    static WebView web(MainActivity a) {
        // The WebView is taken to be the first child of the content view.
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static void until(BooleanSupplier done) throws InterruptedException {
        // Gives up after 200 tries of 50 ms, about ten seconds, without failing, so a later
        // assertion reports the timeout.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Runs the callbacks posted to the main thread, where the results of background work
            // land.
            shadowOf(getMainLooper()).idle();
        }
    }

    static String loaded(MainActivity a) throws InterruptedException {
        until(() -> shadowOf(web(a)).getLastLoadedUrl() != null);
        return shadowOf(web(a)).getLastLoadedUrl();
    }

    static String ver(MainActivity a) {
        return a.getSharedPreferences("xnh", 0).getString("ver", null);
    }

    static void comeBackLater(ActivityController<MainActivity> c) throws Exception {
        java.lang.reflect.Field f = MainActivity.class.getDeclaredField("lastCheck");
        f.setAccessible(true);
        // 601 seconds back is one second more than the ten minutes the resume test waits for, so
        // the pause and resume below trigger a new check.
        f.setLong(c.get(), System.currentTimeMillis() - 601_000);
        c.pause().resume();
    }

    @Test
    public void launcherOpensFullScreenWebViewOnFirstSourceThatAnswers() throws Exception {
        MainActivity a = launch().get();
        int flags = FLAG_FULLSCREEN | FLAG_KEEP_SCREEN_ON;
        assertEquals(flags, a.getWindow().getAttributes().flags & flags);
        assertNull(a.getActionBar());
        WebView web = web(a);
        assertEquals(0xFF111111, shadowOf(web).getBackgroundColor());
        assertTrue(web.isFocusable() && web.isFocusableInTouchMode());
        assertTrue(web.getSettings().getJavaScriptEnabled() && web.getSettings().getDomStorageEnabled());
        assertEquals(MainActivity.SOURCES[0], loaded(a));

        // The LAN source now answers 503, so a fresh launch must fall through to the online
        // source.
        down = "/lan/";
        assertEquals(MainActivity.SOURCES[1], loaded(launch().get()));
    }

    @Test
    public void noSourceAnsweringLoadsBundledPageAndReadsNoVersion() throws Exception {
        down = "/";
        MainActivity a = launch().get();
        assertEquals(MainActivity.OFFLINE, loaded(a));
        // One failed request per source and nothing else.
        assertEquals(2, requests.get()); // no version.txt
        String page = MainActivity.OFFLINE.replace("file:///android_asset/", "");
        assertTrue(new String(a.getAssets().open(page).readAllBytes()).contains("<p>"));
    }

    @Test
    public void versionIsKeptAndOnlyAChangedOneReloads() throws Exception {
        var c = launch();
        MainActivity a = c.get();
        ShadowWebView web = shadowOf(web(a));
        assertEquals(MainActivity.SOURCES[0], loaded(a));
        assertTrue(web.wasClearCacheCalled());
        assertEquals("v1", ver(a));

        // A marker URL: if a reload happened it would replace about:blank with the source URL.
        web(a).loadUrl("about:blank");
        int before = requests.get();
        comeBackLater(c);
        // Waits for two more requests to reach the server; the sleep and idle then give any reload
        // time to post before checking that none happened.
        until(() -> requests.get() == before + 2);
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        assertEquals("about:blank", web.getLastLoadedUrl());

        version = "v2";
        comeBackLater(c);
        until(() -> "v2".equals(ver(a)));
        assertEquals(MainActivity.SOURCES[0], web.getLastLoadedUrl());
    }

    @Test
    public void pauseAndResumeReachWebViewAndRecheckWaitsTenMinutes() throws Exception {
        var c = launch();
        WebView web = web(c.get());
        loaded(c.get());
        int before = requests.get();
        c.pause();
        assertTrue(shadowOf(web).wasOnPauseCalled());
        // Cleared so the assertion after resume shows the activity sets the immersive flags again.
        web.setSystemUiVisibility(0);
        c.resume();
        assertTrue(shadowOf(web).wasOnResumeCalled());
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, web.getSystemUiVisibility());
        // Without moving lastCheck back, resuming within ten minutes must not contact the server.
        Thread.sleep(300);
        assertEquals(before, requests.get());
    }

    @Implements(WebView.class)
    public static class KeyRecordingWebView extends ShadowWebView {
        /**
         * Last key event handed to the WebView; returning true marks it as consumed.
         */
        KeyEvent last;

        @Implementation
        protected boolean dispatchKeyEvent(KeyEvent e) {
            last = e;
            return true;
        }
    }

    @Test
    @Config(shadows = KeyRecordingWebView.class)
    public void dpadCentreReachesPageAsEnter() {
        MainActivity a = launch().get();
        KeyRecordingWebView web = Shadow.extract(web(a));
        for (int action : new int[] {ACTION_DOWN, ACTION_UP}) {
            // Times, repeat count and meta state must survive unchanged and only the key code
            // becomes ENTER; the events are compared through toString.
            a.dispatchKeyEvent(new KeyEvent(100, 200, action, KEYCODE_DPAD_CENTER, 1, META_SHIFT_ON));
            assertEquals(new KeyEvent(100, 200, action, KEYCODE_ENTER, 1, META_SHIFT_ON).toString(),
                    web.last.toString());
        }
    }

    @Test
    public void backGoesBackInPageHistoryElseLeaves() {
        MainActivity a = launch().get();
        ShadowWebView web = shadowOf(web(a));
        web.setCanGoBack(true);
        // Both halves of BACK are consumed, but goBack runs only on ACTION_UP.
        assertTrue(a.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, KEYCODE_BACK)));
        assertEquals(0, web.getGoBackInvocations());
        assertTrue(a.dispatchKeyEvent(new KeyEvent(ACTION_UP, KEYCODE_BACK)));
        assertEquals(1, web.getGoBackInvocations());

        // With no page history, the full press finishes the activity.
        web.setCanGoBack(false);
        for (int action : new int[] {ACTION_DOWN, ACTION_UP})
            a.dispatchKeyEvent(new KeyEvent(action, KEYCODE_BACK));
        assertTrue(a.isFinishing());
    }
}
