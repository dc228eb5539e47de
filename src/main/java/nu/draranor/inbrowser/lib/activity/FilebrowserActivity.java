/*
 * Lists the files in the download folder as FileModel entries held in mosaicFiles, each linked to
 * the DownloadAsyncTask of the same name if one exists, and shows them through a FileAdapter. A
 * repeating one-second task re-sorts the list and pushes it to the adapter while any download
 * runs; onStop cancels it and onRestart posts it again. Tapping a row opens videos and images in
 * in-app viewers and other types through an ACTION_VIEW intent with a FileProvider URI. A row's
 * overflow popup offers open, share, rename and delete, and a long press on the first rows offers
 * to cancel a download. Intents to outside apps can pass through confirmedStartActivity, which may
 * ask for confirmation first when Terminator is enabled.
 */
package nu.draranor.inbrowser.lib.activity;

import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StatFs;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.R;
import nu.draranor.inbrowser.lib.Terminator;
import nu.draranor.inbrowser.lib.adapter.FileAdapter;
import nu.draranor.inbrowser.lib.async.DownloadAsyncTask;
import nu.draranor.inbrowser.lib.broadcast.DelayedExitReciever;
import nu.draranor.inbrowser.lib.handler.ActivityHandler;
import nu.draranor.inbrowser.lib.handler.PreferencesHandler;
import nu.draranor.inbrowser.lib.model.FileModel;
import nu.draranor.inbrowser.util.Utils;

@SuppressWarnings("deprecation")
public class FilebrowserActivity extends ListActivity {

    /**
     * Set after an in-app video or image viewer is started and cleared on resume; while true,
     * onPause skips Terminator.onActivityPause.
     */
    private boolean keepAlive;

    /**
     * Shared by loading, the refresh task and the delete and cancel dialogs: loadFiles clears and
     * refills it, the refresh sorts it in place, and the dialogs remove items from it.
     */
    List<FileModel> mosaicFiles = new LinkedList<>();
    /**
     * Replaced by a new adapter on every loadFiles call, so code that reads this field always
     * works with the most recently built adapter.
     */
    FileAdapter listAdapter;

    private Handler mHandler = new Handler();
    /** The refresh below; onStop removes it and onRestart posts it again. */
    private Runnable mRefresh;
    private Toolbar mActionBar;

