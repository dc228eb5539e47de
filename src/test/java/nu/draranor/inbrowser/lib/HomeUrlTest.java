package nu.draranor.inbrowser.lib;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import nu.draranor.inbrowser.lib.controller.TopbarController;
import nu.draranor.inbrowser.util.DomainUtils;
import nu.draranor.inbrowser.util.SearchKeywordsExtractor;
import nu.draranor.inbrowser.util.UrlUtils;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HomeUrlTest {

    // Rule (Inbrowser.buildHomeUrl): js=0 when JavaScript is off, the engine (empty unless google
    // or yahoo), a pending search once as q, safesearch=1, nt=1 when general trends are off, and gl
    // from the locale setting (from the system locale on "auto").
    @Test
    public void homeUrlFromSettings() {
        Inbrowser inbrowser = Browser.start(null).get();
        String base = Inbrowser.HOME_URL_BASE;
        assertEquals(base + "?engine=&gl=us", Inbrowser.HOME_URL);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(inbrowser);
        prefs.edit().putBoolean("prefJS", false).putString("prefSearchengine", "google").putBoolean("prefSafesearch", true)
                .putBoolean("prefGeneraltrends", false).putString("prefCustomLanguage", "de_DE").commit();
        inbrowser.buildHomeUrl();
        assertEquals(base + "?js=0&engine=google&safesearch=1&nt=1&gl=de", Inbrowser.HOME_URL);

        prefs.edit().putBoolean("prefJS", true).putString("prefSearchengine", "yahoo").putBoolean("prefSafesearch", false)
                .putBoolean("prefGeneraltrends", true).commit();
        Inbrowser.SEARCH_PARAMETER = "red shoes";
        inbrowser.buildHomeUrl();
        assertEquals(base + "?engine=yahoo&q=red%20shoes&gl=de", Inbrowser.HOME_URL);
        inbrowser.buildHomeUrl();
        assertEquals(base + "?engine=yahoo&gl=de", Inbrowser.HOME_URL);
    }

    // Rule (TopbarController.buildHomeUrl): google searches the home base with engine=google,
    // yahoo the ib.search.yahoo property, any other engine the bare home base; then js=0 when
    // JavaScript is off, q unless empty, gl, and safesearch=1.
    @Test
    public void searchUrlFromSettings() throws Exception {
        Inbrowser inbrowser = Browser.start(null).get();
        Field field = Inbrowser.class.getDeclaredField("topbarController");
        field.setAccessible(true);
        TopbarController topbar = (TopbarController) field.get(inbrowser);
        String base = Inbrowser.HOME_URL_BASE;
        assertEquals(base + "?q=cats&gl=us", topbar.buildHomeUrl("cats"));
        assertEquals(base + "?gl=us", topbar.buildHomeUrl(""));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(inbrowser);
        prefs.edit().putBoolean("prefJS", false).putString("prefSearchengine", "google").putBoolean("prefSafesearch", true)
                .putString("prefCustomLanguage", "de_DE").commit();
        assertEquals(base + "?engine=google&js=0&q=cats&gl=de&safesearch=1", topbar.buildHomeUrl("cats"));
        prefs.edit().putString("prefSearchengine", "yahoo").commit();
        assertEquals("http://config-service.example/?engine=yahoo&js=0&q=cats&gl=de&safesearch=1", topbar.buildHomeUrl("cats"));
    }

    // Rule (UrlUtils, SearchKeywordsExtractor, DomainUtils): home pages with a search and search
    // pages show their words (p, q, query or keyword; the last non-empty one), other home pages are
    // hidden as inbrowser://startpage, other URLs stay as they are; punycode hosts read in Unicode.
    @Test
    public void searchWordsAndHiddenUrls() {
        assertEquals("red shoes", UrlUtils.formatUrlToHiddenOrGetKeyWordsFromSearch("http://home.vendor-portal.example/v/67?q=red+shoes&gl=us"));
        assertEquals("inbrowser://startpage", UrlUtils.formatUrlToHiddenOrGetKeyWordsFromSearch("http://home.vendor-portal.example/v/67?engine=&gl=us"));
        assertEquals("inbrowser://startpage", UrlUtils.formatUrlToHiddenOrGetKeyWordsFromSearch("https://landing.vendor-app.example/offer?q=x"));
        assertEquals("red shoes", UrlUtils.formatUrlToHiddenOrGetKeyWordsFromSearch("https://search.yahoo.com/search?p=red%20shoes&fr=ib"));
        assertEquals("cats", UrlUtils.formatUrlToHiddenOrGetKeyWordsFromSearch("https://find.vendor-app.example/?query=dogs&keyword=&q=cats"));
        assertEquals("https://example.org/?q=cats", UrlUtils.formatUrlToHiddenOrGetKeyWordsFromSearch("https://example.org/?q=cats"));
        assertEquals("https://example.org/?q=cats&ref=home.vendor-portal.example", UrlUtils.formatUrlToHiddenOrGetKeyWordsFromSearch("https://example.org/?q=cats&ref=home.vendor-portal.example"));
        assertEquals("https://example.org/search.yahoo.com/x", UrlUtils.formatUrlToHiddenOrGetKeyWordsFromSearch("https://example.org/search.yahoo.com/x"));
        assertEquals("salt & pepper c++ b\u00fccher", SearchKeywordsExtractor.extractSearchKeywords("https://search.yahoo.com/search?p=salt+%26+pepper+c%2B%2B+b%C3%BCcher"));
        assertEquals("", UrlUtils.formatUrlToHiddenOrGetKeyWordsFromSearch(null));
        assertEquals("", SearchKeywordsExtractor.extractSearchKeywords("https://search.yahoo.com/"));
        assertEquals("inbrowser://startpage", UrlUtils.hideUrls("https://home.vendor-portal.example/v/67?q=cats"));
        assertEquals("https://example.org/", UrlUtils.hideUrls("https://example.org/"));
        assertEquals("https://example.org/home.vendor-portal.example", UrlUtils.hideUrls("https://example.org/home.vendor-portal.example"));
        assertEquals("", UrlUtils.hideUrls(null));
        assertEquals("b\u00fccher.example", DomainUtils.punycodeAndIdnConverter("xn--bcher-kva.example"));
        assertEquals("http://b\u00fccher.example/a", DomainUtils.fixPunycodeAndIdnInUrl("http://xn--bcher-kva.example/a"));
        assertEquals("not a url", DomainUtils.fixPunycodeAndIdnInUrl("not a url"));
    }
}
