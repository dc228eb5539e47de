/*
 * Checks the WebView long-press menu for an image, a link and the page, and what each item does.
 * Each test sets a hit-test result on the focused tab's WebView, opens the menu, picks an item by
 * its label, and then checks the clipboard, downloaded files, tab count, started intents, toasts
 * or snack events. Setup starts a loopback HTTP server that answers every path with "body of
 * <path>", grants storage permission, starts the browser and opens one page. The snack listener
 * sits on the shared EventHandler instance, so teardown must remove it or later tests would keep
 * adding to this instance's list.
 */
package nu.draranor.inbrowser.lib;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nu.draranor.inbrowser.lib.async.DownloadAsyncTask;
import nu.draranor.inbrowser.lib.controller.TabController;
import nu.draranor.inbrowser.lib.handler.EventHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContextMenuTest {

    /**
     * Text of every SnackEvent in arrival order; the tests read the last element as the latest
     * message.
     */
    private final List<String> snacks = new ArrayList<>();
    private final EventHandler.EventListener<EventHandler.SnackEvent> snackListener = e -> snacks.add(e.getSnackText());
    private HttpServer server;
    private Inbrowser inbrowser;
    private TabController tabs;

    @Before
    public void startBrowser() throws Exception {
        EventHandler.getInstance().registerListener(EventHandler.SnackEvent.class, snackListener);
        // Port 0 lets the system pick a free port, which the tests read back with
        // getAddress().getPort(); a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The body echoes the request path, so a downloaded file can be matched to its URL:
            // "/pic.png" gives "body of /pic.png".
            byte[] body = ("body of " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            // The length is fixed in advance to the body's byte count, so the client reads exactly
            // this many bytes.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Without this grant, a save from the menu would stop at a permission request instead of
        // writing the file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        inbrowser = Browser.start(null).get();
        tabs = Browser.tabs(inbrowser);
        // This page stays current when a link opens in the background, which the first test
        // checks.
        tabs.openUrlInCurrentTab("https://example.org/page");
    }

    @After
    public void stop() {
        server.stop(0);
        EventHandler.getInstance().deRegisterListener(snackListener);
    }

    // The page context menu for an image, a link and the page, and each of its items.
    @Test
    public void contextMenuItemsDoTheirActions() throws Exception {
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Registers block counts for the download folder so the free-space check sees room for the
        // two downloads below.
        ShadowStatFs.registerStats(Inbrowser.getDownloadPath(), 1000, 1000, 1000);

        // An image hit gives exactly two items, save and copy, in this order.
        AlertDialog menu = longPress(HitTestResult.IMAGE_TYPE, base + "/pic.png");
        assertEquals(Arrays.asList(text(R.string.save_image), text(R.string.copy_image_url)), items(menu));
        pick(menu, R.string.copy_image_url);
        assertEquals(base + "/pic.png", clipboard());
        // An image inside a link also offers save image; the file is named after the URL's last
        // segment.
        pick(longPress(HitTestResult.SRC_IMAGE_ANCHOR_TYPE, base + "/pic.png"), R.string.save_image);
        assertEquals("body of /pic.png", downloaded("pic.png"));

        // A link hit gives four items in this order.
        menu = longPress(HitTestResult.SRC_ANCHOR_TYPE, base + "/doc.txt");
        assertEquals(Arrays.asList(text(R.string.save_link), text(R.string.copy_url), text(R.string.open_link_new_tab),
                text(R.string.open_link_new_tab_background)), items(menu));
        pick(menu, R.string.save_link);
        assertEquals("body of /doc.txt", downloaded("doc.txt"));
        pick(longPress(HitTestResult.SRC_ANCHOR_TYPE, "https://example.org/link"), R.string.copy_url);
        assertEquals("https://example.org/link", clipboard());
        // A background tab raises the count from 1 to 2 and leaves the current URL on /page.
        pick(longPress(HitTestResult.SRC_ANCHOR_TYPE, "https://example.org/back"), R.string.open_link_new_tab_background);
        assertEquals(2, tabs.getTabs().size());
        assertEquals("https://example.org/page", tabs.getCurrentURL());
        // A foreground tab raises the count to 3 and becomes current, so the page items below act
        // on /front.
        pick(longPress(HitTestResult.SRC_ANCHOR_TYPE, "https://example.org/front"), R.string.open_link_new_tab);
        assertEquals(3, tabs.getTabs().size());
        assertEquals("https://example.org/front", tabs.getCurrentURL());

        // UNKNOWN_TYPE with no extra is treated as a press on the page itself.
        menu = longPress(HitTestResult.UNKNOWN_TYPE, null);
        assertEquals(Arrays.asList(text(R.string.copy_page_url), text(R.string.share), text(R.string.open_in_default_browser),
                text(R.string.copy_text)), items(menu));
        pick(menu, R.string.copy_page_url);
        assertEquals("https://example.org/front", clipboard());
        // Share and open in default browser first ask to leave; the intent is started only after
        // confirmLeaving accepts.
        pick(longPress(HitTestResult.UNKNOWN_TYPE, null), R.string.share);
        confirmLeaving();
        Intent share = shadowOf(inbrowser).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://example.org/front", share.getStringExtra(Intent.EXTRA_TEXT));
        pick(longPress(HitTestResult.UNKNOWN_TYPE, null), R.string.open_in_default_browser);
        confirmLeaving();
        Intent view = shadowOf(inbrowser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/front", view.getDataString());
        // Copy text does not copy; it shows a toast asking the user to select text.
        pick(longPress(HitTestResult.UNKNOWN_TYPE, null), R.string.copy_text);
        assertEquals(text(R.string.select_text_for_copy_new), ShadowToast.getTextOfLatestToast());
    }

    // Rules: a home link is not copied; a new tab for an empty link is not opened; an edit
    // field gets no menu; after "copy text" the next long press (the text selection) opens no
    // menu, the one after does; a search page is not copied, shared or opened elsewhere.
    @Test
    public void contextMenuRefusalsAndSuppression() {
        // The home URL is refused, and the refusal arrives as a snack event, not a toast.
        pick(longPress(HitTestResult.SRC_ANCHOR_TYPE, Inbrowser.HOME_URL), R.string.copy_url);
        assertEquals(text(R.string.unable_to_copy_url), snacks.get(snacks.size() - 1));

        // An empty link opens no tab, so the count stays at the one tab from setup.
        pick(longPress(HitTestResult.SRC_ANCHOR_TYPE, ""), R.string.open_link_new_tab);
        assertEquals(1, tabs.getTabs().size());

        // Comparing the latest dialog before and after shows that no new menu was created for an
        // edit field.
        Dialog before = ShadowDialog.getLatestDialog();
        shadowOf(tabs.getCurrentFocusedTabWebview()).setHitTestResult(ShadowWebView.createHitTestResult(HitTestResult.EDIT_TEXT_TYPE, null));
        tabs.getCurrentFocusedTabWebview().showContextMenu();
        assertSame(before, ShadowDialog.getLatestDialog());

        // Copy text makes the next long press, the text selection, open nothing; the press after
        // it builds a new menu.
        pick(longPress(HitTestResult.UNKNOWN_TYPE, null), R.string.copy_text);
        before = ShadowDialog.getLatestDialog();
        tabs.getCurrentFocusedTabWebview().showContextMenu();
        assertSame(before, ShadowDialog.getLatestDialog());
        assertNotEquals(before, longPress(HitTestResult.UNKNOWN_TYPE, null));

        // On a search results page the three page items refuse; open in default browser reports by
        // toast, the other two by snack event.
        tabs.openUrlInCurrentTab("https://search.yahoo.com/search?p=cats");
        pick(longPress(HitTestResult.UNKNOWN_TYPE, null), R.string.copy_page_url);
        assertEquals(text(R.string.unable_to_copy_url), snacks.get(snacks.size() - 1));
        pick(longPress(HitTestResult.UNKNOWN_TYPE, null), R.string.open_in_default_browser);
        assertEquals(text(R.string.unable_to_open_in_default), ShadowToast.getTextOfLatestToast());
        pick(longPress(HitTestResult.UNKNOWN_TYPE, null), R.string.share);
        assertEquals(text(R.string.unable_to_share), snacks.get(snacks.size() - 1));
        // Null means no activity was started by any of the refused items.
        assertNull(shadowOf(inbrowser).getNextStartedActivity());
    }

    /**
     * Resolves labels through the activity, so comparisons use the same strings the menu shows.
     */
    private String text(int id) {
        return inbrowser.getString(id);
    }

    /** Long-presses the focused page where the WebView reports the given hit; returns the menu. */
    private AlertDialog longPress(int type, String extra) {
        WebView webView = tabs.getCurrentFocusedTabWebview();
        // The hit result must be set before showContextMenu, because the menu is built from it.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
        webView.showContextMenu();
        // If no menu opens, this returns the previous dialog; the refusal test relies on that when
        // it compares dialogs.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Reads item labels from the dialog's list adapter in display order, using each item's
     * toString.
     */
    private static List<String> items(AlertDialog menu) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            items.add(menu.getListView().getAdapter().getItem(i).toString());
        }
        return items;
    }

    private void pick(AlertDialog menu, int title) {
        // Items are found by label, so the tests do not depend on positions; a missing label fails
        // with its text.
        int position = items(menu).indexOf(text(title));
        if (position < 0) {
            fail("no menu item " + text(title));
        }
        shadowOf(menu).clickOnItem(position);
        // Settles the browser after the click so the assertions see what the item did.
        Browser.settle(0);
    }

    private void confirmLeaving() {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The title is the leaving string formatted with the app name; the positive button then
        // lets the intent start.
        assertEquals(inbrowser.getString(R.string.leaving_inbrowser_title, text(R.string.app_name)), dialog.getTitleView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    private String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) inbrowser.getSystemService(Context.CLIPBOARD_SERVICE);
        // Returns the text of the primary clip's first item.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** Waits for the download of the named file to finish and returns what was written. */
    private static String downloaded(String name) throws Exception {
        // The name is joined to the download path by plain string concatenation.
        File file = new File(Inbrowser.getDownloadPath() + name);
        // Polls up to 100 times, settling 20 between checks, until the file has content and no
        // download is running; the file is read even if the limit runs out first.
        for (int i = 0; i < 100 && !(file.length() > 0 && DownloadAsyncTask.getNumberOfDownloadsRunning() == 0); i++) {
            Browser.settle(20);
        }
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
