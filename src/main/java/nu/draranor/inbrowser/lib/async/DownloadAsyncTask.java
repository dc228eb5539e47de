/*
 * Downloads a URL into the app's download folder on a pool thread and reports the outcome as a
 * toast or snackbar. A static registry keyed by filename holds running downloads, so the same name
 * is not fetched twice and other code can look them up, count them or cancel them.
 * confirmCreateAndExecute asks for permission and asks before replacing an existing file. The
 * constructor creates the file, registers the task and records any setup error in mError.
 * doInBackground connects, directly or through a local proxy, checks free space and copies the
 * body in chunks while polling a cancel flag. onPostExecute unregisters the task, deletes an
 * incomplete file and shows the result.
 */
package nu.draranor.inbrowser.lib.async;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StatFs;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.R;
import nu.draranor.inbrowser.lib.handler.EventHandler;
import nu.draranor.inbrowser.lib.handler.PreferencesHandler;
import nu.draranor.inbrowser.util.BrowserVersion;
import nu.draranor.inbrowser.util.PermissionUtil;
import nu.draranor.inbrowser.util.Tor;
import nu.draranor.inbrowser.util.Utils;

public class DownloadAsyncTask extends AsyncTask<String, Integer, String>
{
    /**
     * Bytes copied per read from the connection into the file.
     */
    private static int BUFFER_SIZE = 1024;

    // List of all running downloads, keyed by their filenames.
    private static Map<String, DownloadAsyncTask> sTasks = new HashMap<>();

    /**
     * The activity cast to Inbrowser; the completion snackbar uses it to open the downloads
     * screen.
     */
    private final Inbrowser inbrowser;
    private Context mContext;
    private String mFileName;
    private File mFile;
    /**
     * Set by cancelCurrentDownload() and polled once per chunk in the copy loop; both sides hold
     * the task's monitor while touching it.
     */
    private boolean cancelCurrentDownload = false;
    /**
     * First error met during setup or connection; when it is set, onPostExecute shows it as a
     * toast in place of any other message.
     */
    private String mError;
    private URL mUrl;
    /**
     * Replaced by the server's content length, which is -1 when the server sends none;
     * getProgressPercentage then reports "?".
     */
    private long mFileSize = 1000000;
    /**
     * Becomes true only once the connection and the space check have passed; onPostExecute uses it
     * to tell that an "error" result came from the copy itself.
     */
    private boolean mDoDownload = false;
    private int mSizeDownloaded = 0;
    /**
     * Stays true until onPostExecute runs.
     */
    private boolean mRunning = true;
    private String browserName;

    /**
     * Create a new downloader. Always use confirmCreateAndExecute() to execute the download.
     * Creating and executing the downloader will set everything up and start the download
     * when everything is ok. It may not start the same filename again.
     */
    private DownloadAsyncTask(Activity context, String Url) {
        // The cast requires the calling activity to be an Inbrowser.
        this.inbrowser = (Inbrowser) context;
        mContext = context.getApplicationContext();
        BrowserVersion.getVersion();
        browserName = BrowserVersion.getVersionname();

        try {
            mUrl = new URL(Url);
            // For a malformed URL the exception is thrown before this line, so mFileName stays
            // null.
            mFileName = getFilenameFromUrl(Url);
            Log.d("Downloader", "Filename: " + mFileName);
        }
        catch(MalformedURLException e) {
            mError = mContext.getString(R.string.download_error_malformedurl);
        }

        try {
            File fp = new File(Inbrowser.getDownloadPath());
            fp.mkdirs();
        } catch(Exception e) {
            mError = mContext.getString(R.string.download_error_cannotcreatefolder);
            return;
        }

        // A second download of a name already in the registry is refused with an error. It is
        // neither registered nor given a file, so onPostExecute later has nothing of its own to
        // delete or unregister.
        if(sTasks.get(mFileName) != null) {
            mError = mContext.getString(R.string.download_error_alreadydownloading, mFileName);
        } else {
            mFile = new File(Inbrowser.getDownloadPath() + mFileName);

            // Create a new file to the filesystem
            try {
                // createNewFile leaves an existing file in place; the FileOutputStream opened in
                // doInBackground truncates it, which is how a confirmed replacement overwrites the
                // old file.
                mFile.createNewFile();
            }
            catch(IOException e) {
                mError = mContext.getString(R.string.download_error_cannotcreatefile);
                return;
            }

            // Registering here, before execution, makes the name count as running at once for
            // getTask, cancelDownload and getNumberOfDownloadsRunning.
            sTasks.put(mFileName, this);

            // The download-started snackbar is sent only for a download that was registered.
            EventHandler.getInstance().sendEvent(EventHandler.SnackEvent.class, new EventHandler.SnackEvent() {
                @Override
                public String getSnackText() {
                    return mContext.getResources().getString(R.string.download_started);
                }

                @Override
                public View.OnClickListener getAction() {
                    return null;
                }

                @Override
                public int getDuration() {
                    return Snackbar.LENGTH_LONG;
                }

                @Override
                public String getActionText() {
                    return null;
                }

                @Override
                public UUID getId() {
                    return null;
                }

                @Override
                public View getSnackView() {
                    return null;
                }
            });
        }
    }

