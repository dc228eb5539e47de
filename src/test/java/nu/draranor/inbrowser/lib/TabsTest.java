package nu.draranor.inbrowser.lib;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import nu.draranor.inbrowser.lib.adapter.TabListAdapter;
import nu.draranor.inbrowser.lib.controller.TabController;
import nu.draranor.inbrowser.lib.model.Tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    // A VIEW intent from another app reaches the browser kept running in the background
    // (onNewIntent) and opens its URL in a new tab.
    @Test
    public void viewIntentWhileRunningOpensNewTab() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("prefBackground", true).commit();
        ActivityController<Inbrowser> controller = Browser.start(null);
        TabController tabs = Browser.tabs(controller.get());
        Tab home = tabs.getTabs().get(0);
        controller.pause().stop().restart();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/shared")));
        controller.resume();
        Browser.settle(50);
        assertEquals(2, tabs.getTabs().size());
        assertTrue(tabs.getTabs().contains(home));
        assertEquals("https://example.org/shared", tabs.getCurrentURL());
        assertEquals("https://example.org/shared", shadowOf(tabs.getCurrentFocusedTabWebview()).getLastLoadedUrl());
        assertEquals(2, ((ListView) controller.get().findViewById(R.id.tabslist)).getCount());
    }

    // The new tab button, switching tabs from the drawer list, closing a tab after its
    // confirmation, and closing the others.
    @Test
    public void newSwitchCloseAndCloseOthers() {
        Inbrowser inbrowser = Browser.start(null).get();
        TabController tabs = Browser.tabs(inbrowser);
        Tab home = tabs.getTabs().get(0);
        inbrowser.findViewById(R.id.opentabsbutton).performClick();
        inbrowser.findViewById(R.id.newtab).performClick();
        assertEquals(2, tabs.getTabs().size());
        Tab second = other(tabs, home.getTabId());
        assertEquals(second.getTabId(), tabs.getFocusedTabId());
        assertSame(second.getWebView(), tabs.getCurrentFocusedTabWebview());
        assertEquals(Inbrowser.HOME_URL, shadowOf(second.getWebView()).getLastLoadedUrl());

        TabUi.row(inbrowser, home.getTabId()).performClick();
        assertEquals(home.getTabId(), tabs.getFocusedTabId());
        assertSame(home.getWebView(), tabs.getCurrentFocusedTabWebview());

        TabUi.menu(inbrowser, second.getTabId(), R.id.tabCloseMenu);
        latestDialog().getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals(2, tabs.getTabs().size());
        TabUi.menu(inbrowser, second.getTabId(), R.id.tabCloseMenu);
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(Collections.singletonList(home), tabs.getTabs());
        assertTrue(shadowOf(second.getWebView()).wasDestroyCalled());

        // "Close others" is refused while only one tab is open
        MaterialDialog closeDialog = latestDialog();
        TabUi.menu(inbrowser, home.getTabId(), R.id.tabCloseOthersMenu);
        assertSame(closeDialog, latestDialog());

        inbrowser.findViewById(R.id.newtab).performClick();
        inbrowser.findViewById(R.id.newtab).performClick();
        assertEquals(3, tabs.getTabs().size());
        TabUi.menu(inbrowser, home.getTabId(), R.id.tabCloseOthersMenu);
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(Collections.singletonList(home), tabs.getTabs());
        assertEquals(1, ((ListView) inbrowser.findViewById(R.id.tabslist)).getCount());
    }

    // The drawer's back, forward and reload buttons act on the current tab's page.
    @Test
    public void backForwardAndReloadButtons() {
        Inbrowser inbrowser = Browser.start(null).get();
        WebView web = Browser.tabs(inbrowser).getCurrentFocusedTabWebview();
        ShadowWebView page = shadowOf(web);
        page.pushEntryToHistory(Inbrowser.HOME_URL);
        page.pushEntryToHistory("http://example.org/a");
        int reloads = page.getReloadInvocations();

        inbrowser.findViewById(R.id.backbutton).performClick();
        assertEquals(1, page.getGoBackInvocations());
        assertEquals(Inbrowser.HOME_URL, web.getUrl());
        inbrowser.findViewById(R.id.forwardbutton).performClick();
        assertEquals(1, page.getGoForwardInvocations());
        inbrowser.findViewById(R.id.reloadbutton).performClick();
        assertEquals(reloads + 1, page.getReloadInvocations());
    }

    // The back key goes back a page (over a Yahoo redirect entry), then closes the tab
    // after its confirmation, and on the last tab asks to leave the browser.
    @Test
    public void backKeyGoesBackThenClosesTabThenAsksToExit() {
        Inbrowser inbrowser = Browser.start(null).get();
        TabController tabs = Browser.tabs(inbrowser);
        inbrowser.findViewById(R.id.newtab).performClick();
        WebView web = tabs.getCurrentFocusedTabWebview();
        ShadowWebView page = shadowOf(web);
        page.pushEntryToHistory("http://example.org/a");
        page.pushEntryToHistory("https://r.search.yahoo.com/r/x");
        page.pushEntryToHistory("http://example.org/b");

        assertTrue(back(inbrowser));
        assertEquals(2, page.getGoBackInvocations());
        assertEquals("http://example.org/a", web.getUrl());
        assertEquals(2, tabs.getTabs().size());

        assertTrue(back(inbrowser));
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(1, tabs.getTabs().size());
        assertNotSame(web, tabs.getCurrentFocusedTabWebview());

        assertTrue(back(inbrowser));
        assertEquals(inbrowser.getString(R.string.leaving_inbrowser_title, inbrowser.getString(R.string.app_name)),
                latestDialog().getTitleView().getText().toString());
        assertEquals(1, tabs.getTabs().size());
    }

    // Rules of TabController: a foreground URL already open focuses its tab, a background one
    // gets a new tab; closing moves focus to the home tab, else to another open tab; closing the
    // last tab opens a new home tab; closeAllTabs closes all but the exceptions without asking.
    @Test
    public void tabOpeningClosingAndFocus() {
        Inbrowser inbrowser = Browser.start(null).get();
        TabController tabs = Browser.tabs(inbrowser);
        Tab home = tabs.getTabs().get(0);
        Tab a = tabs.addTab("http://example.org/a", false, false);
        Tab b = tabs.addTab("http://example.org/b", false, false);
        assertSame(a, tabs.addTab("http://example.org/a", false, false));
        assertEquals(a.getTabId(), tabs.getFocusedTabId());
        Tab background = tabs.addTab("http://example.org/a", true, false);
        assertNotSame(a, background);
        assertEquals(a.getTabId(), tabs.getFocusedTabId());
        assertEquals(4, tabs.getTabs().size());

        tabs.closeTab(b.getTabId(), true);
        assertEquals(home.getTabId(), tabs.getFocusedTabId());
        assertSame(home.getWebView(), tabs.getCurrentFocusedTabWebview());

        tabs.closeTab(home.getTabId(), true);
        assertEquals(2, tabs.getTabs().size());
        assertTrue(Arrays.asList(a.getTabId(), background.getTabId()).contains(tabs.getFocusedTabId()));

        tabs.closeAllTabs(Collections.singletonList(a.getTabId()));
        assertEquals(Collections.singletonList(a), tabs.getTabs());
        assertEquals(a.getTabId(), tabs.getFocusedTabId());
        assertNull(ShadowDialog.getLatestDialog());

        tabs.closeAllTabs(Collections.<UUID>emptyList());
        assertEquals(1, tabs.getTabs().size());
        Tab fresh = tabs.getTabs().get(0);
        assertNotEquals(a.getTabId(), fresh.getTabId());
        assertEquals(Inbrowser.HOME_URL, fresh.getUrl());
        assertEquals(fresh.getTabId(), tabs.getFocusedTabId());
        assertEquals(1, ((ListView) inbrowser.findViewById(R.id.tabslist)).getCount());
    }

    // Rule (TabListAdapter): a drawer row reused for another tab shows only that tab, whatever the
    // tab it showed before loads
    @Test
    public void reusedRowShowsOnlyItsNewTab() {
        Inbrowser inbrowser = Browser.start(null).get();
        TabController tabs = Browser.tabs(inbrowser);
        tabs.addTab("http://example.org/a", true, false);
        inbrowser.updateTablist();
        ListView list = inbrowser.findViewById(R.id.tabslist);
        TabListAdapter adapter = (TabListAdapter) list.getAdapter();
        View row = adapter.getView(1, adapter.getView(0, null, list), list);
        TextView url = row.findViewById(R.id.tab_url);
        String shown = url.getText().toString();
        WebView first = adapter.getItem(0).getWebView();
        shadowOf(first).getWebViewClient().onPageFinished(first, "http://example.org/elsewhere");
        assertEquals(adapter.getItem(1).getTabId(), row.getTag());
        assertEquals(shown, url.getText().toString());
    }

    private static Tab other(TabController tabs, UUID not) {
        for (Tab tab : tabs.getTabs()) {
            if (!tab.getTabId().equals(not)) {
                return tab;
            }
        }
        throw new AssertionError("no other tab");
    }

    private static MaterialDialog latestDialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static boolean back(Inbrowser inbrowser) {
        boolean handled = inbrowser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Browser.settle(0);
        return handled;
    }
}
