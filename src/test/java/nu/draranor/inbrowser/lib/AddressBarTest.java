package nu.draranor.inbrowser.lib;

import android.app.Application;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

import nu.draranor.inbrowser.lib.controller.TabController;
import nu.draranor.inbrowser.lib.widget.UrlInputField;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddressBarTest {

    // A typed URL loads in the current tab; typed words search on the home base.
    @Test
    public void urlLoadsInCurrentTabAndWordsSearch() {
        Inbrowser inbrowser = Browser.start(null).get();
        TabController tabs = Browser.tabs(inbrowser);
        WebView web = tabs.getCurrentFocusedTabWebview();
        TabUi.go(inbrowser, "example.org/page");
        assertEquals("http://example.org/page", shadowOf(web).getLastLoadedUrl());
        assertEquals(1, tabs.getTabs().size());
        TabUi.go(inbrowser, "red shoes");
        assertEquals(Inbrowser.HOME_URL_BASE + "?q=red%20shoes&gl=us", shadowOf(web).getLastLoadedUrl());
        assertEquals(1, tabs.getTabs().size());
    }

    // With the search engine setting yahoo, words search on the ib.search.yahoo property.
    @Test
    public void wordsSearchOnYahooProperty() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (FileOutputStream out = app.openFileOutput("main.properties", 0)) {
            out.write("ib.search.yahoo=https://search.yahoo.com/search?fr=ib\n".getBytes("UTF-8"));
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefSearchengine", "yahoo").commit();
        Inbrowser inbrowser = Browser.start(null).get();
        TabUi.go(inbrowser, "red shoes");
        assertEquals("https://search.yahoo.com/search?fr=ib&q=red%20shoes&gl=us",
                shadowOf(Browser.tabs(inbrowser).getCurrentFocusedTabWebview()).getLastLoadedUrl());
    }

    // Rule (TopbarController.onEditorAction): input with a space or without a dot is searched for;
    // other input is a URL, with http:// put in front unless it starts with http:// or https://;
    // empty input loads nothing.
    @Test
    public void urlOrSearchDecision() {
        Inbrowser inbrowser = Browser.start(null).get();
        WebView web = Browser.tabs(inbrowser).getCurrentFocusedTabWebview();
        String search = Inbrowser.HOME_URL_BASE + "?q=";
        TabUi.go(inbrowser, "weather");
        assertEquals(search + "weather&gl=us", shadowOf(web).getLastLoadedUrl());
        TabUi.go(inbrowser, "example.org news");
        assertEquals(search + "example.org%20news&gl=us", shadowOf(web).getLastLoadedUrl());
        TabUi.go(inbrowser, "news.example");
        assertEquals("http://news.example", shadowOf(web).getLastLoadedUrl());
        TabUi.go(inbrowser, "https://example.org/x");
        assertEquals("https://example.org/x", shadowOf(web).getLastLoadedUrl());
        TabUi.go(inbrowser, "");
        assertEquals("https://example.org/x", shadowOf(web).getLastLoadedUrl());
    }

    // Rule (TopbarController.displayUrlOrSearch): when a page starts, the address bar shows the
    // search words of search and home pages (none for the plain home page), hides http:// but
    // keeps https://, and shows punycode hosts in Unicode.
    @Test
    public void addressBarShowsSearchWordsOrUrl() {
        Inbrowser inbrowser = Browser.start(null).get();
        WebView web = Browser.tabs(inbrowser).getCurrentFocusedTabWebview();
        TextView bar = inbrowser.findViewById(R.id.urltext);
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        assertEquals("red shoes", shown(web, bar, "https://search.yahoo.com/search?p=red+shoes"));
        assertEquals("cats", shown(web, bar, Inbrowser.HOME_URL_BASE + "?q=cats&gl=us"));
        assertEquals("", shown(web, bar, Inbrowser.HOME_URL));
        assertEquals("example.org/page?a=1", shown(web, bar, "http://example.org/page?a=1"));
        assertEquals("https://example.org/x", shown(web, bar, "https://example.org/x"));
        assertEquals("b\u00fccher.example/", shown(web, bar, "http://xn--bcher-kva.example/"));
    }

    // Rule (UrlInputField.onTouchEvent): a tap on the right icon of the focused bar, which is
    // inset in its toolbar, clears the text
    @Test
    public void tapOnClearIconClearsTheBar() {
        Inbrowser inbrowser = Browser.start(null).get();
        UrlInputField field = inbrowser.findViewById(R.id.urltext);
        field.requestFocus();
        field.setText("red shoes");
        field.showClear();
        float x = field.getWidth() - field.getCompoundDrawables()[2].getBounds().width() + 1;
        field.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, field.getHeight() / 2f, 0));
        assertEquals("", field.getText().toString());
    }

    private static String shown(WebView web, TextView bar, String url) {
        web.loadUrl(url);
        Browser.settle(0);
        return bar.getText().toString();
    }
}
