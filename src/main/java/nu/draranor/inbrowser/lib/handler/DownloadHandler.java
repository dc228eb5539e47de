/*
 * Decides what happens to content passed to onDownloadStart: video MIME types open in
 * VideoActivity, and everything else goes to DownloadAsyncTask.confirmCreateAndExecute, either
 * directly or after a confirmation dialog that shows a file name taken from the URL path.
 */
package nu.draranor.inbrowser.lib.handler;

import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

import com.afollestad.materialdialogs.MaterialDialog;

import java.net.URL;

import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.R;
import nu.draranor.inbrowser.lib.activity.VideoActivity;
import nu.draranor.inbrowser.lib.async.DownloadAsyncTask;
import nu.draranor.inbrowser.util.Strings;

/**
 * Listens to downloads.
 */
public class DownloadHandler implements DownloadListener {
    private Inbrowser inbrowser;

    public DownloadHandler(Inbrowser inbrowser) {
        this.inbrowser = inbrowser;
    }

    @Override
    public void onDownloadStart(String url, String userAgent,
                                String contentDisposition, String mimeType,
                                long contentLength) {
        // Only the URL and MIME type are used; user agent, content disposition and length are
        // ignored.
        contentHandler(url, mimeType);
    }

    /**
     * Plays videos in the video activity, everything else is offered as a download.
     *
     * @param url
     * @param mimetype
     */
    public void contentHandler(final String url, final String mimetype) {
        // it's a video?
        if (!Strings.isNullOrEmpty(mimetype) && mimetype.startsWith("video")) {
            // Reached for any MIME type starting with "video", e.g. "video/mp4"; a null or empty
            // type falls through to the confirmed download below.
            inbrowser.mStartingActivity = true;
            Intent intent = new Intent(inbrowser, VideoActivity.class);
            intent.setData(Uri.parse(url));
            inbrowser.startActivity(intent);
        } else {
            handleDownload(url, false);
        }
    }

    public void handleDownload(final String url, final boolean directDownload) {
        // Placeholder kept when the URL cannot be parsed or its path yields no name.
        String filename = "-Unknown filename-";
        try {
            URL u = new URL(url);
            filename = u.getFile().substring(u.getFile().lastIndexOf("/"));
        } catch (Exception e) {
            // dont care.
        }


        // contentHandler always passes false, so downloads reached from onDownloadStart are
        // confirmed first; the task receives the URL, not the file name.
        if (directDownload) {
            // create the downloadtask and execute it
            DownloadAsyncTask.confirmCreateAndExecute(inbrowser, url);
        } else {
            // ask for approval
            new MaterialDialog.Builder(inbrowser)
                    .title(inbrowser.getString(R.string.confirm_download_title))
                    .content(inbrowser.getString(R.string.confirm_download_body, filename))
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            DownloadAsyncTask.confirmCreateAndExecute(inbrowser, url);
                        }
                    }).show();
        }
    }
}
