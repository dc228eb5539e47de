/*
 * Tests the configuration flow against a small HTTP server on a free loopback port: each test
 * writes files/main.properties, starts the browser or PropertiesHandler, waits until the server
 * has logged the expected request, and then checks the saved file and the values PropertiesHandler
 * returns. startServer runs before and stopServer after each test, so each test gets a fresh port
 * and base.
 */
package nu.draranor.inbrowser.lib;

import android.app.Application;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nu.draranor.inbrowser.lib.async.DownloadPropertiesAsyncTask;
import nu.draranor.inbrowser.lib.handler.PropertiesHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A CopyOnWriteArrayList, since server threads add request lines while the test thread polls.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String base;
    private String remote;

    /** A config service on this machine: /config answers a properties body, anything else 404. */
    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Points the config path back at this server and sets two values, so each can be traced to
        // the fetched body; built after the port is known.
        remote = "ib.config.path=" + base + "/config\nib.suggestions.endpoint=" + base + "/suggest?hl=en&q=%s\nib.search.yahoo=" + base + "/yahoo\n";
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            byte[] body = remote.getBytes(StandardCharsets.UTF_8);
            boolean found = exchange.getRequestURI().getPath().equals("/config");
            // Only the exact path /config gets the body; any other, /missing included, gets 404,
            // with -1 meaning no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Mode 0 replaces the file, so each test starts from exactly the given content.
     */
    private File local(String content) throws Exception {
        try (FileOutputStream out = app.openFileOutput("main.properties", 0)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return app.getFileStreamPath("main.properties");
    }

    /** Runs the main looper until the config request was answered and its callback ran. */
    private void awaitRequest(String request) {
        // Polls at least 100 times 50 ms; the extra 200 ms lets the callback that follows the
        // response run on the main looper before the assertions.
        for (int i = 0; i < 100 && !requests.contains(request); i++) {
            Browser.settle(50);
        }
        Browser.settle(200);
        assertTrue(requests.toString(), requests.contains(request));
    }

    // The remote config named in files/main.properties is fetched at start, saved, and its values used
    @Test
    public void remoteConfigFetchedSavedAndUsed() throws Exception {
        File saved = local("ib.config.path=" + base + "/config\n");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefSearchengine", "yahoo").commit();
        Inbrowser inbrowser = Browser.start(null).get();
        awaitRequest("GET /config");

        // The saved file is replaced by the fetched body, byte for byte.
        assertEquals(remote, new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        assertEquals(base + "/yahoo", PropertiesHandler.getProperty("ib.search.yahoo"));
        assertEquals(base + "/suggest?hl=en&q=%s", PropertiesHandler.getProperty("ib.suggestions.endpoint"));

        TextView address = inbrowser.findViewById(R.id.urltext);
        address.setText("red apples");
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        String loaded = shadowOf(Browser.tabs(inbrowser).getCurrentFocusedTabWebview()).getLastLoadedUrl();
        // startsWith, because the search URL goes on with more parameters after the words.
        assertTrue(loaded, loaded.startsWith(base + "/yahoo?q=red%20apples"));
    }

    // Rule: built-in defaults, then the local file first, before the fetch; a failed fetch keeps the local file and reports failure
    @Test
    public void localFileFirstAndKeptWhenFetchFails() throws Exception {
        String content = "ib.config.path=" + base + "/missing\nib.search.yahoo=http://local.example/y\n";
        File saved = local(content);
        // Called directly, so values are read from the local file before the fetch it starts has
        // been answered.
        PropertiesHandler.init(app);
        assertEquals("http://local.example/y", PropertiesHandler.getProperty("ib.search.yahoo"));
        // Keys missing from the local file keep their built-in defaults, and unknown keys give an
        // empty string.
        assertEquals("http://www.google.com/complete/search?hl=en&client=android&q=%s", PropertiesHandler.getProperty("ib.suggestions.endpoint"));
        assertEquals("", PropertiesHandler.getProperty("ib.unknown"));

        awaitRequest("GET /missing");
        // After the 404 the file still holds the local content, its own config path included.
        assertEquals(content, new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        assertEquals("http://local.example/y", PropertiesHandler.getProperty("ib.search.yahoo"));

        List<Boolean> fetched = new CopyOnWriteArrayList<>();
        requests.clear();
        // fetched::add receives the task's result; for the 404 exactly one false is expected.
        new DownloadPropertiesAsyncTask(app, fetched::add).execute(base + "/missing");
        awaitRequest("GET /missing");
        assertEquals(List.of(false), fetched);
    }
}
