/*
 * Shows one folder under the download root as a file browser: it splits the folder's entries into
 * running downloads and finished files, shows them in two lists, and offers open, move, rename,
 * share, delete, new folder and cancel-download actions. loadFiles and listFiles read the folder
 * into mosaicFiles and set currentPath. updateFileList then splits mosaicFiles into the two lists
 * held by the adapters and refreshes the header and the empty view, so it has to run after every
 * loadFiles. onResume reloads the folder, and a one-second Handler poll re-splits the loaded
 * entries while downloads are running. Opening a subfolder pushes a new instance of this fragment
 * built by newInstance.
 */
package nu.draranor.inbrowser.lib.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.R;
import nu.draranor.inbrowser.lib.Terminator;
import nu.draranor.inbrowser.lib.activity.ImageActivity;
import nu.draranor.inbrowser.lib.activity.VideoActivity;
import nu.draranor.inbrowser.lib.adapter.DownloadsCurrentListAdapter;
import nu.draranor.inbrowser.lib.adapter.DownloadsListAdapter;
import nu.draranor.inbrowser.lib.async.DownloadAsyncTask;
import nu.draranor.inbrowser.lib.handler.PreferencesHandler;
import nu.draranor.inbrowser.lib.model.FileModel;
import nu.draranor.inbrowser.util.FragmentUtils;
import nu.draranor.inbrowser.util.Utils;

public class DownloadsFragment extends Fragment {

    /**
     * Every entry of currentPath as built by listFiles. updateFileList rebuilds the two lists
     * below from it by clearing and refilling those same list objects, which the adapters were
     * given in onCreateView.
     */
    List<FileModel> mosaicFiles = new LinkedList<>();
    List<FileModel> currentDownloadingFiles = new LinkedList<>();
    List<FileModel> downloadedFiles = new LinkedList<>();

    DownloadsListAdapter listAdapter;
    DownloadsCurrentListAdapter currentListAdapter;
    private RecyclerView mRecyclerView;
    private RecyclerView mRecyclerViewCurrentDownloads;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView.LayoutManager mLayoutManagerCurrentDownloads;

    /**
     * The folder being shown. readBundle sets it from the "path" argument, and loadFiles sets it
     * again after a listing succeeds; every file path built here starts from it.
     */
    private String currentPath;
    private TextView filebrowserPath;
    private TextView filebrowserPathStatistics;

    private boolean keepAlive;

    private Toolbar originalToolbar;

    private RelativeLayout nothingFoundUi;

    /**
     * Runs the refresh poll started in onActivityCreated; onDestroyView drops its pending
     * callbacks.
     */
    private Handler mHandler = new Handler();

    /**
     * Counts from the last listFiles run, shown in the header by updateFilePath.
     */
    private Integer totalFiles = 0;
    private Integer totalDirectories = 0;

    public DownloadsFragment() {
        // Required empty public constructor
    }

