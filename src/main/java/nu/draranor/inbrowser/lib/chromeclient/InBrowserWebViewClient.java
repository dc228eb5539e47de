/*
 * Handles navigation, errors, authentication and load events for one browser tab's WebView.
 * shouldOverrideUrlLoading sorts each URL by scheme and file type: video files go to the download
 * handler, non-web schemes become Android intents, and ordinary web URLs are reloaded in the same
 * WebView with extra headers. SSL and HTTP auth challenges become dialogs whose buttons drive the
 * WebView handlers, and some load errors redirect to an offline asset or a remote error page.
 * onPageStarted and onPageFinished keep the Tab model, the top bar (only for the visible WebView)
 * and the page-change callback in step, and record pages in tab history under the tab's id, which
 * dispose removes.
 */
package nu.draranor.inbrowser.lib.chromeclient;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.UUID;

import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.R;
import nu.draranor.inbrowser.lib.activity.OrbotActivity;
import nu.draranor.inbrowser.lib.controller.TopbarController;
import nu.draranor.inbrowser.lib.handler.DownloadHandler;
import nu.draranor.inbrowser.lib.handler.PreferencesHandler;
import nu.draranor.inbrowser.lib.handler.TabHistoryHandler;
import nu.draranor.inbrowser.lib.model.Tab;
import nu.draranor.inbrowser.lib.model.TabData;
import nu.draranor.inbrowser.lib.widget.InbrowserWebview;
import nu.draranor.inbrowser.util.BrowserVersion;
import nu.draranor.inbrowser.util.Callback;
import nu.draranor.inbrowser.util.Strings;
import nu.draranor.inbrowser.util.Tor;
import nu.draranor.inbrowser.util.UrlUtils;
import nu.draranor.inbrowser.util.Utils;

public class InBrowserWebViewClient extends WebViewClient {

    /**
     * Copied from the tab at construction; keys this tab's history entries in updateItem and
     * removeItem.
     */
    private UUID tabId;
    private Tab tab;
    private DownloadHandler downloadhandler;
    private Inbrowser inbrowser;
    private TopbarController topbarController;
    private MimeTypeMap mMimeTypeMap = MimeTypeMap.getSingleton();
    private TabHistoryHandler historyHandler;

    /**
     * Receives a TabData snapshot at each page start and finish.
     */
    private Callback<TabData> onPageChangedCallback;

