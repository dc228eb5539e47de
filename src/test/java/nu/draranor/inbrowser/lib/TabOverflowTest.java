/*
 * Exercises a tab's overflow menu in the tab drawer through TabUi: copying the page URL, sharing
 * it, and opening the tab's history list. Snackbar texts are collected by TabUi.recordSnacks and
 * read with lastSnack. The shadow activity and the shadow WebView show which activity was started
 * and which URL was loaded.
 */
package nu.draranor.inbrowser.lib;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import nu.draranor.inbrowser.lib.controller.TabController;
import nu.draranor.inbrowser.lib.model.Tab;
import nu.draranor.inbrowser.lib.model.TabsHistoryItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TabOverflowTest {

    // The tab menu copies and shares the page URL, and refuses both for home and search
    // pages.
    @Test
    public void copyAndSharePageUrl() {
        Inbrowser inbrowser = Browser.start(null).get();
        TabController tabs = Browser.tabs(inbrowser);
        Tab home = tabs.getTabs().get(0);
        // The new tab becomes the current one, so go() loads the page in it.
        inbrowser.findViewById(R.id.newtab).performClick();
        TabUi.go(inbrowser, "https://example.org/page");
        // The new tab may sit before or after the home tab in the list, so the page tab is
        // whichever tab is not home.
        Tab page = tabs.getTabs().get(tabs.getTabs().get(0) == home ? 1 : 0);
        ClipboardManager clipboard = (ClipboardManager) inbrowser.getSystemService(Context.CLIPBOARD_SERVICE);
        TabUi.recordSnacks();

        TabUi.menu(inbrowser, page.getTabId(), R.id.tabCopyPageUrl);
        assertEquals("https://example.org/page", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(inbrowser.getString(R.string.url_copied), TabUi.lastSnack());
        // The home tab's URL is refused, and the refusal shows as a snackbar.
        TabUi.menu(inbrowser, home.getTabId(), R.id.tabCopyPageUrl);
        assertEquals(inbrowser.getString(R.string.unable_to_copy_url), TabUi.lastSnack());
        // Sharing first shows a confirm dialog, and only its positive button sends the ACTION_SEND
        // intent.
        TabUi.menu(inbrowser, page.getTabId(), R.id.tabShareUrl);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Intent share = shadowOf(inbrowser).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://example.org/page", share.getStringExtra(Intent.EXTRA_TEXT));
        TabUi.menu(inbrowser, home.getTabId(), R.id.tabShareUrl);
        assertEquals(inbrowser.getString(R.string.unable_to_share), TabUi.lastSnack());
        // Null here means the refused share started no activity.
        assertNull(shadowOf(inbrowser).getNextStartedActivity());

        // The page tab is still the current one, so this search replaces its URL.
        TabUi.go(inbrowser, "https://search.yahoo.com/search?p=shoes");
        TabUi.recordSnacks();
        TabUi.menu(inbrowser, page.getTabId(), R.id.tabCopyPageUrl);
        assertEquals(inbrowser.getString(R.string.unable_to_copy_url), TabUi.lastSnack());
        // The refused copy left the earlier clip in place.
        assertEquals("https://example.org/page", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        TabUi.menu(inbrowser, page.getTabId(), R.id.tabShareUrl);
        assertEquals(inbrowser.getString(R.string.unable_to_share), TabUi.lastSnack());
    }

    // The tab history lists the tab's pages newest first, without Yahoo redirects; picking
    // one loads it in that tab and goes back to the tab list. A tab with one page has no history.
    @Test
    public void tabHistoryListsAndLoadsEntries() {
        Inbrowser inbrowser = Browser.start(null).get();
        Tab home = Browser.tabs(inbrowser).getTabs().get(0);
        ShadowWebView page = shadowOf(home.getWebView());
        // A single history entry counts as no history.
        page.pushEntryToHistory(Inbrowser.HOME_URL);
        TabUi.recordSnacks();
        TabUi.menu(inbrowser, home.getTabId(), R.id.tabHistory);
        assertEquals(inbrowser.getString(R.string.no_history_available_for_tab), TabUi.lastSnack());

        // Now there are three entries, but the list shows two: the redirect is left out and the
        // newest comes first.
        page.pushEntryToHistory("https://r.search.yahoo.com/r/x");
        page.pushEntryToHistory("http://example.org/a");
        TabUi.menu(inbrowser, home.getTabId(), R.id.tabHistory);
        ListView history = inbrowser.findViewById(R.id.tabsHistoryList);
        assertEquals(View.VISIBLE, history.getVisibility());
        assertEquals(View.GONE, inbrowser.findViewById(R.id.tabslist).getVisibility());
        assertEquals(2, history.getCount());
        assertEquals("http://example.org/a", ((TabsHistoryItem) history.getItemAtPosition(0)).url);
        assertEquals(Inbrowser.HOME_URL, ((TabsHistoryItem) history.getItemAtPosition(1)).url);

        // Lets the list lay out its rows so that getChildAt(0) returns a view.
        Browser.settle(0);
        history.performItemClick(history.getChildAt(0), 0, history.getItemIdAtPosition(0));
        assertEquals("http://example.org/a", shadowOf(home.getWebView()).getLastLoadedUrl());
        assertEquals(View.GONE, history.getVisibility());
        assertEquals(View.VISIBLE, inbrowser.findViewById(R.id.tabslist).getVisibility());
    }
}