    /**
     * Creates the download root if missing, then estimates free space as block size times
     * available blocks, for example 4096 bytes × 1000 blocks = 4,096,000 bytes; only a result of
     * zero matters, and it triggers a warning snackbar.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        File folder = new File(Inbrowser.getDownloadPath());
        folder.mkdirs();
        long blockSize = 0;
        long availableBlocks = 0;
        long availableSize = 0;
        try {
            final StatFs stat = new StatFs(Inbrowser.getDownloadPath());
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
            availableSize = blockSize * availableBlocks;
        } catch (IllegalArgumentException e) {
            availableSize = 0;
        }

        if (availableSize == 0) {
            Utils.showSnackBar(getString(R.string.unable_to_read_from_sd), Snackbar.LENGTH_SHORT, null);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Must run before anything reads currentPath; it does nothing when the fragment has no
        // arguments.
        readBundle(getArguments());

        View view = inflater.inflate(R.layout.fragment_downloads, container, false);

        // The host's toolbar is found through the container and hidden while this fragment shows
        // its own; onDestroyView shows it again only when this instance is at the download root.
        originalToolbar = (Toolbar)container.findViewById(R.id.toolbar);
        FragmentUtils.showHideOriginalToolbar(false, originalToolbar, ((AppCompatActivity)getActivity()).getSupportActionBar());

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.downloads_toolbar);
        toolbar.setTitle(getString(R.string.downloads));
        Drawable upArrow = ContextCompat.getDrawable(getContext(), R.drawable.md_nav_back);
        // SRC_ATOP keeps the arrow's shape from its alpha and paints it in the primary color.
        upArrow.setColorFilter(ContextCompat.getColor(getContext(),  R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(upArrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        mRecyclerView = (RecyclerView) view.findViewById(R.id.downloaded_list_recyclerview);
        // A fixed size lets RecyclerView skip measuring itself again when only item contents
        // change.
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mRecyclerView.setNestedScrollingEnabled(false);


        mRecyclerViewCurrentDownloads = (RecyclerView) view.findViewById(R.id.downloaded_current_list_recyclerview);
        mRecyclerViewCurrentDownloads.setHasFixedSize(true);
        mLayoutManagerCurrentDownloads = new LinearLayoutManager(getContext());
        mRecyclerViewCurrentDownloads.setLayoutManager(mLayoutManagerCurrentDownloads);

        filebrowserPath = (TextView) view.findViewById(R.id.filebrowserPath);
        filebrowserPathStatistics = (TextView) view.findViewById(R.id.filebrowserPathStatistics);

        ImageButton button = (ImageButton) view.findViewById(R.id.downloadsMainMenuButton);


        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.downloads_fab);

        nothingFoundUi = (RelativeLayout) view.findViewById(R.id.file_nothing_found_ui);

        // Each adapter gets the list object that updateFileList refills, so notifyDataSetChanged
        // there is all a refresh needs.
        listAdapter = new DownloadsListAdapter(downloadedFiles, getContext());
        mRecyclerView.setAdapter(listAdapter);

        currentListAdapter = new DownloadsCurrentListAdapter(currentDownloadingFiles, getContext());
        mRecyclerViewCurrentDownloads.setAdapter(currentListAdapter);


        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.downloads_tabs);
        ViewPager pager = (ViewPager) view.findViewById(R.id.downloads_tabs_viewpager);

        // The count is read once, when the view is built; on a first creation onResume has not
        // loaded the folder yet, so it reads 0. The tab strip is hidden right after.
        tabLayout.addTab(tabLayout.newTab().setText(mosaicFiles.size() + " " + getString(R.string.downloads)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.current_downloads)));
        tabLayout.setVisibility(View.GONE);

        // A long press on a running download asks to cancel it; here position indexes
        // currentDownloadingFiles, not downloadedFiles.
        currentListAdapter.setOnItemClickListener(new DownloadsCurrentListAdapter.ClickListener() {
            @Override
            public void onItemLongClick(int position, View v) {
                final FileModel item = currentDownloadingFiles.get(position);
                if( item != null ) {
                    confirmCancelDownload(item);
                }
            }
        });


        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // New-folder dialog: the typed name is appended to currentPath and the folder is
                // reloaded afterwards, whether creation worked or not.
                new MaterialDialog.Builder(v.getContext())
                        .title(R.string.file_new_folder)
                        .inputType(InputType.TYPE_CLASS_TEXT)
                        .negativeText(android.R.string.cancel)
                        .input("", "", new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {
                                if( input != null ) {
                                    try {
                                        File folder = new File(currentPath + File.separator + input);
                                        boolean success = false;
                                        // success stays false when something with that name
                                        // already exists, so an existing name shows the error
                                        // message rather than the added one.
                                        if (!folder.exists()) {
                                            success = folder.mkdirs();
                                        }
                                        if (success) {
                                            Utils.showSnackBar(getString(R.string.file_folder_added, input), Snackbar.LENGTH_SHORT, null);
                                        } else {
                                            Utils.showSnackBar(getString(R.string.file_folder_error, input), Snackbar.LENGTH_SHORT, null);
                                        }
                                        // updateFileList only re-splits what loadFiles found, so
                                        // the new folder shows only if both run, in this order.
                                        loadFiles(currentPath);
                                        updateFileList();
                                    } catch ( IOException e ) {
                                        e.printStackTrace();
                                    }

                                }
                            }

                        }).onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick( @NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    }
                }).show();
            }
        });

        // A tap opens a subfolder in a new DownloadsFragment, a video or image in the in-app
        // viewers, and anything else through an external ACTION_VIEW.
        listAdapter.setOnItemClickListener(new DownloadsListAdapter.ClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                FileModel item;
                try {
                    // If the list has shrunk since the row was bound, get throws and the tap is
                    // ignored.
                    item = downloadedFiles.get(position);
                    if( item == null )
                        return;
                } catch ( Exception e ) {
                    return;
                }

                String filename = item.getName();
                if( filename == null )
                    return;

                try {
                    Uri uri = null;
                    File currentFile = new File(currentPath + "/" + filename);

                    // The content URI is built before the folder check, so a getUriForFile
                    // failure, such as a path outside the provider's roots, falls to the outer
                    // catch even for folders.
                    uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", currentFile);
                    if( currentFile.isDirectory() ) {
                        // The child gets the absolute path as its argument and reads it back in
                        // its own readBundle.
                        Fragment fragment = DownloadsFragment.newInstance(currentFile.getAbsolutePath());
                        FragmentUtils.showFragment("InBrowserSubFragment", fragment, true, getFragmentManager(), android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    } else {
                        String newMimeType = item.getMimetype();
                        if( newMimeType == null ) {
                            Utils.showSnackBar(getString(R.string.unable_to_open_file), Snackbar.LENGTH_SHORT, null);
                            return;
                        }
                        // Matching is by MIME prefix, so any video type goes to VideoActivity and
                        // any image type to ImageActivity.
                        if( newMimeType.startsWith("video") ) {
                            Intent intent = new Intent( getContext(), VideoActivity.class );
                            intent.setData(uri);
                            Inbrowser.mStartingActivity = true;
                            openIntentProxy(intent);

                            keepAlive = true;
                        } else if( newMimeType.startsWith("image") ) {
                            Intent intent = new Intent( getContext(), ImageActivity.class );
                            intent.setData(uri);
                            intent.putExtra("title", filename);
                            Inbrowser.mStartingActivity = true;
                            openIntentProxy(intent);

                            keepAlive = true;
                        } else {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            // The read grant lets the receiving app open the content URI; the MIME
                            // type in setDataAndType decides which viewers match.
                            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            i.setDataAndType(uri, newMimeType);

                            // When Terminator.isEnabled(), the launch goes through
                            // confirmedStartActivity, which may ask before leaving the app;
                            // otherwise it opens directly.
                            if (Terminator.isEnabled()) {
                                confirmedStartActivity(i);
                            } else {
                                try {
                                    openIntentProxy(i);
                                } catch (Exception e) {
                                    Utils.showSnackBar(getString(R.string.unable_to_open_file), Snackbar.LENGTH_SHORT, null);
                                    return;
                                }
                            }
                        }
                    }



                } catch ( Exception e) {
                    e.printStackTrace();
                    Utils.showSnackBar(getString(R.string.unable_to_open_file), Snackbar.LENGTH_SHORT, null);
                }
            }

            @Override
            public void onItemLongClick(int position, View v) {
                // A long press and the row's menu button open the same popup for the same
                // position.
                showPopupMenu(v, R.menu.download_overflow_menu, position);
            }

            @Override
            public void submenuButtonOnClick(int position, View v) {
                showPopupMenu(v, R.menu.download_overflow_menu, position);
            }
        });


        return view;
    }

    @Override
    public void onActivityCreated( @Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The first refresh comes after one second. Each run re-splits the already loaded entries
        // by their downloading state and does not list the folder again. It posts itself again
        // only while DownloadAsyncTask reports running downloads; once none run, the poll stops
        // until a new view is created.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                updateFileList();

                // Keep polling only while downloads are running.
                if( DownloadAsyncTask.getNumberOfDownloadsRunning() > 0 )
                    mHandler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    /**
     * Writes the folder shown and the folder and file counts into the header.
     */
    private void updateFilePath() {
        // Only update while attached to an activity
        final Activity activity = getActivity();
        if(activity != null) {
            String path = currentPath;

            // The root itself shows the localized downloads label. For a subfolder, the root
            // prefix is removed, so root + "/Music" shows as "/Music". The counts line reads, for
            // example, "2 folders, 5 files.".
            if (currentPath.equals(Inbrowser.getDownloadPath())) {
                path = path.replace(Inbrowser.getDownloadPath(), getString(R.string.downloads));
            } else {
                path = path.replace(Inbrowser.getDownloadPath(), "");
            }


            filebrowserPath.setText(path);
            filebrowserPathStatistics.setText(totalDirectories + " " + getString(R.string.folders) + ", " + totalFiles + " " + getString(R.string.files) + ".");
        }
    }


