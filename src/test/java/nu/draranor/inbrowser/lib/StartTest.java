/*
 * Starts the browser activity under Robolectric and checks which tabs it opens. Without an intent
 * it opens one tab on the home URL, and that URL is really loaded in the tab's WebView. A VIEW
 * intent opens a tab on the intent's URL, and a home-site URL also gives exactly one tab.
 */
package nu.draranor.inbrowser.lib;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import nu.draranor.inbrowser.lib.model.Tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void opensOneTabOnTheHomeUrl() {
        // A null intent is the plain launcher start, with no URL to open.
        Inbrowser inbrowser = Browser.start(null).get();
        List<Tab> tabs = Browser.tabs(inbrowser).getTabs();
        assertEquals(1, tabs.size());
        assertEquals(Inbrowser.HOME_URL, tabs.get(0).getUrl());
        assertTrue(Inbrowser.HOME_URL, Inbrowser.HOME_URL.startsWith("http://home.vendor-portal.example/"));
        // The shadow WebView records the last loadUrl call, so this proves the home page was
        // loaded and not only stored on the tab.
        assertEquals(Inbrowser.HOME_URL, shadowOf(tabs.get(0).getWebView()).getLastLoadedUrl());
    }

    @Test
    public void viewIntentOpensItsUrl() {
        Inbrowser inbrowser = Browser.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/page"))).get();
        assertEquals("https://example.org/page", Browser.tabs(inbrowser).getCurrentURL());
    }

    // Rule: a VIEW intent opens one tab, also for a page of the home site, whose tabs are never reused
    @Test
    public void viewIntentForHomeSiteOpensOneTab() {
        Inbrowser inbrowser = Browser.start(new Intent(Intent.ACTION_VIEW, Uri.parse(Inbrowser.HOME_URL_BASE + "/news"))).get();
        assertEquals(1, Browser.tabs(inbrowser).getTabs().size());
    }
}
