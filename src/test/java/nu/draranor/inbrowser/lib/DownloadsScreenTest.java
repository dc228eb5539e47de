/*
 * Checks DownloadsFragment: the listing of the download folder with counts and sizes, opening each
 * kind of file, the row menu, creating folders, and showing and canceling a running download, plus
 * FileModel's sort order. Files are written before the browser starts, and the screen is opened
 * through gotoDownloads. Content URIs are expected as PROVIDER plus the path relative to the
 * download folder. Teardown counts down Storage.gate so a paused slow response does not stay
 * blocked after the test.
 */
package nu.draranor.inbrowser.lib;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import nu.draranor.inbrowser.lib.activity.ImageActivity;
import nu.draranor.inbrowser.lib.activity.VideoActivity;
import nu.draranor.inbrowser.lib.async.DownloadAsyncTask;
import nu.draranor.inbrowser.lib.fragment.DownloadsFragment;
import nu.draranor.inbrowser.lib.model.FileModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadsScreenTest {

    /**
     * Paths relative to the download folder are appended, e.g. "box/b.txt" for a file in the
     * subfolder box.
     */
    private static final String PROVIDER = "content://nu.draranor.inbrowser.provider/inbrowser/";

    private Application app;
    private File folder;
    private Inbrowser inbrowser;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A fresh download folder with storage access granted, before each test.
        folder = Storage.prepare(true);
    }

    @After
    public void tearDown() {
        Storage.gate.countDown();
    }

    // The screen lists the download folder with its stats; a folder opens in the screen,
    // an image in ImageActivity, a video in VideoActivity, other files in another app through
    // the FileProvider (after the leaving dialog), or a snackbar when no app or type fits.
    @Test
    public void listsTheFolderAndOpensEachKind() throws Exception {
        // Writing a nested file also creates the folder pics, so the root has 1 folder and 4
        // files.
        Storage.write(new File(folder, "pics/inner.txt"), "x");
        // 1536 characters show as "1.50 KB", since 1536 / 1024 = 1.5.
        Storage.write(new File(folder, "photo.png"), new String(new char[1536]));
        Storage.write(new File(folder, "clip.mp4"), "x");
        Storage.write(new File(folder, "notes.txt"), "x");
        Storage.write(new File(folder, "data.zzz"), "x");
        inbrowser = Browser.start(null).get();
        DownloadsFragment screen = open();

        assertEquals("Downloads", text(screen.getView(), R.id.filebrowserPath));
        assertEquals("1 folders, 4 files.", text(screen.getView(), R.id.filebrowserPathStatistics));
        assertEquals("1.50 KB, ", text(row(screen, "photo.png"), R.id.fileitemsizetext));
        // Folder rows show empty size text.
        assertEquals("", text(row(screen, "pics"), R.id.fileitemsizetext));

        // Images open in ImageActivity with the provider URI and the file name as the title.
        row(screen, "photo.png").performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, ImageActivity.class), started.getComponent());
        assertEquals(Uri.parse(PROVIDER + "photo.png"), started.getData());
        assertEquals("photo.png", started.getStringExtra("title"));

        row(screen, "clip.mp4").performClick();
        started = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, VideoActivity.class), started.getComponent());
        assertEquals(Uri.parse(PROVIDER + "clip.mp4"), started.getData());

        // With no app installed for this type, a snackbar explains and no leaving dialog is shown.
        row(screen, "data.zzz").performClick();
        Browser.settle(50);
        assertNotNull(Storage.snackbar(inbrowser, "Unable to open the file"));
        assertNull(ShadowDialog.getLatestDialog());

        // Once a viewer exists, a text file first asks to leave, then starts ACTION_VIEW with the
        // MIME type and a read grant for the URI.
        installViewer();
        row(screen, "notes.txt").performClick();
        MaterialDialog leaving = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Leave InBrowser?", leaving.getTitleView().getText().toString());
        leaving.getActionButton(DialogAction.POSITIVE).performClick();
        started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(PROVIDER + "notes.txt"), started.getData());
        assertEquals("text/plain", started.getType());
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // A folder opens a new DownloadsFragment for that folder in main_ui.
        row(screen, "pics").performClick();
        Browser.settle(50);
        DownloadsFragment sub = shown();
        assertEquals("pics", text(sub.getView(), R.id.filebrowserPath));
        assertEquals("0 folders, 1 files.", text(sub.getView(), R.id.filebrowserPathStatistics));
        assertNotNull(row(sub, "inner.txt"));
    }

    // The row menu opens a file as, shares, renames, moves and deletes; the button adds
    // a folder. In a subfolder the menu acts on the subfolder's files.
    @Test
    public void rowMenuAndNewFolder() throws Exception {
        Storage.write(new File(folder, "a.txt"), "a");
        Storage.write(new File(folder, "b.txt"), "b");
        new File(folder, "box").mkdirs();
        // The viewer is installed before the browser starts.
        installViewer();
        inbrowser = Browser.start(null).get();
        DownloadsFragment screen = open();

        // Index 0, open as, shows a dialog whose positive button starts ACTION_VIEW.
        menu(screen, "a.txt", 0);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(PROVIDER + "a.txt"), started.getData());

        // Share starts a chooser whose EXTRA_INTENT is the SEND intent carrying the file's URI.
        menu(screen, "a.txt", 1);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.parse(PROVIDER + "a.txt"), share.getParcelableExtra(Intent.EXTRA_STREAM));

        rename(screen, "a.txt", "c.txt");
        assertEquals("a", Storage.read(new File(folder, "c.txt")));
        assertNotNull(Storage.snackbar(inbrowser, "Renamed to c.txt"));
        assertNotNull(row(screen, "c.txt"));

        // Index 3, move, lists one target, the only folder box; picking it moves the file there.
        menu(screen, "b.txt", 3);
        MaterialDialog move = (MaterialDialog) ShadowDialog.getLatestDialog();
        ListView targets = move.getListView();
        assertEquals(1, targets.getAdapter().getCount());
        targets.performItemClick(targets.getAdapter().getView(0, null, targets), 0, 0);
        Browser.settle(50);
        assertEquals("b", Storage.read(new File(folder, "box/b.txt")));
        assertFalse(new File(folder, "b.txt").exists());
        assertNull(row(screen, "b.txt"));

        // In the subfolder, menu actions use the subfolder's paths, so the URI includes "box/".
        row(screen, "box").performClick();
        Browser.settle(50);
        DownloadsFragment box = shown();
        menu(box, "b.txt", 0);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(Uri.parse(PROVIDER + "box/b.txt"), shadowOf(app).getNextStartedActivity().getData());
        rename(box, "b.txt", "d.txt");
        assertEquals("b", Storage.read(new File(folder, "box/d.txt")));
        // Pops back to the root screen, which the delete and new-folder steps below use.
        inbrowser.getSupportFragmentManager().popBackStackImmediate();
        Browser.settle(50);

        // Index 4 deletes; for a folder the dialog is titled "Delete folder?", and the folder is
        // removed along with the file renamed inside it.
        menu(screen, "box", 4);
        MaterialDialog delete = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete folder?", delete.getTitleView().getText().toString());
        delete.getActionButton(DialogAction.POSITIVE).performClick();
        Browser.settle(50);
        assertFalse(new File(folder, "box").exists());
        assertNull(row(screen, "box"));

        // The same name is entered twice: the first creation succeeds and the second reports
        // failure.
        for (String message : new String[]{"Folder new created", "Unable to create folder new"}) {
            screen.getView().findViewById(R.id.downloads_fab).performClick();
            MaterialDialog input = (MaterialDialog) ShadowDialog.getLatestDialog();
            input.getInputEditText().setText("new");
            input.getActionButton(DialogAction.POSITIVE).performClick();
            Browser.settle(50);
            assertNotNull(message, Storage.snackbar(inbrowser, message));
        }
        assertTrue(new File(folder, "new").isDirectory());
        assertNotNull(row(screen, "new"));
    }

    // A running download shows its progress under current downloads; a long
    // press and Yes cancel it, its partial file is removed at once, and a snackbar says so.
    @Test
    public void showsProgressAndCancelsARunningDownload() throws Exception {
        // A local server for this test only, stopped at the end.
        HttpServer server = Storage.serve();
        inbrowser = Browser.start(null).get();
        String url = Storage.url(server, "/slow/movie.bin");
        DownloadAsyncTask.confirmCreateAndExecute(inbrowser, url);
        // Waits for half the slow response, so the download is still running when the screen
        // opens.
        Storage.await(() -> "50".equals(DownloadAsyncTask.getTask("movie.bin").getProgressPercentage()));
        DownloadAsyncTask task = DownloadAsyncTask.getTask("movie.bin");
        DownloadsFragment screen = open();

        // The current downloads list shows the name, the source URL and the progress.
        RecyclerView current = screen.getView().findViewById(R.id.downloaded_current_list_recyclerview);
        View row = current.getChildAt(0);
        assertEquals("movie.bin", text(row, R.id.fileitemtext));
        assertEquals(url, text(row, R.id.fileitemsubtext));
        assertEquals("50%", text(row, R.id.fileitemprogress));

        // A long press asks to cancel; accepting removes the partial file and the running count at
        // once, while the paused response is still open.
        row.performLongClick();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Cancel the download of movie.bin?", confirm.getContentView().getText().toString());
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(new File(folder, "movie.bin").exists());
        assertEquals(0, DownloadAsyncTask.getNumberOfDownloadsRunning());

        // Releasing the response ends the task; the file stays absent and the cancel snackbar
        // appears.
        Storage.gate.countDown();
        Storage.await(() -> !task.isRunning());
        Browser.settle(50);
        assertNotNull(Storage.snackbar(inbrowser, "Download canceled"));
        assertFalse(new File(folder, "movie.bin").exists());
        server.stop(0);
    }

    // Rule: folders sort before files, whichever comes first in the list.
    @Test
    public void foldersSortBeforeFiles() {
        // The file comes first in the list and has the later date, so putting box first follows
        // the folder rule, not input order or date.
        FileModel file = new FileModel("a.txt", new Date(2), null, 0, 0, null, 1L, false);
        FileModel box = new FileModel("box", new Date(1), null, 0, 0, null, 0L, true);
        List<FileModel> list = new ArrayList<>(Arrays.asList(file, box));
        Collections.sort(list);
        assertEquals(Arrays.asList(box, file), list);
    }

    private DownloadsFragment open() {
        // Settles so the fragment transaction completes before main_ui is read.
        inbrowser.gotoDownloads();
        Browser.settle(50);
        return shown();
    }

    private DownloadsFragment shown() {
        return (DownloadsFragment) inbrowser.getSupportFragmentManager().findFragmentById(R.id.main_ui);
    }

    /** An app that views text and files, and the system's share chooser. */
    private static void installViewer() throws Exception {
        Storage.installApp(Intent.ACTION_VIEW, "text/plain", null);
        Storage.installApp(Intent.ACTION_VIEW, null, "content");
        Storage.installApp(Intent.ACTION_CHOOSER, null, null);
    }

    /** Opens the row's menu and clicks its item at index (open as, share, rename, move, delete). */
    private void menu(DownloadsFragment screen, String name, int index) {
        row(screen, name).findViewById(R.id.downloadsOverflowButton).performClick();
        // Clicks the popup item at this index in the row menu just opened.
        Storage.clickPopupItem(index);
    }

    private void rename(DownloadsFragment screen, String from, String to) {
        // Index 2 opens the rename dialog, whose field starts with the current name.
        menu(screen, from, 2);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        TextView field = dialog.getCustomView().findViewById(R.id.file_rename_edit);
        assertEquals(from, field.getText().toString());
        field.setText(to);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Browser.settle(50);
    }

    /** The laid-out row of the downloaded files list showing this name, or null. */
    private static View row(DownloadsFragment screen, String name) {
        RecyclerView list = screen.getView().findViewById(R.id.downloaded_list_recyclerview);
        // Only laid-out children are searched, so a row outside the visible area is not found and
        // gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), R.id.fileitemtext))) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
