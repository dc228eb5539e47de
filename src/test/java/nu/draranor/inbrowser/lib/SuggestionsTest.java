/*
 * Drives the address bar's search suggestions against a local HTTP server that answers as both the
 * suggestion service and the remote config. Setup writes the config properties, turns the
 * autocomplete setting on, starts the activity and focuses the address field. Each test types
 * through type() and polls the suggestion list with waitForCount(). The server records every raw
 * suggestion query in queries, and the tests read it to prove whether a request was sent.
 */
package nu.draranor.inbrowser.lib;

import android.app.Application;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nu.draranor.inbrowser.lib.widget.UrlInputField;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SuggestionsTest {

    /**
     * The server's answers come from this pool: "wea" gets the first three, "weather " gets only
     * the two longer phrases, and "zzz" gets none.
     */
    private static final String[] WORDS = {"weather", "weather today", "weather tomorrow", "web"};

    private HttpServer server;
    /**
     * Synchronized because the server's handler thread adds to it while the test thread reads it.
     */
    private final List<String> queries = Collections.synchronizedList(new ArrayList<String>());
    private Inbrowser inbrowser;
    private UrlInputField field;
    private ListView list;

    /**
     * A local suggestion service: GET /suggest?q=text answers ["text",[words that start with text
     * and are longer]], and /config the properties that name it, as the remote config would.
     */
    @Before
    public void startWithSuggestionsOn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Both keys point back at this server; the %s in the endpoint is where the typed text
        // goes.
        final String properties = "ib.config.path=" + base + "/config\nib.suggestions.endpoint=" + base + "/suggest?hl=en&q=%s\n";
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String body = properties;
                if (exchange.getRequestURI().getPath().equals("/suggest")) {
                    String query = exchange.getRequestURI().getRawQuery();
                    queries.add(query);
                    // Pulls the q value out of the raw query and decodes it; for
                    // hl=en_US&q=wea&gl=en_US the captured group is wea.
                    String q = URLDecoder.decode(query.replaceAll(".*[?&]?q=([^&]*).*", "$1"), "UTF-8");
                    StringBuilder json = new StringBuilder("[\"" + q + "\",[");
                    for (String word : WORDS) {
                        if (word.startsWith(q) && !word.equals(q)) {
                            // Adds a comma only when a word already follows the opening bracket,
                            // so "wea" gives ["wea",["weather","weather today","weather
                            // tomorrow"]].
                            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append('"').append(word).append('"');
                        }
                    }
                    // The text "down" gets an HTML page instead of JSON, which is what
                    // answerThatIsNotJson relies on.
                    body = q.equals("down") ? "<html>down</html>" : json.append("]]").toString();
                }
                byte[] bytes = body.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        });
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        // Mode 0 is MODE_PRIVATE, and the file is written before Browser.start so it already
        // exists when the activity is created.
        try (FileOutputStream out = app.openFileOutput("main.properties", 0)) {
            out.write(properties.getBytes("UTF-8"));
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefGoogleAutocomplete", true).commit();
        inbrowser = Browser.start(null).get();
        field = inbrowser.findViewById(R.id.urltext);
        list = inbrowser.findViewById(R.id.suggestionView);
        field.requestFocus();
    }

    @After
    @SuppressWarnings("removal")
    public void stopServer() {
        server.stop(0);
        // Removes any security manager left in place so later tests do not run under it.
        System.setSecurityManager(null);
    }

    // Typing shows the service's suggestions over the page; a suggestion's add button puts
    // it in the address bar and asks for more; picking a suggestion searches for it.
    @Test
    public void suggestionsWhileTyping() {
        type("wea");
        waitForCount(3);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.INVISIBLE, inbrowser.findViewById(R.id.webviewholder).getVisibility());
        assertEquals("weather", list.getItemAtPosition(0));
        // The request the app sent carries hl and gl as en_US, not the hl=en written in the
        // endpoint.
        assertTrue(queries.toString(), queries.contains("hl=en_US&q=wea&gl=en_US"));

        // The add button puts the suggestion and a trailing space in the field, and that new text
        // yields the two longer phrases.
        list.getChildAt(0).findViewById(R.id.addsuggestionbutton).performClick();
        assertEquals("weather ", field.getText().toString());
        waitForCount(2);
        assertEquals("weather today", list.getItemAtPosition(0));

        list.getChildAt(0).findViewById(R.id.searchtext).performClick();
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, inbrowser.findViewById(R.id.webviewholder).getVisibility());
        // Picking a suggestion loads a search for it on the home site, with the space encoded as
        // %20.
        assertEquals(Inbrowser.HOME_URL_BASE + "?q=weather%20today&gl=us",
                shadowOf(Browser.tabs(inbrowser).getCurrentFocusedTabWebview()).getLastLoadedUrl());
    }

    // Rule (UrlInputField.onTextChanged, SuggestionsController.updateResult): an empty answer
    // hides the list; URL-like text hides it without asking; with the setting off nothing is asked.
    @Test
    public void noSuggestionsForEmptyAnswersUrlsOrSettingOff() {
        type("wea");
        waitForCount(3);
        type("zzz");
        waitForCount(0);
        assertEquals(View.GONE, list.getVisibility());

        type("wea");
        waitForCount(3);
        // The count of queries so far; the check at the end shows that neither the URL-like text
        // nor typing with the setting off sent a request.
        int asked = queries.size();
        type("example.org/wea");
        assertEquals(View.GONE, list.getVisibility());

        PreferenceManager.getDefaultSharedPreferences(inbrowser).edit().putBoolean("prefGoogleAutocomplete", false).commit();
        type("weat");
        // Gives any request 300 ms to happen before the count is compared.
        Browser.settle(300);
        assertEquals(asked, queries.size());
        assertEquals(View.GONE, list.getVisibility());
    }

    // Rule (SuggestionsAsyncTask): an answer that is not JSON shows nothing and the browser goes on
    @Test
    public void answerThatIsNotJson() {
        // With exits blocked, an empty Browser.exits after the bad answer shows that the browser
        // did not try to quit.
        Browser.blockExit();
        type("down");
        Browser.settle(500);
        assertTrue(Browser.exits.isEmpty());
        type("wea");
        waitForCount(3);
    }

    private void type(String text) {
        // Runs the main looper for 60 ms first so the previous text change is handled before the
        // new one.
        Browser.settle(60);
        field.setText(text);
    }

    private void waitForCount(int count) {
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to 5 s; running out of time does not fail here, only the assertion below
        // does.
        while (list.getCount() != count && System.currentTimeMillis() < end) {
            Browser.settle(0);
        }
        // Runs 50 ms more so that a late update which changes the count is caught by the
        // assertion.
        Browser.settle(50);
        assertEquals(count, list.getCount());
    }
}
