/*
 * Shows a remote web front end in one full-screen WebView. onCreate sets up the view with caching
 * off and reads the saved address from private preferences. It passes that address through
 * normalizeServer, saves it back if it changed, and hands it to load. The menu can open askServer
 * to save and load a new address, or reload the page. Back walks the WebView history before
 * leaving.
 */
package com.wellarel.erp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

/**
 * 电商后台 App 壳：
 * 1. 全屏 WebView 加载服务器地址（默认线上商城）
 * 2. 启动时清缓存，且不使用缓存，每次都拉最新页面
 * 3. 开启 JS / DOM 存储 / 混合内容
 * 4. 菜单中可修改服务器地址或刷新
 */
public class MainActivity extends Activity {

    /** 默认指向线上商城 */
    private static final String DEFAULT_SERVER = "https://www.mall.example";

    private static final String PREFS = "wellarel";
    private static final String KEY_SERVER = "server";

    private WebView web;
    private SharedPreferences prefs;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);

        // The WebView is built in code and is the whole content view, so no layout is inflated.
        web = new WebView(this);
        setContentView(web);

        // 清空缓存
        web.clearCache(true);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        // Together with the clearCache above, this makes every load go to the network instead of a
        // stored copy.
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        web.setWebViewClient(new WebViewClient());
        web.setWebChromeClient(new WebChromeClient());
        web.setLongClickable(false);

        // The "" default sends a first launch to DEFAULT_SERVER through the isEmpty check.
        String raw = prefs.getString(KEY_SERVER, "");
        String server = normalizeServer(raw);
        if (!server.equals(raw)) prefs.edit().putString(KEY_SERVER, server).apply();
        load(server);
    }

    /** 把空地址、内网 / 本机 / 隧道地址及 http 地址换成默认线上商城 */
    private String normalizeServer(String s) {
        if (s == null) return DEFAULT_SERVER;
        s = s.trim();
        // Checks run on a lower-cased copy, so "LOCALHOST" is caught, but the returned value keeps
        // its case. They are substring checks, so they match anywhere in the address.
        String sl = s.toLowerCase();
        if (s.isEmpty()
                || sl.contains("192.168.1.14")   // 内网
                || sl.contains("cpolar.top")     // 内网穿透
                || sl.contains("localhost")
                || sl.contains("127.0.0.1")
                || sl.startsWith("http://")) {
            return DEFAULT_SERVER;
        }
        return s;
    }

    private void load(String server) {
        server = server.trim();
        // 无查询参数时自动补 /
        if (!server.contains("?") && !server.endsWith("/")) server = server + "/";
        web.loadUrl(server);
    }

    /** 弹出服务器地址输入框 */
    private void askServer(boolean cancelable) {
        final EditText et = new EditText(this);
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        et.setHint("例如 https://www.mall.example");
        String cur = prefs.getString(KEY_SERVER, "");
        if (cur == null || cur.isEmpty()) cur = DEFAULT_SERVER;
        et.setText(cur);
        et.setSelection(et.getText().length());

        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("服务器地址");
        b.setMessage("当前为外网商城 www.mall.example，一般无需修改：");
        b.setView(et);
        // Back and outside touches never close the dialog, even when cancelable is true; that flag
        // only adds the Cancel button.
        b.setCancelable(false);
        b.setPositiveButton("进 入", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int i) {
                String v = et.getText().toString().trim();
                // Blank input only closes the dialog. Other input is saved and loaded as typed;
                // normalizeServer sees it only at the next onCreate.
                if (!v.isEmpty()) {
                    prefs.edit().putString(KEY_SERVER, v).apply();
                    load(v);
                }
            }
        });
        if (cancelable) b.setNegativeButton("取消", null);
        b.show();
    }

    // 菜单：服务器设置 / 刷新
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // onOptionsItemSelected matches these items by ids 1 and 2.
        menu.add(0, 1, 0, "服务器设置").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(0, 2, 1, "刷新").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) { askServer(true); return true; }
        if (item.getItemId() == 2) { web.reload(); return true; }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (web != null && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed. It steps back in history when it can; otherwise onBackPressed
        // finds canGoBack false and runs the default action.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (web != null && web.canGoBack()) {
                web.goBack(); return true;
            }
            super.onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