    /** Called when the activity is first created. */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.filebrowser_activity);
        // The screen stays on while this activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mActionBar = (Toolbar) findViewById(R.id.action_bar);
        mActionBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mActionBar.setTitle("  " + getString(R.string.downloads));
        final Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.md_nav_back);
        // Tints the back arrow with the primary color; SRC_ATOP keeps the arrow's shape and
        // replaces its color.
        upArrow.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        mActionBar.setNavigationIcon(upArrow);

        final File folder = new File(Inbrowser.getDownloadPath());
        // The mkdirs result is ignored here; listFiles later tries to create the folder again and
        // throws if it still cannot.
        folder.mkdirs();

        /* check Memory */
        long bytesAvailable = -1L;
        try {
            final StatFs stat = new StatFs(Inbrowser.getDownloadPath());
            // Both factors are cast to long before multiplying, so large volumes do not overflow
            // int, e.g. 4096-byte blocks times 1,000,000 free blocks gives 4,096,000,000 bytes.
            bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
        } catch (final IllegalArgumentException e) {
        }
        // -1 is left by a StatFs failure: a notice is shown and the file list is never loaded. A
        // full volume (zero) is still listed.
        if (bytesAvailable < 0) {
            Utils.showSnackBar(getString(R.string.unable_to_read_from_sd), Snackbar.LENGTH_SHORT, null);
        } else {
            try {
                // A load failure shows a notice and finishes the activity before any listener or
                // refresh task is set up.
                loadFiles(Inbrowser.getDownloadPath());
            } catch (Exception e) {
                Utils.showSnackBar(getString(R.string.unable_to_read_sd_file), Snackbar.LENGTH_SHORT, null);
                Log.w("Filebrowser", "Error loading files", e);
                finish();
                return;
            }

            getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(final AdapterView<?> adapterView, final View v, final int position, final long id) {
                    final FileModel item = listAdapter.getItem(position);

                    boolean handled = false;

                    if (item == null) {
                        handled = false;
                    } else {
                        // Only rows whose position is at most the number of running downloads get
                        // the cancel dialog: with two downloads running, positions 0 to 2 qualify.
                        // Any other non-null row is still reported as handled, which consumes the
                        // long press.
                        if (position < DownloadAsyncTask.getNumberOfDownloadsRunning() + 1) {
                            confirmCancelDownload(item);
                        }
                        handled = true;
                    }

                    return handled;
                }
            });

            // Update list sorting and progress bars
            mHandler.postDelayed(mRefresh = new Runnable() {

                @Override
                public void run() {
                    Collections.sort(mosaicFiles);

                    listAdapter.setFiles(mosaicFiles);
                    if (DownloadAsyncTask.getNumberOfDownloadsRunning() > 0) {
                        mHandler.postDelayed(this, 1000);
                    }
                }
            }, 1000);
        }
    }

    /**
     * Walks up from the clicked button: its parent is the row, and the view two levels above the
     * row is taken as the ListView, which maps the row to its position. A different view nesting
     * makes a cast throw, which is printed, and no menu appears.
     */
    public void downloadsOverflowButton(final View view) {
        try {

            /* Get which row */
            final View parentRow = (View)view.getParent();
            final ListView listView = (ListView)parentRow.getParent().getParent();
            final int position = listView.getPositionForView(parentRow);

            showPopupMenu(view, R.menu.download_overflow_menu, position);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showPopupMenu(final View view, final int menu, final int position) {
        final PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.getMenuInflater().inflate(menu, popupMenu.getMenu());
        // The item is looked up when the popup opens, since the refresh may re-sort the list
        // before a menu item is clicked.
        final FileModel fileItem = listAdapter.getItem(position);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Fetched once so that both rename dialog buttons can hide the keyboard they
                // opened.
                final InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                boolean handled = false;

                // A position with no item leaves the click unhandled.
                if (fileItem == null) {
                    handled = false;
                } else {
                    final String filename = fileItem.getName();
                    if (item.getItemId() == R.id.downloadMenuOpenAs) {
                        Intent i = new Intent();
                        i.setAction(Intent.ACTION_VIEW);
                        // The read-URI grant lets the receiving app open the FileProvider content
                        // URI. The file path is the download path joined directly to the name, so
                        // it points inside the folder only if that path ends with a separator.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        i.setData(FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", new File(Inbrowser.getDownloadPath() + fileItem.getName())));
                        confirmedStartActivity(i);
                    } else if (item.getItemId() == R.id.downloadMenuDelete) {
                        confirmRemoveFile(fileItem);
                    } else if (item.getItemId() == R.id.downloadMenuShare) {
                        final Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.setType("*/*");
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", new File(Inbrowser.getDownloadPath() + fileItem.getName())));
                        // A chooser is shown so the user picks the target app, and it still passes
                        // through the confirmation check.
                        confirmedStartActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share)));
                    } else if (item.getItemId() == R.id.downloadMenuRename) {
                        final LayoutInflater factory = LayoutInflater.from(view.getContext());
                        final View v = factory.inflate(R.layout.dialog_rename_file, null);
                        final TextView mRenameTextView = (TextView)v.findViewById(R.id.file_rename_edit);
                        mRenameTextView.setText(filename);
                        boolean wrapInScrollView = true;
                        final MaterialDialog dialog = new MaterialDialog.Builder(view.getContext())
                                .title(view.getContext().getString(R.string.file_rename_header))
                                .customView(v, wrapInScrollView)
                                .positiveText(android.R.string.ok)
                                .negativeText(android.R.string.cancel)
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        try {
                                            imm.hideSoftInputFromWindow(mRenameTextView.getWindowToken(), 0);
                                            // Keeping the same name does nothing. Otherwise the
                                            // file is renamed, a notice is shown, and the whole
                                            // list is reloaded with a new adapter; any failure
                                            // along the way ends in the rename-error notice
                                            // instead.
                                            if (mRenameTextView.getText().toString() == null || fileItem.getName().equals(mRenameTextView.getText().toString())) {
                                                // Do nothing
                                            } else {
                                                final File currentFile = new File(Inbrowser.getDownloadPath() + fileItem.getName());
                                                final File newFile = new File(Inbrowser.getDownloadPath() + mRenameTextView.getText().toString());
                                                Utils.renameFile(currentFile, newFile);
                                                Utils.showSnackBar(getString(R.string.file_renamed, mRenameTextView.getText().toString()), Snackbar.LENGTH_SHORT, null);
                                                loadFiles(Inbrowser.getDownloadPath());
                                            }
                                        } catch (final Exception e) {
                                            e.printStackTrace();
                                            Utils.showSnackBar(getString(R.string.unable_to_rename_file), Snackbar.LENGTH_SHORT, null);
                                        }
                                    }

                                    @Override
                                    public void onNegative(MaterialDialog dialog) {
                                        imm.hideSoftInputFromWindow(mRenameTextView.getWindowToken(), 0);
                                    }
                                }).build();
                        dialog.show();
                        mRenameTextView.requestFocus();
                        // Forces the soft keyboard open for the name field, because the dialog
                        // would otherwise open without it.
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    }
                    handled = true;
                }

                return handled;
            }
        });

        // Force the popup menu to show its icons
        try {
            // Reads the private mPopup field of the support PopupMenu by reflection to turn on
            // icons; if the field is missing or of another type, the menu still opens, only
            // without icons.
            final Field mFieldPopup = popupMenu.getClass().getDeclaredField("mPopup");
            mFieldPopup.setAccessible(true);
            final MenuPopupHelper mPopup = (MenuPopupHelper)mFieldPopup.get(popupMenu);
            mPopup.setForceShowIcon(true);
        } catch (Exception e) {
            // Do nothing
        }
        popupMenu.show();
    }

    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
        super.onListItemClick(l, v, position, id);

        // The adapter is asked for the item at the clicked position; a missing item or a null name
        // does nothing.
        final FileModel item = listAdapter.getItem(position);

        if (item == null) {
            return;
        }

        final String filename = item.getName();
        if (filename != null) {
            try {

                final File currentFile = new File(Inbrowser.getDownloadPath() + filename);
                final Uri uri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", currentFile);

                /* View File */
                final String newMimeType = listAdapter.getItem(position).getMimetype();

                // Types are chosen by prefix: a null type shows an error, "video/..." and
                // "image/..." open in-app viewers, and anything else goes to an outside app by
                // ACTION_VIEW.
                if (newMimeType == null) {
                    Utils.showSnackBar(getString(R.string.unable_to_open_file), Snackbar.LENGTH_SHORT, null);
                } else if (newMimeType.startsWith("video")) {
                    final Intent intent = new Intent(this, VideoActivity.class);
                    intent.setData(uri);
                    // Both flags are set around the start request. startActivity only queues the
                    // switch, and onPause runs later on the main thread, so keepAlive is already
                    // true by then and the Terminator pause step is skipped.
                    Inbrowser.mStartingActivity = true;
                    openIntentProxy(intent);
                    this.keepAlive = true;
                } else if (newMimeType.startsWith("image")) {
                    final Intent intent = new Intent(this, ImageActivity.class);
                    intent.setData(uri);
                    intent.putExtra("title", filename);
                    Inbrowser.mStartingActivity = true;
                    openIntentProxy(intent);
                    this.keepAlive = true;
                } else {
                    final Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    i.setDataAndType(uri, newMimeType);
                    // With Terminator enabled, opening in an outside app goes through the
                    // leave-confirmation check; otherwise it opens directly.
                    if (Terminator.isEnabled()) {
                        confirmedStartActivity(i);
                    } else {
                        try {
                            openIntentProxy(i);
                        } catch (Exception e) {
                            Utils.showSnackBar(getString(R.string.unable_to_open_file), Snackbar.LENGTH_SHORT, null);
                        }
                    }
                }
            } catch (Exception e) {
                Utils.showSnackBar(getString(R.string.unable_to_open_file), Snackbar.LENGTH_SHORT, null);
            }
        }
    }

    /**
     * Canceling a download that is in the list's first rows.
     */
    private void confirmCancelDownload(final FileModel item) {

        new MaterialDialog.Builder(this)
                .title(getString(R.string.confirm_cancel_download_title))
                .content(getString(R.string.cancel_download_confirmation, item.getName()))
                .positiveText(R.string.yes)
                .negativeText(R.string.no)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        try {
                            // If no running task was cancelled under this name, the file itself is
                            // deleted instead. Either way the item is dropped from the shared list
                            // and the adapter, so the next refresh, which pushes mosaicFiles to
                            // the adapter, does not bring it back.
                            boolean canceled = DownloadAsyncTask.cancelDownload(item.getName());
                            if (!canceled) {
                                final File file = new File(Inbrowser.getDownloadPath() + item.getName());
                                file.delete();
                            }
                            mosaicFiles.remove(item);
                            listAdapter.remove(item);
                        } catch (final ActivityNotFoundException e) {
                            Utils.showSnackBar(getString(R.string.unable_to_delete_file), Snackbar.LENGTH_SHORT, null);
                        }
                    }
                }).show();

    }

    private void confirmRemoveFile(final FileModel item) {
        new MaterialDialog.Builder(this)
                .title(getString(R.string.confirm_removefile_title))
                .content(getString(R.string.remove_file_confirmation, item.getName()))
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        try {
                            final File file = new File(Inbrowser.getDownloadPath() + item.getName());
                            // The item leaves the list only when the file was actually deleted; a
                            // failed delete shows a notice and leaves both list and adapter as
                            // they were.
                            if (!file.delete()) {
                                Utils.showSnackBar(getString(R.string.unable_to_delete_file), Snackbar.LENGTH_SHORT, null);
                                return;
                            }
                            mosaicFiles.remove(item);
                            listAdapter.remove(item);
                        } catch (final ActivityNotFoundException e) {
                            Utils.showSnackBar(getString(R.string.unable_to_delete_file), Snackbar.LENGTH_SHORT, null);
                        }
                    }
                }).show();
    }

    public void openIntentProxy(final Intent intent) {
        try {
            // Starts the intent only when some activity can handle it; a missing handler or any
            // exception from starting it shows the same can't-open notice.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                Utils.showSnackBar(getString(R.string.unable_to_open_file), Snackbar.LENGTH_SHORT, null);
            }
        } catch (Exception e) {
            Utils.showSnackBar(getString(R.string.unable_to_open_file), Snackbar.LENGTH_SHORT, null);
        }
    }

    public void confirmedStartActivity(final Intent intent) {

        // A confirmation dialog is shown only when Terminator is enabled and either the delay
        // setting is zero or less or the background preference is off. For example, enabled with
        // delay 0 asks first, while enabled with delay 30 and background on opens directly.
        if (Terminator.isEnabled() && (PreferencesHandler.getInstance().getRibDelay() <= 0 || !PreferencesHandler.getInstance().getprefBackground())) {
            new MaterialDialog.Builder(this)
                    .title(getString(R.string.leaving_inbrowser_title, getResources().getString(R.string.app_name)))
                    .content(getString(R.string.leaving_inbrowser, getResources().getString(R.string.app_name)))
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            FilebrowserActivity.this.openIntentProxy(intent);
                        }
                    }).show();
        } else {
            FilebrowserActivity.this.openIntentProxy(intent);
        }

    }

    /**
     * Rebuilds from scratch: empties the shared list, refills it from disk, then wraps it in a new
     * adapter set on the list view. An IOException from listFiles propagates to the caller.
     */
    private void loadFiles(final String path) throws IOException {

        if (!mosaicFiles.isEmpty()) {
            mosaicFiles.clear();
        }

        listFiles(path);

        listAdapter = new FileAdapter(this, mosaicFiles);
        setListAdapter(listAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item id 0 is the one onMenuItemSelected matches to close this screen.
        menu.add(Menu.NONE, 0, Menu.NONE, getString(R.string.return_to_ib, getResources().getString(R.string.app_name)));
        return true;
    }

    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
        // Every selection is reported handled, including ids other than 0.
        switch (item.getItemId()) {
        case 0:
            finish();
            break;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityHandler.inactivateActivity(this);

        // if we have started an activity from here we should keep this activity as alive as possible
        if (!keepAlive) {
            Terminator.onActivityPause(this);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // keepAlive is reset on each return, so only a pause that directly follows starting an
        // in-app viewer skips the Terminator step.
        ActivityHandler.activateActivity(this, findViewById(R.id.filebrowserView));
        keepAlive = false;
        DelayedExitReciever.setCancelExit(getApplicationContext());
    }

    @Override
    protected void onStop() {
        // Removing all callbacks stops the one-second refresh loop while the activity is not
        // visible; onRestart starts it again.
        mHandler.removeCallbacksAndMessages(null);
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // mRefresh stays null when the list was never loaded, so no refresh is posted in that
        // case.
        if (mRefresh != null) {
            mHandler.postDelayed(mRefresh, 1000);
        }
    }

    /**
     * Creates the folder if it is missing and throws IOException if that fails. It then adds every
     * entry, subfolders included, to mosaicFiles with an icon and button drawable chosen by MIME
     * type and any download task under the same name, and sorts the result. For example,
     * "clip.mp4" maps to a video type and gets the video icon and button.
     */
    private List listFiles(final String path) throws IOException {
        final File rep = new File(path);

        if (!(rep != null && rep.exists() && rep.isDirectory())) {
            if (!(rep != null && rep.mkdirs())) {
                throw new IOException("Cannot create directory");
            }
        }

        final List<FileModel> ls = new ArrayList<>();
        final File[] file = rep.listFiles();
        if (file != null) {
            for (int i = 0; i < file.length; i++) {
                if (file[i].getName() != null) {

                    final String filename = file[i].getName();
                    final Date lastModDate = new Date(file[i].lastModified());
                    final String mime = getMimeType(file[i]);
                    final Integer mimeFile;
                    final Integer buttonColor;
                    if (mime == null) {
                        mimeFile = R.drawable.files;
                        buttonColor = R.drawable.roundbutton;
                    } else {
                        // Uses contains rather than a prefix, so any type whose text includes
                        // "image" or "video" gets those drawables; null and all other types get
                        // the generic ones.
                        if (mime.contains("image")) {
                            mimeFile = R.drawable.icon_images;
                            buttonColor = R.drawable.roundbutton_images;
                        } else if (mime.contains("video")) {
                            mimeFile = R.drawable.icon_videos;
                            buttonColor = R.drawable.roundbutton_videos;
                        } else {
                            mimeFile = R.drawable.files;
                            buttonColor = R.drawable.roundbutton;
                        }
                    }
                    final DownloadAsyncTask downloadTask = DownloadAsyncTask.getTask(filename);

                    mosaicFiles.add(new FileModel(filename, lastModDate, mime, mimeFile, buttonColor, downloadTask));
                }
            }

            Collections.sort(mosaicFiles);
        }
        return ls;
    }

    public String getMimeType(File file) {
        Uri uri = null;
        try {
            uri = Uri.fromFile(file.getCanonicalFile());
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The extension is taken from the canonical file's URI path and looked up in Android's
        // MIME table, e.g. "report.pdf" gives "pdf" and then "application/pdf". An unknown
        // extension gives null.
        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.getEncodedPath());
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
    }

}