    /**
     * A listing failure here finishes the whole host activity, not only this fragment, after a
     * snackbar and a log entry.
     */
    private void loadFileList() {
        try {
            loadFiles(currentPath);
        } catch (Exception e) {
            Utils.showSnackBar(getString(R.string.unable_to_read_sd_file), Snackbar.LENGTH_SHORT, null);
            Log.w("Filebrowser", "Error loading files", e);
            getActivity().finish();
        }
    }


    /**
     * Splits mosaicFiles into running and finished downloads, notifies both adapters and refreshes
     * the header.
     */
    private void updateFileList() {
        currentDownloadingFiles.clear();
        downloadedFiles.clear();

        for( FileModel file : mosaicFiles ) {
            if( file.isDownloading() ) {
                currentDownloadingFiles.add(file);
            } else {
                downloadedFiles.add(file);
            }
        }

        // Collections.sort is stable, so the order becomes FileModel's own compareTo, with ties
        // kept in the folders-first name order from listFiles.
        Collections.sort(currentDownloadingFiles);
        Collections.sort(downloadedFiles);

        listAdapter.notifyDataSetChanged();
        currentListAdapter.notifyDataSetChanged();
        updateFilePath();

        // The empty view appears only at the download root; an empty subfolder just shows empty
        // lists.
        if( mosaicFiles.size() == 0 && Inbrowser.getDownloadPath().equals(currentPath) )
            nothingFoundUi.setVisibility(View.VISIBLE);
        else
            nothingFoundUi.setVisibility(View.GONE);
    }


