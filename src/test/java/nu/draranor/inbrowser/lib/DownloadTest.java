/*
 * Checks DownloadAsyncTask as the browser drives it: the page download prompt, the storage
 * permission request, the replace prompt, file naming from the URL, duplicate refusal, and error
 * reports. Each test gets a local server from Storage.serve, stopped in teardown.
 * Storage.prepare's flag decides whether storage access is already granted, as the permission
 * request in the second test shows. The /slow paths stop at half until Storage.gate is counted
 * down, which the 50% waits and the 8192-byte result show.
 */
package nu.draranor.inbrowser.lib;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.design.widget.SnackbarContentLayout;
import android.support.v4.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import nu.draranor.inbrowser.lib.async.DownloadAsyncTask;
import nu.draranor.inbrowser.lib.fragment.DownloadsFragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = Storage.serve();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    // A page's download is confirmed, written to the download folder, and the done
    // snackbar's Downloads action opens the downloads screen.
    @Test
    public void pageDownloadIsConfirmedWrittenAndOpensDownloads() throws Exception {
        // A fresh download folder with storage access granted.
        File folder = Storage.prepare(true);
        Inbrowser inbrowser = Browser.start(null).get();
        String url = Storage.url(server, "/files/report.txt");

        // Calls the WebView's DownloadListener directly, as a page starting a download would, with
        // an attachment disposition and a length of 100.
        shadowOf(Browser.tabs(inbrowser).getCurrentFocusedTabWebview()).getDownloadListener()
                .onDownloadStart(url, "agent", "attachment", "text/plain", 100);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The prompt names the file with a leading slash.
        assertEquals("Download /report.txt?", dialog.getContentView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        // Waits until no download is running, so the file is complete before it is read.
        Storage.await(() -> DownloadAsyncTask.getNumberOfDownloadsRunning() == 0);
        File file = new File(folder, "report.txt");
        assertEquals("body of /files/report.txt", Storage.read(file));

        // The done snackbar is found by its text; its action opens the downloads screen.
        SnackbarContentLayout snackbar = Storage.snackbar(inbrowser, "Downloaded report.txt");
        assertNotNull(snackbar);
        assertEquals("Downloads", snackbar.getActionView().getText().toString());
        snackbar.getActionView().performClick();
        // Settles so the fragment transaction started by the action completes before main_ui is
        // read.
        Browser.settle(50);
        Fragment shown = inbrowser.getSupportFragmentManager().findFragmentById(R.id.main_ui);
        assertTrue(shown instanceof DownloadsFragment);
    }

    // Without storage access the download asks for it (request 1) and a refusal is shown;
    // a file that exists is kept when the replace dialog is canceled.
    @Test
    public void asksForStorageAndBeforeReplacing() throws Exception {
        // Access is not granted, and a file of the same name already holds "old".
        File file = Storage.write(new File(Storage.prepare(false), "data.txt"), "old");
        Inbrowser inbrowser = Browser.start(null).get();
        String url = Storage.url(server, "/data.txt");
        shadowOf(Browser.tabs(inbrowser).getCurrentFocusedTabWebview()).getDownloadListener()
                .onDownloadStart(url, "agent", null, "text/plain", 10);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(inbrowser).getLastRequestedPermission();
        // Storage is requested with request code 1, which the result call below answers.
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        Browser.settle(50);
        // While access is requested, a snackbar explains why and the replace prompt for the
        // existing file appears.
        assertNotNull(Storage.snackbar(inbrowser, "InBrowser needs storage access to save downloads."));
        MaterialDialog replace = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("data.txt already exists. Replace it?", replace.getContentView().getText().toString());
        // Canceling the replace prompt keeps the old file; the denial then only reports that
        // downloads are off.
        replace.getActionButton(DialogAction.NEGATIVE).performClick();
        inbrowser.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        Browser.settle(50);
        assertNotNull(Storage.snackbar(inbrowser, "Storage access denied: downloads are off"));
        assertEquals("old", Storage.read(file));
        // Nothing was started, so no download is running.
        assertEquals(0, DownloadAsyncTask.getNumberOfDownloadsRunning());
    }

    // Rule: the file name is the URL's last path segment, decoded and cut after any
    // separator, without the query; no segment, "." or ".." give UnknownFileName.
    @Test
    public void namesTheFileFromTheUrl() throws Exception {
        File folder = Storage.prepare(true);
        Inbrowser inbrowser = Browser.start(null).get();

        // No prompt is clicked, because no file of that name exists yet. "%2F" decodes to "/", so
        // "b/c d.txt" is cut to "c d.txt" and the query is dropped; the server still sees the
        // encoded path.
        DownloadAsyncTask.confirmCreateAndExecute(inbrowser, Storage.url(server, "/a/b%2Fc%20d.txt?x=1"));
        Storage.await(() -> DownloadAsyncTask.getNumberOfDownloadsRunning() == 0);
        assertEquals("body of /a/b%2Fc%20d.txt", Storage.read(new File(folder, "c d.txt")));

        // A URL with no path segment falls back to UnknownFileName.
        DownloadAsyncTask.confirmCreateAndExecute(inbrowser, Storage.url(server, "/"));
        Storage.await(() -> DownloadAsyncTask.getNumberOfDownloadsRunning() == 0);
        assertEquals("body of /", Storage.read(new File(folder, "UnknownFileName")));

        // "%2E%2E" decodes to "..", which also gives UnknownFileName; that file now exists, so a
        // replace prompt appears.
        DownloadAsyncTask.confirmCreateAndExecute(inbrowser, Storage.url(server, "/x/%2E%2E"));
        MaterialDialog replace = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("UnknownFileName already exists. Replace it?", replace.getContentView().getText().toString());
        // Accepting replaces the file, so it holds the third body and the folder still has two
        // entries.
        replace.getActionButton(DialogAction.POSITIVE).performClick();
        Storage.await(() -> DownloadAsyncTask.getNumberOfDownloadsRunning() == 0);
        assertEquals("body of /x/%2E%2E", Storage.read(new File(folder, "UnknownFileName")));
        assertEquals(2, folder.list().length);
    }

    // Rule: a second download of a running file name is refused and leaves the running
    // one alone; an invalid address, a 404 and a full storage leave no file and say why.
    @Test
    public void refusesDuplicatesAndReportsErrors() throws Exception {
        File folder = Storage.prepare(true);
        Inbrowser inbrowser = Browser.start(null).get();
        String url = Storage.url(server, "/slow/big.bin");

        DownloadAsyncTask.confirmCreateAndExecute(inbrowser, url);
        // Waits until the slow response has delivered half, so the download is running when the
        // duplicate is tried.
        Storage.await(() -> "50".equals(DownloadAsyncTask.getTask("big.bin").getProgressPercentage()));
        DownloadAsyncTask running = DownloadAsyncTask.getTask("big.bin");
        // The partial big.bin already exists, so this asks to replace; accepting leads to the
        // refusal toast.
        DownloadAsyncTask.confirmCreateAndExecute(inbrowser, url);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Storage.await(() -> "big.bin is already downloading".equals(ShadowToast.getTextOfLatestToast()));
        // The first task stays registered under the name; the duplicate did not take its place.
        assertSame(running, DownloadAsyncTask.getTask("big.bin"));
        // Releases the paused response, so the first download finishes with all 8192 bytes.
        Storage.gate.countDown();
        Storage.await(() -> !running.isRunning());
        assertEquals(8192, new File(folder, "big.bin").length());
        assertEquals(0, DownloadAsyncTask.getNumberOfDownloadsRunning());

        // An address that cannot be parsed is reported by toast.
        DownloadAsyncTask.confirmCreateAndExecute(inbrowser, "nonsense");
        Storage.await(() -> "Invalid download address".equals(ShadowToast.getTextOfLatestToast()));

        // A 404 ends the download and shows an error snackbar once the browser settles.
        DownloadAsyncTask.confirmCreateAndExecute(inbrowser, Storage.url(server, "/missing/gone.txt"));
        Storage.await(() -> DownloadAsyncTask.getNumberOfDownloadsRunning() == 0);
        Browser.settle(50);
        assertNotNull(Storage.snackbar(inbrowser, "An error stopped the download"));

        // 100 blocks with none free or available makes the space check fail before any file is
        // written.
        ShadowStatFs.registerStats(folder.getParentFile(), 100, 0, 0);
        DownloadAsyncTask.confirmCreateAndExecute(inbrowser, Storage.url(server, "/full.txt"));
        Storage.await(() -> "Not enough space on the device".equals(ShadowToast.getTextOfLatestToast()));
        // Only big.bin remains, so none of the failed downloads left a file.
        assertArrayEquals(new String[]{"big.bin"}, folder.list());
    }
}