    public InBrowserWebViewClient(Tab tab, Inbrowser inbrowser, TopbarController topbarController, TabHistoryHandler historyHandler, Callback<TabData> onPageChangedCallback) {
        this.tab = tab;
        this.inbrowser = inbrowser;
        this.topbarController = topbarController;
        this.historyHandler = historyHandler;
        this.onPageChangedCallback = onPageChangedCallback;
        tabId = tab.getTabId();
        downloadhandler = new DownloadHandler(inbrowser);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // True means this client handled the URL and WebView must not load it itself.
        boolean result;
        // An empty or null URL is swallowed without loading anything.
        if (Strings.isNullOrEmpty(url)) {
            result = true;
        } else if (!Strings.isNullOrEmpty(MimeTypeMap.getFileExtensionFromUrl(url)) && mMimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url)) != null && mMimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url)).startsWith("video")) {
            downloadhandler.contentHandler(url, mMimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url)));
            result = true;
        } else if (url.startsWith("default://")) {
            String urlWithoutDefault = "http://" + url.substring(10);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(urlWithoutDefault));
            inbrowser.confirmedStartActivity(intent, inbrowser.getResources().getString(R.string.no_browser));
            result = true;
        } else if (url.startsWith("mailto:")) {
            Intent emailIntent = new Intent(Intent.ACTION_VIEW);
            emailIntent.setType("message/rfc822");
            // One fixed contact address also gets a subject built from the app name.
            if (url.startsWith("mailto:contact@vendor.example")) {
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, inbrowser.getResources().getString(R.string.app_name) + " Advertisement");
            }
            // The whole mailto URL, prefix included, is passed as the recipient.
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{url});
            emailIntent.setData(Uri.parse(url));
            inbrowser.confirmedStartActivity(emailIntent, inbrowser.getResources().getString(R.string.no_email_app));

            result = true;
        } else if (url.startsWith("tel:") || url.startsWith("callto:")) {
            String callurl = url;
            if (url.startsWith("callto:"))
                callurl = callurl.replace("callto:", "tel:");
            Intent callIntent = new Intent(Intent.ACTION_VIEW);
            callIntent.setData(Uri.parse(callurl));
            inbrowser.confirmedStartActivity(callIntent, inbrowser.getResources().getString(R.string.no_email_app));
            result = true;
        } else if (url.startsWith("about:")) {
            result = true;
        } else if (!URLUtil.isValidUrl(url) && !url.startsWith("data:")) {
            final Uri uri = Uri.parse(url);
            final Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(uri);
            Log.d("InBrowserWebViewClient", "uri: " + uri);
            String targetPackageName = null;
            String openLinkText = null;
            try {
                // When no activity matches, resolveActivity gives null, reading activityInfo
                // throws, and the empty catch leaves targetPackageName null, which leads to the
                // snackbar below.
                ResolveInfo resolveInfo = inbrowser.getApplicationContext().getPackageManager().resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY);
                targetPackageName = resolveInfo.activityInfo.packageName;
                Integer abbreviateWidth = 100;
                try {
                    // The URL is decoded for readability and cut to at most 100 characters for the
                    // dialog text.
                    openLinkText = Utils.abbreviateString(URLDecoder.decode(url, "UTF-8"), abbreviateWidth);
                } catch (UnsupportedEncodingException e1) {
                    openLinkText = Utils.abbreviateString(url, abbreviateWidth);
                }
            } catch (Exception e) {
            }

            if (targetPackageName == null) {
                Utils.showSnackBar(inbrowser.getResources().getString(R.string.unable_to_open_activity), Snackbar.LENGTH_SHORT, null);
            } else {
                new MaterialDialog.Builder(inbrowser)
                        .title(inbrowser.getString(R.string.start_activity))
                        .content(inbrowser.getString(R.string.start_activity_desc, targetPackageName, openLinkText))
                        .positiveText(R.string.yes)
                        .negativeText(R.string.no)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                // The intent starts only after the user taps yes.
                                inbrowser.confirmedStartActivity(i, inbrowser.getResources().getString(R.string.unable_to_open_activity));
                            }
                        })
                        .show();
            }
            result = true;
        } else if (!url.startsWith("data:")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                view.loadUrl(url, Utils.generateHeaders());
            } else {
                view.loadUrl(url);
            }
            result = true;
        } else {
            // Only data: URLs reach here and get WebView's default handling.
            result = super.shouldOverrideUrlLoading(view, url);
        }
        return result;
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        // Redraws after zoom only when the view is on screen.
        if (view.isShown()) {
            view.invalidate();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler,
                                   final SslError error) {
        // The dialog is used only when the preference allows it and API is above ECLAIR_MR1;
        // otherwise the base class handles the error, and it cancels the load.
        if (PreferencesHandler.getInstance().getPrefHttpserrors() && Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            String message = null;

            // Only these four primary errors get a message; any other, such as SSL_UNTRUSTED or
            // SSL_NOTYETVALID, is cancelled without asking.
            switch (error.getPrimaryError()) {
                case SslError.SSL_EXPIRED:
                    message = inbrowser.getText(R.string.ssl_error_1).toString();
                    break;
                case SslError.SSL_IDMISMATCH:
                    message = inbrowser.getText(R.string.ssl_error_2).toString();
                    break;
                case SslError.SSL_DATE_INVALID:
                    message = inbrowser.getText(R.string.ssl_error_4).toString();
                    break;
                case SslError.SSL_INVALID:
                    message = inbrowser.getText(R.string.ssl_error_5).toString();
                    break;
            }
            if (message == null) {
                handler.cancel();
            } else {

                new MaterialDialog.Builder(inbrowser).title(inbrowser.getString(R.string.ssl_error_header)).content(inbrowser.getString(R.string.ssl_error_text, message, error.toString())).positiveText(R.string.yes).negativeText(R.string.no).callback(new MaterialDialog.ButtonCallback() {

                    @Override
                    public void onPositive(final com.afollestad.materialdialogs.MaterialDialog dialog) {
                        // The top bar is marked with the HTTPS error before the load proceeds.
                        topbarController.setHttpsError(true);
                        handler.proceed();

                    }

                    @Override
                    public void onNegative(final com.afollestad.materialdialogs.MaterialDialog dialog) {
                        // Cancelling means the page will not finish, so the top bar is told
                        // directly.
                        topbarController.onPageFinished();
                        handler.cancel();
                    }
                }).show();
            }
        } else {
            super.onReceivedSslError(view, handler, error);
        }
    }

    @Override
    public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {

        Log.d("InBrowserWebViewClient", "Browser Error: " + errorCode + " - " + description);
        // Handle the error
        if ((errorCode == WebViewClient.ERROR_REDIRECT_LOOP
                || errorCode == WebViewClient.ERROR_HOST_LOOKUP
                || errorCode == WebViewClient.ERROR_TIMEOUT
                || errorCode == WebViewClient.ERROR_BAD_URL
                || errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME
                || errorCode == WebViewClient.ERROR_FILE_NOT_FOUND) && !Strings.isNullOrEmpty(failingUrl)) {
            if (UrlUtils.findDomainInList(failingUrl, Inbrowser.HOME_DOMAINS)
                    || UrlUtils.findDomainInList(failingUrl, Inbrowser.SEARCH_DOMAINS)) {
                view.loadUrl("file:///android_asset/no_connection.html");
            } else {
                view.loadUrl("http://errorpage.example/error.jsp?id=" + errorCode + "&url=" + Uri.encode(failingUrl));
            }
        }
        // A proxy authentication failure while Orbot runs opens OrbotActivity, flagged as coming
        // from an error.
        if (errorCode == ERROR_PROXY_AUTHENTICATION && Tor.isOrbotRunning()) {
            Intent orbotIntent = new Intent(inbrowser, OrbotActivity.class);
            orbotIntent.putExtra("fromError", "1");
            orbotIntent.putExtra("lang", Inbrowser.getCurrentLanguage());
            Inbrowser.mStartingActivity = true;
            inbrowser.startActivity(orbotIntent);
        }
        // A 401 is only logged here.
        if (errorCode == 401) {
            Log.d("InBrowserWebViewClient", "Got 401");
        }
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler,
                                          final String host, final String realm) {
        // Get the authentication info from the user
        LayoutInflater factory = LayoutInflater.from(inbrowser);
        View v = factory.inflate(R.layout.http_authentication, null);

        final TextView mUsernameView = (TextView) v
                .findViewById(R.id.username_edit);

        final TextView mPasswordView = (TextView) v
                .findViewById(R.id.password_edit);
        TextView mHttpAuth = (TextView) v.findViewById(R.id.textHttpauth);
        mHttpAuth.setText(inbrowser.getString(R.string.http_auth_text, host,
                realm));

        final MaterialDialog authDialog = new MaterialDialog.Builder(inbrowser)
                .title(inbrowser.getString(R.string.http_auth_header))
                .customView(v, true).positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(
                            MaterialDialog dialog) {
                        // Credentials go to the handler exactly as typed.
                        handler.proceed(mUsernameView.getText()
                                        .toString(),
                                mPasswordView.getText()
                                        .toString());
                    }

                    @Override
                    public void onNegative(
                            MaterialDialog dialog) {
                        // Cancelling leaves the page unfinished, so the top bar is updated here.
                        handler.cancel();
                        topbarController.onPageFinished();
                    }
                }).build();
        authDialog.show();
        // Set after show so the dialog's window exists, which brings up the keyboard for the
        // fields.
        authDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (url.startsWith("file://") && !url.contains("android_asset/")) {
            Log.d("InBrowserWebViewClient", "is protected file:// - stop it! " + url);

            int errorCode = -55;
            view.loadUrl("http://errorpage.example/error.jsp?id=" + errorCode + "&url=" + Uri.encode(url));

        }
        // Only the WebView the top bar currently shows updates it.
        if (topbarController.isCurrentWebview(view)) {
            topbarController.onPageStarted(url);
        }
        // The launcher icon and a waiting title stand in until the page finishes.
        Bitmap defaultFavicon = BitmapFactory.decodeResource(view.getResources(),
                R.mipmap.ic_launcher);
        tab.setFavicon(defaultFavicon);
        tab.setTitle(inbrowser.getResources().getString(R.string.waiting_for_short));
        tab.setLoading(true);

        onPageChangedCallback.call(new TabData(inbrowser.getResources().getString(R.string.waiting_for_short), url, defaultFavicon));
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // The finished snapshot carries the page title and no icon.
        onPageChangedCallback.call(new TabData(view.getTitle(), url, null));
        if (topbarController.isCurrentWebview(view)) {
            topbarController.onPageFinished();
        }
        tab.setLoading(false);
        inbrowser.updateTablist();
        ((InbrowserWebview) view).scaleBrowser(url);
        // History is kept only for this browser version or when the background preference is on,
        // and never for the home URL base or about:blank.
        if (inbrowser.browserVersion == BrowserVersion.Version.POCKETBROWSER || PreferencesHandler.getInstance().getprefBackground()) {
            if (!url.equals(Inbrowser.HOME_URL_BASE) && !url.equals("about:blank")) {
                historyHandler.updateItem(tabId, url, view.getTitle());
            }

        }
    }

    /**
     * Removes this tab's history entry when the tab is discarded.
     */
    public void dispose() {
        historyHandler.removeItem(tabId);
    }
}
