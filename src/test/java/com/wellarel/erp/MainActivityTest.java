/*
 * Robolectric tests that drive MainActivity through its lifecycle, options menu, dialog and back
 * key. They check what its WebView loads and what address is stored under the "server" key of the
 * "wellarel" preferences. Each test begins with start, which seeds that key before the activity is
 * built. select and enterServer then feed menu choices and dialog input, and the assertions read
 * back the WebView shadow and the preferences.
 */
package com.wellarel.erp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("wellarel", Context.MODE_PRIVATE);
    }

    /** Starts MainActivity as Android does, after saving {@code saved} as the address (null: none). */
    private ShadowWebView start(String saved) {
        // The address is stored before the activity is built because the checks expect it to be
        // read during setup, and commit writes it synchronously.
        if (saved != null) prefs().edit().putString("server", saved).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return shadowOf((WebView) shadowOf(activity).getContentView());
    }

    private void select(int id) {
        // A fresh RoboMenu is filled by the activity's own onCreateOptionsMenu so that findItem
        // returns the real item; in these tests id 1 opens the server dialog and id 2 reloads.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
    }

    private void enterServer(String text) {
        select(1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper, so the save and the load are finished
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertStart(String saved, String loaded, String savedAfter) {
        // The saved address doubles as the failure message, which names the failing case inside
        // the loop below.
        assertEquals(saved, loaded, start(saved).getLastLoadedUrl());
        assertEquals(saved, savedAfter, prefs().getString("server", null));
    }

    @Test
    public void firstLaunchLoadsDefaultWithCacheOff() {
        ShadowWebView web = start(null);
        assertEquals("电商后台", activity.getTitle().toString());
        assertNotNull(activity.getActionBar());
        assertEquals("https://www.mall.example/", web.getLastLoadedUrl());
        assertEquals("https://www.mall.example", prefs().getString("server", null));
        WebSettings s = ((WebView) shadowOf(activity).getContentView()).getSettings();
        assertTrue(s.getJavaScriptEnabled());
        assertTrue(s.getDomStorageEnabled());
        // The cache mode is no-cache and the cache is also cleared once at start.
        assertEquals(WebSettings.LOAD_NO_CACHE, s.getCacheMode());
        assertTrue(web.wasClearCacheCalled());
    }

    @Test
    public void savedAddressIsNormalizedAndLoaded() {
        assertStart("https://erp.example.com", "https://erp.example.com/", "https://erp.example.com");
        assertStart("https://erp.example.com/list?id=1", "https://erp.example.com/list?id=1",
                "https://erp.example.com/list?id=1");
        // Surrounding spaces are trimmed: the page loads with a trailing slash, while the stored
        // value keeps none.
        assertStart("  https://erp.example.com  ", "https://erp.example.com/", "https://erp.example.com");
        // At startup each of these saved addresses is replaced by the default: a private LAN host,
        // a tunnel host, localhost in mixed case, loopback and plain http.
        for (String refused : new String[] {"https://192.168.1.14:8080", "https://shop.cpolar.top",
                "https://LocalHost:8080", "https://127.0.0.1", "http://erp.example.com"}) {
            assertStart(refused, "https://www.mall.example/", "https://www.mall.example");
        }
    }

    @Test
    public void serverSettingsSavesAndLoadsTypedAddress() {
        ShadowWebView web = start("https://erp.example.com");
        select(1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("https://erp.example.com", ((EditText) shadowOf(dialog).getView()).getText().toString());
        assertEquals("进 入", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        // Unlike a saved address at startup, plain http typed into the dialog is accepted and
        // stored as typed.
        enterServer("http://shop.example.com");
        assertEquals("http://shop.example.com", prefs().getString("server", null));
        assertEquals("http://shop.example.com/", web.getLastLoadedUrl());

        // Blank input changes nothing: the stored address and the last loaded page stay as before.
        enterServer("   ");
        assertEquals("http://shop.example.com", prefs().getString("server", null));
        assertEquals("http://shop.example.com/", web.getLastLoadedUrl());
    }

    @Test
    public void refreshReloadsPage() {
        ShadowWebView web = start(null);
        select(2);
        assertEquals(1, web.getReloadInvocations());
    }

    @Test
    public void backWalksHistoryThenLeaves() {
        ShadowWebView web = start(null);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With history available, back goes one page back and the activity stays open. With none,
        // goBack is not called again and the activity finishes.
        web.setCanGoBack(true);
        activity.dispatchKeyEvent(back);
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        web.setCanGoBack(false);
        activity.dispatchKeyEvent(back);
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }
}