    @Override
    public void onResume() {
        super.onResume();
        // The folder is read again on every resume, so changes made while another screen was in
        // front, such as a viewer started from here, show up.
        loadFileList();
        updateFileList();
    }






    /**
     * Builds the per-file popup with open as, delete, move, share and rename actions; each action
     * reloads the folder itself when it changes files.
     */
    private void showPopupMenu( View view, int menu, final int position ) {
        // position indexes downloadedFiles as bound when the menu was opened; the item is taken
        // now, since the poll may re-sort the list before a menu item is chosen.
        final FileModel fileItem = downloadedFiles.get(position);

        PopupMenu popupMenu = new PopupMenu(getContext(), view);
        popupMenu.getMenuInflater().inflate(menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener( new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if ( fileItem == null )
                    return false;
                String filename = fileItem.getName();

                // Input manager for showing and hiding the keyboard in the rename dialog
                final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                if (item.getItemId() == R.id.downloadMenuOpenAs) {
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_VIEW);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Unlike the tap path, this intent carries no MIME type, and NEW_TASK starts
                    // the target in its own task.
                    i.setData(FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", new File(currentPath, fileItem.getName())));
                    confirmedStartActivity(i);
                } else if (item.getItemId() == R.id.downloadMenuDelete) {
                    confirmRemoveFile(fileItem);
                } else if (item.getItemId() == R.id.downloadMenuMove) {
                    // Move targets are the parent folder (shown by a localized label, left out at
                    // the root) and every sibling folder except the item itself, so a folder is
                    // never offered as a target inside itself.
                    final List<String> foldersArray = new ArrayList<>();

                    File[] files = new File(currentPath).listFiles();

                    // No need to go back, we are in the root folder!
                    if( !currentPath.equals(Inbrowser.getDownloadPath())) {
                        foldersArray.add(getString(R.string.file_folder_previous));
                    }

                    for (File inFile : files) {
                        if( inFile.isDirectory() && !inFile.getName().equals(fileItem.getName()) ) {
                            foldersArray.add(inFile.getName());
                        }
                    }

                    // This happens at the root when the item has no sibling folders.
                    if( foldersArray.size() == 0 ) {
                        Utils.showSnackBar(getString(R.string.file_unabletomove), Snackbar.LENGTH_SHORT, null);
                        return false;
                    }

                    new MaterialDialog.Builder(getContext())
                            .title(R.string.file_move)
                            .negativeText(android.R.string.cancel)
                            .items(foldersArray)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                    try {
                                        File in = new File(currentPath + "/" + fileItem.getName());

                                        // The localized parent label maps to "..", so the target
                                        // becomes currentPath/../name, which is the parent folder.
                                        if( text.equals(getString(R.string.file_folder_previous)) ) {
                                            text = "..";
                                        }

                                        // A folder moves as a whole with a single renameTo to
                                        // currentPath/target/name; a file is copied into the
                                        // target folder by moveFile, and the source is then
                                        // deleted.
                                        if ( in.isDirectory() ) {
                                            File out = new File(currentPath + "/" + text + "/" + fileItem.getName());
                                            if (!moveFolder(in, out)) {
                                                Utils.showSnackBar(getString(R.string.unable_to_rename_file), Snackbar.LENGTH_SHORT, null);
                                            }
                                        } else {
                                            File out = new File(currentPath + "/" + text + "/");
                                            moveFile(in, out);
                                        }
                                        loadFiles(currentPath);
                                        updateFileList();
                                    } catch(IOException e ) {
                                        e.printStackTrace();
                                        Utils.showSnackBar(getString(R.string.unable_to_rename_file), Snackbar.LENGTH_SHORT, null);
                                    }
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick( @NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                }
                            })
                            .show();
                } else if (item.getItemId() == R.id.downloadMenuShare) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("*/*");
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", new File( currentPath, fileItem.getName())));
                    confirmedStartActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share)));
                } else if (item.getItemId() == R.id.downloadMenuRename) {
                    // The rename dialog starts with the current name filled in.
                    LayoutInflater factory = LayoutInflater.from(view.getContext());
                    final View v = factory.inflate(R.layout.dialog_rename_file, null);
                    final TextView mRenameTextView = (TextView) v.findViewById(R.id.file_rename_edit);
                    mRenameTextView.setText(filename);

                    new MaterialDialog.Builder(view.getContext())
                            .title(view.getContext().getString(R.string.file_rename_header))
                            .customView(v, true)
                            .positiveText(android.R.string.ok)
                            .negativeText(android.R.string.cancel)
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    try {
                                        imm.hideSoftInputFromWindow(mRenameTextView.getWindowToken(), 0);
                                        // A rename happens only when the text differs from the
                                        // current name; keeping the same name does nothing and
                                        // shows no snackbar.
                                        if ( mRenameTextView.getText().toString() != null && !fileItem.getName().equals(mRenameTextView.getText().toString()) ) {
                                            File currentFile = new File( currentPath, fileItem.getName() );
                                            File newFile = new File( currentPath, mRenameTextView.getText().toString() );

                                            Utils.renameFile(currentFile, newFile);
                                            Utils.showSnackBar(getString(R.string.file_renamed, mRenameTextView.getText().toString()), Snackbar.LENGTH_SHORT, null);

                                            loadFiles(currentPath);
                                            updateFileList();
                                        }
                                    } catch( Exception e ) {
                                        e.printStackTrace();
                                        Utils.showSnackBar(getString(R.string.unable_to_rename_file), Snackbar.LENGTH_SHORT, null);
                                    }
                                }

                                @Override
                                public void onNegative(MaterialDialog dialog) {
                                    imm.hideSoftInputFromWindow(mRenameTextView.getWindowToken(), 0);
                                }
                            })
                            .build()
                            .show();

                    // Focus and a forced keyboard after show let the user type at once; both
                    // dialog buttons hide the keyboard again.
                    mRenameTextView.requestFocus();
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
                return true;
            }
        });


        try {
            // PopupMenu hides item icons by default. Reflection reaches its private mPopup helper
            // to force them on; if that field is missing, the exception is swallowed and the menu
            // shows without icons.
            Field mFieldPopup = popupMenu.getClass().getDeclaredField("mPopup");
            mFieldPopup.setAccessible(true);
            MenuPopupHelper mPopup = (MenuPopupHelper) mFieldPopup.get(popupMenu);
            mPopup.setForceShowIcon(true);
        } catch (Exception e) {}

        popupMenu.show();
    }

    /**
     * Asks before stopping a running download, which DownloadAsyncTask looks up by file name
     * alone.
     */
    private void confirmCancelDownload( final FileModel item ) {
        new MaterialDialog.Builder(getActivity())
                .title(getString(R.string.confirm_cancel_download_title))
                .content(getString(R.string.cancel_download_confirmation, item.getName()))
                .positiveText(R.string.yes)
                .negativeText(R.string.no)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        try {
                            boolean canceled = DownloadAsyncTask.cancelDownload(item.getName());
                            // If we fail to cancel the download we need to delete the file and refresh the lists
                            if( !canceled ) {
                                // The file is resolved against the download root rather than
                                // currentPath.
                                File file = new File(Inbrowser.getDownloadPath() + item.getName());
                                file.delete();
                                downloadedFiles.remove(item);
                                loadFileList();
                                updateFileList();
                            }
                        }
                        catch ( ActivityNotFoundException e) {
                            Utils.showSnackBar(getString(R.string.unable_to_delete_file), Snackbar.LENGTH_SHORT, null);
                        }
                    }
                })
                .show();
    }

    /**
     * The title uses the folder wording when the entry is a directory; on confirmation the
     * recursive delete runs and the folder is reloaded on success.
     */
    private void confirmRemoveFile(final FileModel item) {
        final File file = new File(currentPath + "/" + item.getName());

        String dialogTitle = getString(R.string.confirm_removefile_title);
        if( file.isDirectory() ) {
            dialogTitle = getString(R.string.confirm_removefile_folder);
        }

        new MaterialDialog.Builder(getActivity())
                .title(dialogTitle)
                .content(getString(R.string.remove_file_confirmation, item.getName()))
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        try {
                            if (delete(file)) {
                                downloadedFiles.remove(item);
                                loadFileList();
                                updateFileList();

                            } else {
                                Utils.showSnackBar(getString(R.string.unable_to_delete_file), Snackbar.LENGTH_SHORT, null);
                            }
                        }
                        catch ( ActivityNotFoundException e) {
                            Utils.showSnackBar(getString(R.string.unable_to_delete_file), Snackbar.LENGTH_SHORT, null);
                        }
                    }
                })
                .show();
    }


    /**
     * resolveActivity checks that some activity can take the intent before starting it, so an
     * unhandled intent shows a snackbar instead of throwing; any other failure while starting
     * shows the same message.
     */
    public void openIntentProxy(Intent intent) {
        try {
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(intent);
            } else {
                Utils.showSnackBar(getString(R.string.unable_to_open_file), Snackbar.LENGTH_SHORT, null);
            }
        }  catch (Exception e ) {
            Utils.showSnackBar(getString(R.string.unable_to_open_file), Snackbar.LENGTH_SHORT, null);
        }
    }

    /**
     * When Terminator is enabled, the user is asked before leaving the app unless getRibDelay() >
     * 0 and getprefBackground() are both true. For example, a delay of 0 shows the dialog, a delay
     * of 5 with background on opens at once, and a delay of 5 with background off shows the
     * dialog. When Terminator is disabled, the intent always opens directly.
     */
    public void confirmedStartActivity(final Intent intent) {
        if( Terminator.isEnabled() ) {
            if(!(PreferencesHandler.getInstance().getRibDelay() > 0
                    && PreferencesHandler.getInstance().getprefBackground())) {
                new MaterialDialog.Builder(getActivity())
                        .title(getString(R.string.leaving_inbrowser_title, getResources().getString(R.string.app_name)))
                        .content(getString(R.string.leaving_inbrowser, getResources().getString(R.string.app_name)))
                        .positiveText(R.string.ok)
                        .negativeText(R.string.cancel)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                openIntentProxy(intent);
                            }
                        })
                        .show();
            } else {
                openIntentProxy(intent);
            }
        } else {
            openIntentProxy(intent);
        }
    }



    /**
     * Resets the counters and appends one FileModel per entry to mosaicFiles, with an icon and
     * button drawable chosen by MIME type and any running download task of the same name attached.
     */
    private List listFiles(String path) throws IOException {
        totalFiles = 0;
        totalDirectories = 0;

        List<FileModel> ls = new ArrayList<FileModel>();
        File rep = new File(path);

        // A missing path, or one that is a file, is created with mkdirs; if that fails,
        // IOException goes to the caller and currentPath stays unchanged.
        if (rep == null || (!rep.exists() || !rep.isDirectory())) {
            if( rep == null || !rep.mkdirs() ) {
                throw new IOException("Cannot create directory");
            }
        }

        File[] file = rep.listFiles();
        if( file != null ) {
            // Folders come first, then files, each by lowercase name: file "b" with folders "A"
            // and "c" gives A, c, b.
            Arrays.sort(file, new FileComparator());
            for (int i = 0; i < file.length; i++) {
                if( file[i].getName() == null )
                    continue;
                String filename = file[i].getName();
                Date lastModDate = new Date(file[i].lastModified());
                String mime = getMimeType(file[i]);
                Integer mimeFile;
                Integer buttonColor;

                // Matching here uses contains, while the tap handler uses startsWith; "image/png"
                // passes both, and an entry with no known MIME type gets the plain file icon.
                if (mime != null && !file[i].isDirectory()) {
                    if (mime.contains("image")) {
                        mimeFile = R.drawable.ic_file_image;
                        buttonColor = R.drawable.roundbutton_images;
                    } else if (mime.contains("video")) {
                        mimeFile = R.drawable.ic_file_video;
                        buttonColor = R.drawable.roundbutton_videos;
                    } else {
                        mimeFile = R.drawable.ic_file;
                        buttonColor = R.drawable.roundbutton;
                    }
                } else if (file[i].isDirectory()) {
                    mimeFile  = R.drawable.ic_folder;
                    buttonColor = R.drawable.roundbutton_directory;
                    totalDirectories++;
                } else {
                    mimeFile = R.drawable.ic_file;
                    buttonColor = R.drawable.roundbutton;
                }

                // Tasks are matched by file name alone; the FileModel gets a task only while a
                // download of that name is running.
                DownloadAsyncTask downloadTask = DownloadAsyncTask.getTask(filename);

                mosaicFiles.add(new FileModel(filename, lastModDate, mime, mimeFile, buttonColor, downloadTask, file[i].length(), file[i].isDirectory()));
            }
            // Files are all entries minus folders, for example 7 entries with 2 folders gives 5
            // files.
            totalFiles = mosaicFiles.size() - (totalDirectories);
        }

        return ls;
    }



    /**
     * Clears before listing because listFiles appends; currentPath changes only after the listing
     * succeeds.
     */
    private void loadFiles(String path) throws IOException {
        if( !mosaicFiles.isEmpty() )
            mosaicFiles.clear();

        listFiles(path);
        currentPath = path;
    }


    /**
     * Resolves the canonical file to a URI, takes its extension and looks that up in MimeTypeMap:
     * "clip.mp4" gives "video/mp4", while a name with no known extension gives null.
     */
    public String getMimeType(File file) {

        Uri uri = null;
        try {
            uri = Uri.fromFile(file.getCanonicalFile());
        } catch (IOException e) {
            e.printStackTrace();
        }
        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.getEncodedPath());
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
    }


    /**
     * Copies the whole file through FileChannel.transferTo into dir under the same name, then
     * deletes the source; closing a channel a second time in finally has no effect.
     */
    private void moveFile(File file, File dir) throws IOException {
        File newFile = new File(dir, file.getName());
        FileChannel outputChannel = null;
        FileChannel inputChannel = null;
        try {
            outputChannel = new FileOutputStream(newFile).getChannel();
            inputChannel = new FileInputStream(file).getChannel();
            inputChannel.transferTo(0, inputChannel.size(), outputChannel);
            inputChannel.close();
            file.delete();
        } finally {
            if (inputChannel != null) inputChannel.close();
            if (outputChannel != null) outputChannel.close();
        }

    }



    /**
     * A single File.renameTo; it returns false when the platform cannot rename, for example across
     * file systems, and the caller shows a snackbar.
     */
    private boolean moveFolder(File fromDir, File toDir) throws IOException {

        return fromDir.renameTo(toDir);
    }


    /**
     * Deletes depth-first, because a folder can only be removed once empty. After the first
     * failure, the && short-circuits, so later children are not tried and the folder stays. For
     * example, if child a fails, child b is left in place and the result is false.
     */
    public static boolean delete(File fileOrFolder) {
        Log.d("Filebrowser", "do it: " + fileOrFolder.getAbsolutePath());

        boolean result = true;
        if (fileOrFolder.isDirectory()) {
            for (File file : fileOrFolder.listFiles()) {
                Log.d("Filebrowser", "deligint: " + file.getAbsolutePath());
                if (result && delete(file)) {
                    result = true;
                } else {
                    result = false;
                }
            }
        }
        if (result && fileOrFolder.delete()) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }



    /** Comparator for sorting in the file browser */
    public class FileComparator implements Comparator<File> {
        /**
         * Folders sort before files; within the same kind, names compare case-insensitively, so
         * "Zip" follows "apple".
         */
        public int compare(File a, File b) {
            if (a.isDirectory() == b.isDirectory()) {
                return a.getName().toLowerCase().compareTo(b.getName().toLowerCase());
            } else if (a.isDirectory()) {
                return -1;
            } else {
                return 1;
            }
        }
    }



    /**
     * Stores the folder under the "path" key, which readBundle reads when the view is created.
     */
    public static DownloadsFragment newInstance(String path) {
        Bundle bundle = new Bundle();
        bundle.putString("path", path);
        DownloadsFragment fragment = new DownloadsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private void readBundle(Bundle bundle) {
        if (bundle != null) {
            this.currentPath = bundle.getString("path");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends the poll; onActivityCreated starts it again with the next view.
        mHandler.removeCallbacksAndMessages(null);

        // Only the instance at the root shows the host toolbar again; subfolder instances leave it
        // hidden.
        if( currentPath.equals(Inbrowser.getDownloadPath()) ) {
            FragmentUtils.showHideOriginalToolbar(true, originalToolbar, ((AppCompatActivity) getActivity()).getSupportActionBar());
        }
    }


}