    /**
     *
     * Ask for get storage rights if needed
     * Confirm the download of a new file.
     * Show the a dialog to the user asking for permission if the file will replace an existing file.
     */
    public static void confirmCreateAndExecute(Activity context, final String Url) {
        // Execution goes on straight after the permission request call, without waiting for the
        // user's answer.
        if (!PermissionUtil.hasSelfPermission(context, PermissionUtil.WRITE_EXTERNAL_STORAGE_PERMISSION)) {
            //Ask for the write storage permission
            PermissionUtil.requestDownloadPermissions(context);
        }

        // Uses the same filename rule as the constructor, so the existence check applies to the
        // very file the download would write.
        final String filename = getFilenameFromUrl(Url);
        File fp = new File(Inbrowser.getDownloadPath() + filename);
        // The file doesn't exist so it's ok to download it.
        if(!fp.exists()) {
            createAndExecute(context, Url);
        }
        // The file exists and a dialog has to be displayed asking if it's ok to replace it.
        else {
            // Only the positive button starts the download; dismissing or cancelling the dialog
            // starts nothing.
            new MaterialDialog.Builder(context)
                    .title(context.getString(R.string.download_confirm_replacefile_title))
                    .content(context.getString(R.string.download_replace, filename))
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog materialDialog) {
                            createAndExecute(context, Url);
                        }
                    })
                    .show();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void createAndExecute(Activity context, String Url) {
        DownloadAsyncTask downloader = new DownloadAsyncTask(context, Url);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            downloader.executeOnExecutor(DownloadAsyncTask.THREAD_POOL_EXECUTOR);
        else
            downloader.execute();
    }

    @Override
    protected String doInBackground(String... params) {

        if(mError != null) {
            // Downloader was incorrectly created. No point in doing the download.
            return "error";
        }

        HttpURLConnection mConnection = null;
        try {
            Proxy proxy = Proxy.NO_PROXY;

            if (PreferencesHandler.getInstance().getprefTor().equals("forced") ||
                    (PreferencesHandler.getInstance().getprefTor().equals("enabled") &&
                            Tor.isOrbotRunning())) {

                Log.d("IB", "Setting up TOR proxy");

                proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 8118));
            }

            if (mUrl.getProtocol().equals("https")) {
                // A TLS context initialised with null key and trust managers falls back to the
                // platform defaults.
                SSLContext sc = SSLContext.getInstance("TLS");

                sc.init(null, null, new SecureRandom());

                mConnection = (HttpsURLConnection) mUrl.openConnection(proxy);
                ((HttpsURLConnection)mConnection).setSSLSocketFactory(sc.getSocketFactory());
            } else {
                mConnection = (HttpURLConnection) mUrl.openConnection(proxy);
            }


            mConnection.setRequestMethod("GET");
            // No output is sent to the server.
            mConnection.setDoOutput(false);
            mConnection.connect();

            // getContentLength returns -1 when the length is unknown, so the space check below
            // passes and the download proceeds.
            mFileSize = mConnection.getContentLength();

            // Check if there is space on the device
            StatFs stat = new StatFs(Inbrowser.getDownloadPath());
            // Both factors are widened to long before multiplying: 4096-byte blocks times
            // 1,000,000 free blocks is 4,096,000,000 bytes, more than an int can hold.
            long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();

            if(mFileSize > bytesAvailable) {
                mError = mContext.getString(R.string.download_error_nospaceondevice);
            }
            else { // Everything was ok
                mDoDownload = true;
            }
        }
        catch (UnknownHostException e) {
            mError = mContext.getString(R.string.download_error_unkownhost);
        }
        catch (ProtocolException e) {
            mError = mContext.getString(R.string.download_error_protocolexception);
        }
        catch (FileNotFoundException e) {
            mError = mContext.getString(R.string.download_error_filenotfound);
        }
        catch(IOException e) {
            mError = mContext.getString(R.string.download_error_unknown);
        }
        catch (NoSuchAlgorithmException e) {
            // NoSuchAlgorithmException can come from SSLContext.getInstance and
            // KeyManagementException from init.
            mError = mContext.getString(R.string.download_error_downloadfromserverhttp);
        }
        catch (KeyManagementException e) {
            mError = mContext.getString(R.string.download_error_downloadfromserverhttps);
        }
        catch (Exception e) {
            mError = mContext.getString(R.string.download_error_unknown);
        }

        // After any setup failure mDoDownload is still false, so the copy is skipped and only the
        // connection is released further down.
        if(mDoDownload) {
            FileOutputStream output = null;
            try {
                Log.d("Downloader", "Filelength: " + mFileSize);

                output = new FileOutputStream(mFile);

                InputStream input = mConnection.getInputStream();

                byte data[] = new byte[BUFFER_SIZE];
                int count;
                mSizeDownloaded = 0;

                // read() returns -1 at the end of the stream, which ends the loop; each pass
                // writes the count bytes just read.
                while ((count = input.read(data)) > 0) {
                    // Cancel the download if we have set the cancelCurrentDownload flag
                    synchronized (this) {
                        // The check and the write share the task's monitor with
                        // cancelCurrentDownload, so no chunk is written after the flag is set and
                        // the file deleted.
                        if(cancelCurrentDownload) {
                            output.close();
                            // Clears the flag and reports "canceled"; the finally block still
                            // closes the connection.
                            cancelCurrentDownload = false;
                            return "canceled";
                        }
                        output.write(data, 0, count);
                    }
                    // Running total of bytes written; getProgressPercentage divides it by
                    // mFileSize.
                    mSizeDownloaded += count;
                }

                output.close();
                mConnection.disconnect();
                return "done";
            }
            catch(IOException e) {
                e.printStackTrace();
            }
            finally {
                // Closing twice does nothing, so this also covers the done and canceled returns.
                try {
                    if(output != null) output.close();
                } catch(IOException e) {
                }
                mConnection.disconnect();
            }

            // An IOException during the copy ends up here with mError still null, so onPostExecute
            // shows the unknown-error-while-downloading snackbar.
            return "error";
        }

        // Setup failed or space was short; the connection, if one was opened, is released.
        if(mConnection != null) mConnection.disconnect();
        return "error";
    }

    /**
     * Percentage of the content length received so far, truncated: 512 of 2048 bytes gives 25,
     * while a length of 0 or -1 gives "?".
     */
    public String getProgressPercentage() {
        if(mFileSize <= 0) return "?";
        return String.valueOf((int) (((double)mSizeDownloaded / (double)mFileSize) * 100.0));
    }

    @Override
    protected void onPostExecute(String result) {
        // Marks the task finished for isRunning() before anything else is done.
        mRunning = false;
        // Unregistering first lets the same filename be downloaded again. A refused duplicate was
        // never registered, so it leaves the running download's entry alone.
        if (sTasks.get(mFileName) == this) sTasks.remove(mFileName);

        // Delete the file unless the download completed.
        if(result != "done" && mFile != null) mFile.delete();

        Log.d("Downloader", "Result: " + result);

        // An error has occured.
        if(mError != null) {
            // Setup errors win over the result, so a refused duplicate or a failed connection
            // shows only this toast.
            Toast.makeText(mContext, mError, Toast.LENGTH_LONG).show();
        }
        // The download was successful. Show a notification to the user.
        else if(result == "done") {
            // The completion snackbar carries an action that opens the downloads screen through
            // the activity; the filename is abbreviated with a limit of 45.
            EventHandler.getInstance().sendEvent(EventHandler.SnackEvent.class,new EventHandler.SnackEvent() {

                @Override
                public UUID getId() {
                    return null;
                }

                @Override
                public String getSnackText() {
                    return mContext.getString(R.string.download_completed, Utils.abbreviateString(mFileName, 45));
                }

                @Override
                public View.OnClickListener getAction() {
                    return new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            inbrowser.gotoDownloads();
                        }
                    };
                }

                @Override
                public int getDuration() {
                    return Snackbar.LENGTH_LONG;
                }

                @Override
                public String getActionText() {
                    return inbrowser.getResources().getString(R.string.downloads);
                }

                @Override
                public View getSnackView() {
                    return null;
                }
            });


        }
        // Unknown error.
        else if(result == "error" && mDoDownload){
            Utils.showSnackBar(mContext.getString(R.string.download_error_unknownerrorwhiledownloading), Snackbar.LENGTH_SHORT, null);
        }
        // The user has canceled the download.
        else if(result == "canceled") {
            Utils.showSnackBar(mContext.getString(R.string.download_canceled), Snackbar.LENGTH_SHORT, null);
        }
    }

    /**
     * Sets the flag and deletes the file at once; the copy loop sees the flag at its next chunk
     * and stops. The synchronized method pairs with the loop's block.
     */
    public synchronized void cancelCurrentDownload() {
        cancelCurrentDownload = true;
        mFile.delete();
    }

    /**
     * Returns the registered task for a filename, or null when none is running under that name.
     */
    public static DownloadAsyncTask getTask(String filename) {
        return sTasks.get(filename);
    }

    /**
     * Counts registered downloads; a task leaves the registry in onPostExecute or when cancelled
     * through cancelDownload or cancelAll.
     */
    public static int getNumberOfDownloadsRunning() {
        return sTasks.size();
    }

    /**
     * Returns false if no download has that name. Removing the entry here frees the filename at
     * once; when the task later finishes, onPostExecute finds the entry is not its own and leaves
     * it alone.
     */
    public static boolean cancelDownload(String filename) {
        DownloadAsyncTask task = sTasks.get(filename);
        if(task == null) {
            return false;
        }
        else {
            task.cancelCurrentDownload();
            sTasks.remove(filename);
            return true;
        }
    }

    /**
     * Flags every registered task, then empties the registry in one step.
     */
    public static void cancelAll() {
        for(DownloadAsyncTask task : sTasks.values()) {
            task.cancelCurrentDownload();
        }
        sTasks.clear();
    }

    public boolean isRunning() {
        return mRunning;
    }

    public String getUrl() {
        return mUrl.toString();
    }

    /**
     * Get the filename from the url. The filename is parsed from the url.
     */
    private static String getFilenameFromUrl(String url) {
        String filename = Uri.parse(url).getLastPathSegment();

        // The segment is decoded, so keep only the part after any separator it contains.
        if(filename != null) {
            filename = filename.substring(filename.lastIndexOf('/') + 1);
            if(filename.isEmpty() || filename.equals(".") || filename.equals("..")) {
                filename = null;
            }
        }

        // If the link doesn't contain a "/" after the domain,
        // just use UnknownFileName as the filename.
        if(filename == null) {
            filename = "UnknownFileName";
        }

        return filename;
    }
}
