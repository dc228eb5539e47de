/*
 * Robolectric tests of the file browser activity. One test fills the download folder through
 * Storage and checks the listing, the activity each file type starts, and the row menu actions.
 * The other checks that the list still refreshes after a running download and a viewer round trip.
 * Rows are found by name through position, which skips the header row, and click and menu act on
 * that row; started intents are read back from the shadow application.
 */
package nu.draranor.inbrowser.lib;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import nu.draranor.inbrowser.lib.activity.FilebrowserActivity;
import nu.draranor.inbrowser.lib.activity.ImageActivity;
import nu.draranor.inbrowser.lib.activity.VideoActivity;
import nu.draranor.inbrowser.lib.async.DownloadAsyncTask;
import nu.draranor.inbrowser.lib.model.FileModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FilebrowserTest {

    /**
     * Each file's expected content URI is this prefix plus its name, e.g. PROVIDER + "photo.png".
     */
    private static final String PROVIDER = "content://nu.draranor.inbrowser.provider/inbrowser/";

    // The legacy file browser lists the download folder under a header; an image opens
    // in ImageActivity, a video in VideoActivity, another file in another app after the leaving
    // dialog; a row's menu opens as and shares it through the FileProvider and deletes it.
    @Test
    public void listsTheDownloadFolderAndOpensItems() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File folder = Storage.prepare(true);
        Storage.write(new File(folder, "photo.png"), "x");
        Storage.write(new File(folder, "clip.mp4"), "x");
        Storage.write(new File(folder, "notes.txt"), "x");
        Browser.start(null);
        FilebrowserActivity browser = Robolectric.buildActivity(FilebrowserActivity.class,
                new Intent(app, FilebrowserActivity.class)).setup().get();
        Browser.settle(50);

        assertEquals("  Downloads", ((Toolbar) browser.findViewById(R.id.action_bar)).getTitle().toString());
        ListView list = browser.getListView();
        ListAdapter adapter = list.getAdapter();
        // Four entries: the header at position 0, whose item is null, plus the three files.
        assertEquals(4, adapter.getCount());
        assertNull(adapter.getItem(0));
        View header = adapter.getView(0, null, list);
        assertEquals("Downloaded files", ((TextView) header.findViewById(R.id.textHeader)).getText().toString());

        click(list, "photo.png");
        // getNextStartedActivity pops intents in order, so each click is checked against its own
        // intent.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, ImageActivity.class), started.getComponent());
        assertEquals(Uri.parse(PROVIDER + "photo.png"), started.getData());
        assertEquals("photo.png", started.getStringExtra("title"));

        click(list, "clip.mp4");
        started = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, VideoActivity.class), started.getComponent());
        assertEquals(Uri.parse(PROVIDER + "clip.mp4"), started.getData());

        // A text/plain viewer is registered first so the intent for notes.txt resolves; the
        // leaving dialog must be confirmed before it starts.
        Storage.installApp(Intent.ACTION_VIEW, "text/plain", null);
        click(list, "notes.txt");
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(PROVIDER + "notes.txt"), started.getData());
        assertEquals("text/plain", started.getType());

        // Open as and share need a content-scheme viewer and a chooser to resolve; share wraps its
        // intent in the chooser's EXTRA_INTENT, whose EXTRA_STREAM holds the file URI.
        Storage.installApp(Intent.ACTION_VIEW, null, "content");
        Storage.installApp(Intent.ACTION_CHOOSER, null, null);
        menu(list, "notes.txt", 0);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(Uri.parse(PROVIDER + "notes.txt"), shadowOf(app).getNextStartedActivity().getData());
        menu(list, "notes.txt", 1);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse(PROVIDER + "notes.txt"), share.getParcelableExtra(Intent.EXTRA_STREAM));

        menu(list, "notes.txt", 4);
        MaterialDialog delete = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Delete asks by file name; after OK the file is gone and the list drops from 4 to 3
        // entries.
        assertEquals("Delete notes.txt?", delete.getContentView().getText().toString());
        delete.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(new File(folder, "notes.txt").exists());
        assertEquals(3, list.getAdapter().getCount());
    }

    // With a download running, the list still refreshes after a viewer opened from it.
    @Test
    public void keepsRefreshingAfterAViewer() throws Exception {
        HttpServer server = Storage.serve();
        Storage.prepare(true);
        Inbrowser inbrowser = Browser.start(null).get();
        DownloadAsyncTask.confirmCreateAndExecute(inbrowser, Storage.url(server, "/slow/clip.mp4"));
        // Waits until the download reports 50 percent, and only after the viewer round trip counts
        // down Storage.gate and waits until no download runs.
        Storage.await(() -> "50".equals(DownloadAsyncTask.getTask("clip.mp4").getProgressPercentage()));
        ActivityController<FilebrowserActivity> browser = Robolectric.buildActivity(FilebrowserActivity.class).setup();
        ListView list = browser.get().getListView();
        // Three entries while downloading and two once done, so reaching 2 proves the list
        // refreshed after the stop and resume.
        assertEquals(3, list.getAdapter().getCount());
        click(list, "clip.mp4");
        // Full stop and restart, as when the viewer opened by the click is closed.
        browser.pause().stop().restart().start().resume();
        Storage.gate.countDown();
        Storage.await(() -> DownloadAsyncTask.getNumberOfDownloadsRunning() == 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, list.getAdapter().getCount());
        server.stop(0);
    }

    /**
     * Linear search by name; the null header item is skipped, and a missing name fails with an
     * AssertionError carrying it.
     */
    private static int position(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            FileModel item = (FileModel) list.getAdapter().getItem(i);
            if (item != null && name.equals(item.getName())) {
                return i;
            }
        }
        throw new AssertionError(name);
    }

    /**
     * Builds a fresh row view for the position and performs an item click with id 0 on the list's
     * listener.
     */
    private static void click(ListView list, String name) {
        int position = position(list, name);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    /** Opens the row's menu and clicks its item at index (open as, share, rename, move, delete). */
    private static void menu(ListView list, String name, int index) {
        row(list, name).findViewById(R.id.downloadsOverflowButton).performClick();
        Storage.clickPopupItem(index);
    }

    /** The laid-out row showing this name. */
    private static View row(ListView list, String name) {
        // ListView children hold only laid-out rows, so the position is offset by the first
        // visible one; position 3 with first visible 0 is child 3, and a row off screen gives
        // null.
        return list.getChildAt(position(list, name) - list.getFirstVisiblePosition());
    }
}
