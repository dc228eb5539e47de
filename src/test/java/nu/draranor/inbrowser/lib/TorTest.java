package nu.draranor.inbrowser.lib;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nu.draranor.inbrowser.lib.activity.OrbotActivity;
import nu.draranor.inbrowser.lib.async.CheckForTorAsyncTask;
import nu.draranor.inbrowser.lib.model.MenuModel;
import nu.draranor.inbrowser.util.BrowserVersion;
import nu.draranor.inbrowser.util.Tor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Orbot check asks https://home host/config through the Tor HTTP proxy on the fixed port 8118; neither can be
 * had here. Background tasks are queued, not run, and the check is ended through AsyncTask's finish (onPostExecute
 * unless cancelled) with the answer it would have given.
 */
@RunWith(RobolectricTestRunner.class)
public class TorTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final List<Runnable> queued = new ArrayList<>();
    private String homeUrlBase;

    @Before
    public void queueTasks() {
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        homeUrlBase = Inbrowser.HOME_URL_BASE;
    }

    @After
    @SuppressWarnings("removal")
    public void restore() {
        System.setSecurityManager(null);
        Inbrowser.HOME_URL_BASE = homeUrlBase;
        Tor.setIsTorActive(false);
        for (String key : new String[]{"proxyHost", "proxyPort", "http.proxyHost", "http.proxyPort", "https.proxyHost",
                "https.proxyPort", "socks.proxyHost", "socks.proxyPort", "socksProxyHost", "socksProxyPort"}) {
            System.clearProperty(key);
        }
    }

    /** Ends the queued Orbot check with the given answer, as its background part would. */
    private void finishCheck(boolean torAnswers) throws Exception {
        CheckForTorAsyncTask check = null;
        for (Runnable runnable : queued) {
            Field outer = runnable.getClass().getDeclaredField("this$0");
            outer.setAccessible(true);
            if (outer.get(runnable) instanceof CheckForTorAsyncTask) {
                check = (CheckForTorAsyncTask) outer.get(runnable);
            }
        }
        if (check == null) {
            throw new AssertionError("no Orbot check was started");
        }
        Method done = AsyncTask.class.getDeclaredMethod("finish", Object.class);
        done.setAccessible(true);
        done.invoke(check, torAnswers);
        Browser.settle(50);
    }

    /** The browser paused under the Orbot screen goes on: no wipe, no exit. */
    private static void pauseUnderOrbotScreen(ActivityController<Inbrowser> browser) {
        Browser.blockExit();
        browser.pause();
        Browser.settle(50);
        assertTrue(Browser.exits.isEmpty());
    }

    private static Button button(OrbotActivity screen, int id) {
        return screen.findViewById(id);
    }

    // Tor forced and Orbot not running opens the Orbot screen instead of the browser, which stays; install, and
    // "turn off forced Tor" saves the setting and restarts
    @Test
    public void forcedTorWithoutOrbotOpensOrbotScreen() throws Exception {
        prefs.edit().putString("prefTor", "forced").commit();
        ActivityController<Inbrowser> browser = Browser.start(null);
        Inbrowser inbrowser = browser.get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        finishCheck(false);

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(Tor.isOrbotRunning());
        assertTrue(Browser.tabs(inbrowser).getTabs().isEmpty());
        Intent orbot = shadowOf(inbrowser).getNextStartedActivity();
        assertEquals(OrbotActivity.class.getName(), orbot.getComponent().getClassName());
        assertEquals("0", orbot.getStringExtra("fromError"));
        pauseUnderOrbotScreen(browser);

        OrbotActivity screen = Robolectric.buildActivity(OrbotActivity.class, orbot).setup().get();
        assertEquals(View.VISIBLE, button(screen, R.id.orbot_install_orbot).getVisibility());
        assertEquals(View.VISIBLE, button(screen, R.id.orbot_disable_force).getVisibility());
        assertEquals(View.GONE, button(screen, R.id.orbot_start_orbot).getVisibility());
        assertEquals(View.GONE, button(screen, R.id.orbot_restart_browser).getVisibility());
        button(screen, R.id.orbot_install_orbot).performClick();
        assertEquals("market://details?id=org.torproject.android", shadowOf(screen).getNextStartedActivity().getDataString());

        Browser.blockExit();
        try {
            button(screen, R.id.orbot_disable_force).performClick();
            fail("the process goes on");
        } catch (SecurityException expected) {
        }
        assertEquals(Collections.singletonList(0), Browser.exits);
        assertEquals("disabled", prefs.getString("prefTor", null));
        assertEquals(Inbrowser.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    // Cancelling the Orbot check answers "no Tor" once; the check's late answer is dropped
    @Test
    public void cancelledCheckAnswersOnce() throws Exception {
        prefs.edit().putString("prefTor", "forced").commit();
        Inbrowser inbrowser = Browser.start(null).get();
        ShadowDialog.getLatestDialog().cancel();
        Browser.settle(50);
        assertEquals(OrbotActivity.class.getName(), shadowOf(inbrowser).getNextStartedActivity().getComponent().getClassName());
        finishCheck(true);
        assertFalse(Tor.isOrbotRunning());
        assertTrue(Browser.tabs(inbrowser).getTabs().isEmpty());
    }

    // Tor enabled and Orbot running sets the proxy and the Tor home page; a proxy failure then opens the
    // Orbot screen (the browser stays), which starts an installed Orbot
    @Test
    public void activeTorSetsTheProxy() throws Exception {
        prefs.edit().putString("prefTor", "enabled").commit();
        ActivityController<Inbrowser> browser = Browser.start(null);
        Inbrowser inbrowser = browser.get();
        assertTrue(Browser.tabs(inbrowser).getTabs().isEmpty());
        finishCheck(true);

        assertTrue(Tor.isOrbotRunning());
        assertEquals("127.0.0.1", System.getProperty("http.proxyHost"));
        assertEquals("8118", System.getProperty("http.proxyPort"));
        assertTrue(ShadowLog.getLogsForTag("Tor").isEmpty());
        assertTrue(Inbrowser.HOME_URL, Inbrowser.HOME_URL.startsWith("https://home.vendor-portal.example/tor/v/67?"));
        assertEquals(Inbrowser.HOME_URL, Browser.tabs(inbrowser).getCurrentURL());
        ListView menu = inbrowser.findViewById(R.id.menulist);
        MenuModel torEntry = (MenuModel) menu.getAdapter().getItem(menu.getAdapter().getCount() - 1);
        assertEquals(app.getString(R.string.orbot_tor_is_active), torEntry.getTitle().toString());

        PackageInfo orbotApp = new PackageInfo();
        orbotApp.packageName = "org.torproject.android";
        shadowOf(app.getPackageManager()).installPackage(orbotApp);
        WebView page = Browser.tabs(inbrowser).getCurrentFocusedTabWebview();
        shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_PROXY_AUTHENTICATION, "proxy", Inbrowser.HOME_URL);
        Intent orbot = shadowOf(inbrowser).getNextStartedActivity();
        assertEquals("1", orbot.getStringExtra("fromError"));
        pauseUnderOrbotScreen(browser);

        OrbotActivity screen = Robolectric.buildActivity(OrbotActivity.class, orbot).setup().get();
        assertEquals(View.VISIBLE, button(screen, R.id.orbot_restart_browser).getVisibility());
        assertEquals(app.getString(R.string.orbot_restart_browser, app.getString(R.string.app_name)),
                button(screen, R.id.orbot_restart_browser).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.orbotCard).getVisibility());
        assertEquals(View.GONE, button(screen, R.id.orbot_install_orbot).getVisibility());
        button(screen, R.id.orbot_start_orbot).performClick();
        assertEquals("org.torproject.android.START_TOR", shadowOf(screen).getNextStartedActivity().getAction());
        assertTrue(screen.isFinishing());
    }

    // Rule: the PocketBrowser home, on https already, stays a valid https address under Tor
    @Test
    public void pocketBrowserHomeUnderTor() throws Exception {
        BrowserVersion.Initalize(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.tompod.pocketbrowser";
            }
        });
        prefs.edit().putString("prefTor", "enabled").commit();
        Browser.start(null);
        finishCheck(true);
        assertTrue(Inbrowser.HOME_URL_BASE, Inbrowser.HOME_URL_BASE.startsWith("https://home.vendor-portal.example/tor/pb/"));
    }
}
