/*
 * Shows a web page full screen with the screen kept on, taking the first entry in SOURCES that
 * answers HTTP 200 and otherwise a bundled asset page. checkAndLoad probes the sources on a
 * background thread and reads a version string stored next to the chosen page. It compares that
 * string with the one saved in shared preferences, then hands the result to the UI thread. The UI
 * thread clears the cache and loads the page only on first start or when the version differs.
 * onResume repeats the check once ten minutes have passed since the last one.
 */
package com.telvorix.readingstar;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class MainActivity extends Activity {

    // 按顺序尝试：先局域网，再线上
    static final String[] SOURCES = {
        "http://192.168.1.5:10880/reading/reading-star/index.html",
        "https://reading-site.example/reading-star/index.html"
    };
    /**
     * Loaded when no entry in SOURCES answers with 200.
     */
    static final String OFFLINE = "file:///android_asset/site/reading-star/index.html";

    private WebView web;
    /**
     * Stays 0 until the first check starts, so onResume cannot start a check before onCreate has.
     */
    private long lastCheck = 0; // 上次检查新版的时间
    private String current = null;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN |           // 全屏：隐藏状态栏
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);       // 保持屏幕常亮

        web = new WebView(this);
        web.setBackgroundColor(Color.parseColor("#111111"));
        // 焦点：让按键能送进网页
        web.setFocusable(true);
        web.setFocusableInTouchMode(true);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);         // 自动播放音频
        s.setAllowFileAccess(true);                           // 兜底页是 file://
        s.setAllowFileAccessFromFileURLs(true);
        s.setAllowUniversalAccessFromFileURLs(true);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setTextZoom(100);
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);            // 不用 WebView 本地缓存，靠版本号判定
        web.setWebViewClient(new WebViewClient());            // 链接留在 WebView 内打开
        web.setWebChromeClient(new WebChromeClient());
        setContentView(web);
        hideBars();
        web.requestFocus();

        // Passing true forces a load whatever the version check finds.
        checkAndLoad(true);
    }

    private void hideBars() {
        web.setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_FULLSCREEN
          | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    // 把遥控器 D-pad 确认键转成回车键送进网页；返回键优先在网页内后退
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        int code = e.getKeyCode();
        if (code == KeyEvent.KEYCODE_DPAD_CENTER) {
            // Keeps the original timing, action and repeat count, so both the down and the up
            // event reach the page as Enter.
            KeyEvent ev = new KeyEvent(e.getDownTime(), e.getEventTime(), e.getAction(),
                    KeyEvent.KEYCODE_ENTER, e.getRepeatCount(), e.getMetaState());
            return web.dispatchKeyEvent(ev);
        }
        if (code == KeyEvent.KEYCODE_BACK && e.getAction() == KeyEvent.ACTION_UP) {
            // 有历史就回上页，而不是退出应用
            if (web.canGoBack()) { web.goBack(); return true; }
        }
        // Consumes the Back down event when there is history so the up event performs the back
        // step; with no history both events reach super, which by default closes the activity.
        if (code == KeyEvent.KEYCODE_BACK && web.canGoBack()) return true; // 吞掉DOWN，等UP执行后退
        return super.dispatchKeyEvent(e);
    }

    private void checkAndLoad(final boolean firstLoad) {
        // Set before the thread starts, so the ten-minute window counts from the start of a check,
        // not from its result.
        lastCheck = System.currentTimeMillis();
        new Thread(new Runnable() {
            @Override public void run() {
                String go = null;
                // Each probe may wait 1.5 s to connect and 2.5 s to read, so two dead sources can
                // delay the fallback by about 8 s.
                for (String src : SOURCES) {
                    if (reachable(src)) { go = src; break; }
                }
                if (go == null) go = OFFLINE; // 联网都不可达 → 用内置兜底页
                // 用兜底页时不取版本号
                final String ver = (go != OFFLINE) ? fetchVersion(go) : null;
                SharedPreferences sp = getSharedPreferences("xnh", MODE_PRIVATE);
                // A null version never counts as a change; the empty default means the first
                // version fetched always counts as one. Stored "3" and fetched "4" is a change; a
                // failed fetch is not.
                final boolean changed = (ver != null && !ver.equals(sp.getString("ver", "")));
                final boolean reload = firstLoad || changed;
                final String url = go;
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // The cache is cleared before loadUrl so the new load cannot use stale
                        // files.
                        if (reload) web.clearCache(true);             // 启动 / 版本不同才清缓存
                        if (changed) sp.edit().putString("ver", ver).apply();
                        // current is updated only when a load actually happens.
                        if (reload) { current = url; web.loadUrl(url); }
                        // 版本未变则不重新加载
                    }
                });
            }
        }).start();
    }

    private String fetchVersion(String src) {
        try {
            // Keeps everything up to and including the last slash, so for
            // .../reading-star/index.html the base is .../reading-star/.
            String base = src.substring(0, src.lastIndexOf('/') + 1);
            // The timestamp makes each request URL unique, so no cache can answer it.
            URL u = new URL(base + "version.txt?t=" + System.currentTimeMillis());
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            c.setConnectTimeout(1500);
            c.setReadTimeout(2500);
            c.setUseCaches(false);
            // Any status other than 200 yields null, which the caller treats as no change.
            if (c.getResponseCode() != 200) { c.disconnect(); return null; }
            BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream()));
            try {
                String line = r.readLine();
                // Only the first line counts, and surrounding whitespace is trimmed.
                return line == null ? null : line.trim();
            } finally { r.close(); c.disconnect(); }
        } catch (Exception e) {
            return null;
        }
    }

    private boolean reachable(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(1500);
            c.setReadTimeout(2500);
            c.setRequestMethod("GET");
            // Only exactly 200 counts as reachable; any exception is reported as unreachable.
            try { return c.getResponseCode() == 200; } finally { c.disconnect(); }
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        web.onResume();
        hideBars();
        // 回到前台且距上次检查超过10分钟则重新检查
        if (lastCheck > 0 && System.currentTimeMillis() - lastCheck > 10 * 60 * 1000L) {
            checkAndLoad(false);
        }
    }

    @Override
    protected void onPause() {
        web.onPause();
        super.onPause();
    }
}
