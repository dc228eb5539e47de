/*
 * Drives the browser's menu drawer under Robolectric. Each test starts an Inbrowser through the
 * Browser helper, finds the drawer list by id and clicks its rows the way a tap would, then checks
 * the tabs, started activities, dialogs and snack messages that result. A listener on the
 * EventHandler singleton collects snack texts from before each test until after it. The static Tor
 * state is reset afterwards so it cannot leak into the next test. The pick and titles helpers find
 * rows by their shown title rather than by position, so entries that appear or vanish with a
 * setting do not change which row is clicked.
 */
package nu.draranor.inbrowser.lib;

import android.Manifest;
import android.app.Application;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import nu.draranor.inbrowser.lib.activity.PreferencesActivity;
import nu.draranor.inbrowser.lib.adapter.ButtonItemAdapter;
import nu.draranor.inbrowser.lib.controller.TabController;
import nu.draranor.inbrowser.lib.fragment.DownloadsFragment;
import nu.draranor.inbrowser.lib.handler.EventHandler;
import nu.draranor.inbrowser.lib.handler.MenuHandler;
import nu.draranor.inbrowser.lib.model.MenuModel;
import nu.draranor.inbrowser.lib.widget.InbrowserWebview;
import nu.draranor.inbrowser.util.BrowserVersion;
import nu.draranor.inbrowser.util.Tor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuDrawerTest {

    /**
     * Snack texts in the order they were posted, so a test can look for a message after the action
     * that caused it.
     */
    private final List<String> snacks = new ArrayList<>();
    private final EventHandler.EventListener<EventHandler.SnackEvent> snackListener = e -> snacks.add(e.getSnackText());

    @Before
    public void recordSnacks() {
        // Registered before the browser starts so that snacks posted during start-up are recorded
        // too.
        EventHandler.getInstance().registerListener(EventHandler.SnackEvent.class, snackListener);
    }

    @After
    public void stopRecording() {
        // EventHandler is a process-wide singleton, so a listener left registered would keep
        // filling this instance's list in later tests.
        EventHandler.getInstance().deRegisterListener(snackListener);
        // Tor's active flag is static; a test that sets it would otherwise change the Tor menu
        // entry and the error handling in later tests.
        Tor.setIsTorActive(false);
    }

    // Each drawer entry does its action (start page, settings, user agent, help, changelog,
    // downloads, Tor status to the Tor FAQ).
    @Test
    public void drawerEntriesDoTheirActions() {
        Application app = RuntimeEnvironment.getApplication();
        // commit rather than apply, so the value is stored before the browser starts and builds
        // its menu; with Tor "enabled" the menu gains a seventh entry.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefTor", "enabled").commit();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Inbrowser inbrowser = Browser.start(null).get();
        ListView menu = inbrowser.findViewById(R.id.menulist);
        // The adapter stays null until the Tor check has finished, so the loop polls up to 100
        // times, settling 50 each time, and stops as soon as an adapter is set.
        for (int i = 0; i < 100 && menu.getAdapter() == null; i++) {
            Browser.settle(50); // the Tor check runs before the menu is built
        }
        TabController tabs = Browser.tabs(inbrowser);
        // The whole list is compared in order, so adding, removing or reordering an entry breaks
        // this check; the Tor row is last and shows the inactive text.
        assertEquals(Arrays.asList(inbrowser.getString(R.string.startpage), inbrowser.getString(R.string.settings),
                inbrowser.getString(R.string.change_agent), inbrowser.getString(R.string.help),
                inbrowser.getString(R.string.changelog), inbrowser.getString(R.string.downloads),
                inbrowser.getString(R.string.orbot_tor_is_inactive)), titles(menu));

        // Leaves the home page first, so loading the start page has to change what the tab shows.
        tabs.openUrlInCurrentTab("https://example.org/page");
        pick(menu, R.string.startpage);
        assertEquals(Inbrowser.HOME_URL, shadowOf(tabs.getCurrentFocusedTabWebview()).getLastLoadedUrl());

        pick(menu, R.string.settings);
        // Settings is started for a result with request code 1; SettingsTest relies on the same
        // code.
        ShadowActivity.IntentForResult settings = shadowOf(inbrowser).getNextStartedActivityForResult();
        assertEquals(PreferencesActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(1, settings.requestCode);

        pick(menu, R.string.change_agent);
        // The latest shown dialog is the agent picker opened by the click above.
        MaterialDialog agents = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(inbrowser.getString(R.string.change_agent_for_tab), agents.getTitleView().getText().toString());
        ListView list = agents.getListView();
        assertTrue(list.getAdapter() instanceof ButtonItemAdapter);
        // Row 2 of the picker must be the Firefox agent label; the click below therefore selects
        // that agent.
        assertEquals(inbrowser.getString(R.string.agent_firefox), list.getAdapter().getItem(2).toString());
        // A list row is clicked by building its view and clicking it, as a tap on that row would.
        list.getAdapter().getView(2, null, list).performClick();
        assertEquals(Inbrowser.getUserAgentString("firefox"), tabs.getCurrentFocusedTabWebview().getSettings().getUserAgentString());
        assertFalse(agents.isShowing());
        // The confirmation snack has the form "<active agent label>: <agent label>".
        assertTrue(snacks.contains(inbrowser.getString(R.string.active_agent) + ": " + inbrowser.getString(R.string.agent_firefox)));

        pick(menu, R.string.help);
        assertEquals("http://home.vendor-portal.example/support.jsp", tabs.getCurrentURL());

        pick(menu, R.string.changelog);
        assertEquals(Inbrowser.HOME_URL_BASE + "/changelog", tabs.getCurrentURL());

        pick(menu, R.string.orbot_tor_is_inactive);
        assertEquals("https://home.vendor-portal.example/torfaq", tabs.getCurrentURL());
        // One starting tab plus one new tab each for help, changelog and the Tor entry gives 4;
        // the start page is loaded into the current tab and adds none.
        assertEquals(4, tabs.getTabs().size());

        pick(menu, R.string.downloads);
        // Fragment transactions run asynchronously, so pending ones are run before the fragment in
        // the main container is looked up.
        inbrowser.getSupportFragmentManager().executePendingTransactions();
        assertTrue(inbrowser.getSupportFragmentManager().findFragmentById(R.id.main_ui) instanceof DownloadsFragment);
    }

    // Rules: a picked entry closes the menu drawer; no Tor entry while Tor is disabled, for
    // "forced" its text and colour follow the Tor state; PocketBrowser has no help entry and its
    // Tor entry leads to the Tor check page.
    @Test
    public void menuEntriesFollowSettingsAndEdition() {
        Inbrowser inbrowser = Browser.start(null).get();
        ListView menu = inbrowser.findViewById(R.id.menulist);
        // With the default Tor setting the drawer has six entries and no Tor row.
        assertEquals(6, menu.getAdapter().getCount());
        DrawerLayout drawer = inbrowser.findViewById(R.id.drawer_layout);
        // Opened without animation, so the drawer is open at once and only closing needs animation
        // frames.
        drawer.openDrawer(Gravity.LEFT, false);
        pick(menu, R.string.help);
        // 40 frames of 16 ms give 640 ms of main-looper time; computeScroll moves the drawer one
        // step per frame until it has fully closed.
        for (int frame = 0; frame < 40; frame++) { // frames of the close animation
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));

        PreferenceManager.getDefaultSharedPreferences(inbrowser).edit().putString("prefTor", "forced").commit();
        Tor.setIsTorActive(true);
        // A fresh adapter is built so the changed Tor preference and Tor state are read; the list
        // on screen is not rebuilt.
        ListAdapter built = new MenuHandler(inbrowser, null).buildMenuAdapter();
        // The Tor entry is the last item of the built adapter.
        MenuModel tor = (MenuModel) built.getItem(built.getCount() - 1);
        assertEquals(inbrowser.getString(R.string.orbot_tor_is_active), tor.getTitle().toString());
        // The colour is carried by a ForegroundColorSpan on the title, and the first such span
        // must have the expected colour.
        ForegroundColorSpan[] colour = tor.getTitle().getSpans(0, tor.getTitle().length(), ForegroundColorSpan.class);
        assertEquals(Color.parseColor("#00c853"), colour[0].getForegroundColor());

        // The edition is switched after the Tor entry was built, so the click below proves that
        // the entry's target depends on the edition at click time.
        inbrowser.browserVersion = BrowserVersion.Version.POCKETBROWSER;
        assertFalse(titles(new MenuHandler(inbrowser, null).buildMenuAdapter()).contains(inbrowser.getString(R.string.help)));
        tor.getClickListerner().onClick();
        assertEquals("https://check.torproject.org/", Browser.tabs(inbrowser).getCurrentURL());
    }

    // Rules: agent short names map to agent strings (null for default and unknown names), the
    // two arrays match, null resets the tab to the WebView's own agent, Panopticlick adds a stamp,
    // and a new tab takes its agent from the setting.
    @Test
    public void userAgentRules() {
        Inbrowser inbrowser = Browser.start(null).get();
        // The options array holds the labels and the values array holds the short names; the two
        // must have the same length and the same order.
        String[] values = inbrowser.getResources().getStringArray(R.array.agentValues);
        assertEquals(inbrowser.getResources().getStringArray(R.array.agentOptions).length, values.length);
        assertEquals("default", values[0]);
        // Both "default" and an unlisted name yield null, the value that resets a tab to the
        // WebView's own agent.
        assertNull(Inbrowser.getUserAgentString("default"));
        assertNull(Inbrowser.getUserAgentString("opera"));
        // marks[i] is the text that the agent string for values[i] must contain; index 0 is never
        // read because the loop starts at 1 and skips "default".
        String[] marks = {null, "Chrome/", "Firefox/", "Trident/", "iPad;", "iPhone;"};
        for (int i = 1; i < values.length; i++) {
            assertTrue(values[i], Inbrowser.getUserAgentString(values[i]).contains(marks[i]));
        }

        TabController tabs = Browser.tabs(inbrowser);
        InbrowserWebview webView = tabs.getCurrentFocusedTabInbrowserWebview();
        // Taken before any change, so the reset can be compared with the WebView's own agent.
        String system = Inbrowser.systemWebviewDefaultAgent;
        tabs.setUserAgent(Inbrowser.getUserAgentString("ie"), webView);
        assertEquals(Inbrowser.getUserAgentString("ie"), tabs.getUserAgentString(webView));
        tabs.setUserAgent(null, webView);
        assertEquals(system, tabs.getUserAgentString(webView));

        // The stamp setting is read when an agent is set, so it must be committed before
        // setUserAgent.
        PreferenceManager.getDefaultSharedPreferences(inbrowser).edit().putBoolean("prefPanopticlick", true).commit();
        tabs.setUserAgent(Inbrowser.getUserAgentString("chrome"), webView);
        String stamped = tabs.getUserAgentString(webView);
        // \Q and \E make the agent match literally, and \d{13} then requires exactly thirteen
        // digits appended to the agent.
        assertTrue(stamped, stamped.matches("\\Q" + Inbrowser.getUserAgentString("chrome") + "\\E\\d{13}"));

        // The stamp is switched off again so that the new tab's agent is the stored one without
        // digits appended.
        PreferenceManager.getDefaultSharedPreferences(inbrowser).edit().putBoolean("prefPanopticlick", false)
                .putString("prefAgent", "safariipad").commit();
        // A tab opened after the setting changed takes the agent named by prefAgent.
        InbrowserWebview newTab = tabs.addTab("https://example.org/", false, false).getWebView();
        assertEquals(Inbrowser.getUserAgentString("safariipad"), newTab.getSettings().getUserAgentString());
    }

    private static List<String> titles(ListView menu) {
        return titles(menu.getAdapter());
    }

    /**
     * Every item is cast to MenuModel; an adapter holding any other type makes this throw.
     */
    private static List<String> titles(ListAdapter adapter) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((MenuModel) adapter.getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /** Clicks the drawer row with the given title, as a tap on it would. */
    private static void pick(ListView menu, int title) {
        // The title is resolved through the list's own context, so it matches rows in the app's
        // current language.
        int position = titles(menu).indexOf(menu.getContext().getString(title));
        // A missing entry fails with its title, instead of an index error from the click below.
        if (position < 0) {
            fail("no menu entry " + menu.getContext().getString(title));
        }
        menu.getAdapter().getView(position, null, menu).performClick();
        // Lets posted work, such as tab loads and fragment commits, run before the caller checks
        // the result.
        Browser.settle(0);
    }
}
