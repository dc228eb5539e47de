package nu.draranor.inbrowser.lib;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.design.widget.SnackbarContentLayout;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import nu.draranor.inbrowser.lib.handler.EventHandler;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper for the download tests: the external storage of a device with free space, a web
 * server on 127.0.0.1, waiting for background downloads, and the snackbars shown.
 */
public class Storage {

    /** Released by a test to let the slow path of serve() send its second half. */
    public static CountDownLatch gate = new CountDownLatch(1);

    /**
     * A fresh process (Inbrowser.onCreate puts the storage root in front of the static download
     * folder; FileProvider keeps the roots it read; EventHandler keeps the earlier tests'
     * listeners) on storage with free space, with the storage
     * permission granted if grant. Returns the download folder.
     */
    public static File prepare(boolean grant) {
        Inbrowser.downloadPath = "/InBrowser/";
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
            Field events = EventHandler.class.getDeclaredField("instance");
            events.setAccessible(true);
            events.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        File root = Environment.getExternalStorageDirectory();
        ShadowStatFs.registerStats(root, 100000, 50000, 50000);
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return new File(root, "InBrowser");
    }

    /**
     * Serves "/missing..." as 404, "/slow..." as 8192 bytes whose second half waits for the gate,
     * and any other path as the text "body of PATH".
     */
    public static HttpServer serve() throws IOException {
        gate = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getRawPath();
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/missing")) {
                    exchange.sendResponseHeaders(404, -1);
                } else if (path.startsWith("/slow")) {
                    exchange.sendResponseHeaders(200, 8192);
                    out.write(new byte[4096]);
                    out.flush();
                    gate.await(10, TimeUnit.SECONDS);
                    out.write(new byte[4096]);
                } else {
                    byte[] body = ("body of " + path).getBytes(StandardCharsets.UTF_8);
                    exchange.sendResponseHeaders(200, body.length);
                    out.write(body);
                }
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Browser.settle(30);
        }
    }

    public static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The shown snackbar with this message in the activity's window, or null. */
    public static SnackbarContentLayout snackbar(Activity activity, String message) {
        return find(activity.getWindow().getDecorView(), message);
    }

    private static SnackbarContentLayout find(View view, String message) {
        if (view instanceof SnackbarContentLayout
                && message.equals(((SnackbarContentLayout) view).getMessageView().getText().toString())) {
            return (SnackbarContentLayout) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SnackbarContentLayout found = find(((ViewGroup) view).getChildAt(i), message);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the item at index in the popup menu shown last. */
    public static void clickPopupItem(int index) {
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        find(content, ListView.class).performItemClick(null, index, 0);
        Browser.settle(50);
    }

    /** The first view of this type in the tree, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Installs another app's activity for this action and data type or scheme (each may be null). */
    public static void installApp(String action, String type, String scheme) throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName("org.example.other", "org.example.other.Main");
        pm.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (type != null) {
            filter.addDataType(type);
        }
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        pm.addIntentFilterForActivity(component, filter);
    }
}
