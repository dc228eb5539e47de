/*
 * Exercises the WebViewClient and WebChromeClient that the browser installs on its first tab by
 * calling their callbacks directly rather than loading real pages. It then checks what reaches the
 * user: dialogs, snack messages, toasts, started intents and the URL the WebView is told to load.
 * Before each test the fixture starts a browser, takes the focused tab's WebView and pulls both
 * clients from its Robolectric shadow. Stub SSL and HTTP-auth handlers record each call in the
 * calls list, in order. confirm accepts the dialog shown before the app hands a link to another
 * app, and installApp registers a package-manager match so that a link counts as one another app
 * can open.
 */
package nu.draranor.inbrowser.lib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nu.draranor.inbrowser.lib.activity.OrbotActivity;
import nu.draranor.inbrowser.lib.activity.VideoActivity;
import nu.draranor.inbrowser.lib.controller.TabController;
import nu.draranor.inbrowser.lib.handler.EventHandler;
import nu.draranor.inbrowser.lib.model.Tab;
import nu.draranor.inbrowser.lib.widget.InbrowserWebview;
import nu.draranor.inbrowser.util.Tor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PageHandlingTest {

    /**
     * Snack texts seen since the test began; the last one is the newest.
     */
    private final List<String> snacks = new ArrayList<>();
    private final EventHandler.EventListener<EventHandler.SnackEvent> snackListener = e -> snacks.add(e.getSnackText());
    /**
     * Calls received by the stub handlers and callbacks, in order, such as "proceed", "cancel",
     * "auth user pass" or "hidden".
     */
    private final List<String> calls = new ArrayList<>();
    private Inbrowser inbrowser;
    private TabController tabs;
    private InbrowserWebview webView;
    private WebViewClient client;
    private WebChromeClient chrome;

    @Before
    public void startBrowser() {
        EventHandler.getInstance().registerListener(EventHandler.SnackEvent.class, snackListener);
        inbrowser = Browser.start(null).get();
        tabs = Browser.tabs(inbrowser);
        webView = tabs.getCurrentFocusedTabInbrowserWebview();
        // Both clients are taken from the shadow, so the tests call exactly the objects the
        // browser installed on this WebView.
        client = shadowOf(webView).getWebViewClient();
        chrome = shadowOf(webView).getWebChromeClient();
    }

    @After
    public void stopRecording() {
        EventHandler.getInstance().deRegisterListener(snackListener);
        // Tor's active flag is static, and errorBranches sets it.
        Tor.setIsTorActive(false);
    }

    // Mailto, tel and other-app links go out (after the leaving dialog), video links to the
    // player.
    @Test
    public void linksGoToOtherAppsAndThePlayer() {
        // true means the browser handles the link itself, here by handing it to another app after
        // the leaving dialog.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:ann@example.org"));
        confirm();
        Intent mail = shadowOf(inbrowser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:ann@example.org", mail.getDataString());
        // A mailto link carries the whole link both as the intent data and as the only element of
        // EXTRA_EMAIL.
        assertArrayEquals(new String[]{"mailto:ann@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+4612345"));
        confirm();
        assertEquals("tel:+4612345", shadowOf(inbrowser).getNextStartedActivity().getDataString());

        String market = "market://details?id=org.example.app";
        // Without a registered match the link counts as one no app can open, and the app shows a
        // snack instead of this dialog.
        installApp("org.example.store", market);
        assertTrue(client.shouldOverrideUrlLoading(webView, market));
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(inbrowser.getString(R.string.start_activity), ask.getTitleView().getText().toString());
        // The dialog names the package that would open the link; accepting it then brings the
        // leaving dialog, so two confirmations come before the intent is sent.
        assertTrue(ask.getContentView().getText().toString().contains("org.example.store"));
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        confirm();
        assertEquals(market, shadowOf(inbrowser).getNextStartedActivity().getDataString());

        // A video link starts VideoActivity directly, with no leaving dialog.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/clip.mp4"));
        Intent video = shadowOf(inbrowser).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("https://example.org/clip.mp4", video.getDataString());
    }

    // The SSL-error dialog (proceed) and the HTTP-auth dialog (credentials handed on).
    @Test
    public void sslAndAuthDialogs() {
        // An expired certificate gives the SSL-error dialog, whose content begins with the first
        // SSL error text.
        client.onReceivedSslError(webView, sslHandler(), sslError(SslError.SSL_EXPIRED));
        MaterialDialog ssl = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(inbrowser.getString(R.string.ssl_error_header), ssl.getTitleView().getText().toString());
        assertTrue(ssl.getContentView().getText().toString().startsWith(inbrowser.getString(R.string.ssl_error_1)));
        ssl.getActionButton(DialogAction.POSITIVE).performClick();
        // Accepting the dialog calls proceed on the handler once.
        assertEquals(Arrays.asList("proceed"), calls);

        client.onReceivedHttpAuthRequest(webView, authHandler(), "intranet.example", "Staff");
        MaterialDialog auth = (MaterialDialog) ShadowDialog.getLatestDialog();
        View form = auth.getCustomView();
        // The dialog text is built from the host and realm in that order.
        assertEquals(inbrowser.getString(R.string.http_auth_text, "intranet.example", "Staff"),
                ((TextView) form.findViewById(R.id.textHttpauth)).getText().toString());
        ((TextView) form.findViewById(R.id.username_edit)).setText("ann");
        ((TextView) form.findViewById(R.id.password_edit)).setText("secret");
        auth.getActionButton(DialogAction.POSITIVE).performClick();
        // The credentials typed into the form are passed to proceed unchanged.
        assertEquals(Arrays.asList("proceed", "auth ann secret"), calls);
    }

    // Title, favicon and progress shown in the address bar and the tab list; error pages;
    // file:// pages blocked.
    @Test
    public void pageStateAndErrorPages() {
        Tab tab = tabs.getTabs().get(0);
        ProgressBar progress = inbrowser.findViewById(R.id.progressbar);
        // Page start shows the progress bar, puts the URL into the address bar and marks the tab
        // as loading with the waiting title.
        client.onPageStarted(webView, "https://example.org/a", null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals("https://example.org/a", ((TextView) inbrowser.findViewById(R.id.urltext)).getText().toString());
        assertTrue(tab.isLoading());
        assertEquals(inbrowser.getString(R.string.waiting_for_short), tab.getTitle());
        // Progress values go straight to the bar: 60 gives 60.
        chrome.onProgressChanged(webView, 60);
        assertEquals(60, progress.getProgress());
        chrome.onReceivedTitle(webView, "Example A");
        Bitmap icon = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        chrome.onReceivedIcon(webView, icon);
        client.onPageFinished(webView, "https://example.org/a");
        assertEquals(View.GONE, progress.getVisibility());
        assertFalse(tab.isLoading());
        // The tab keeps the same Bitmap instance that was received, not a copy.
        assertSame(icon, tab.getFavicon());
        ListView tabList = inbrowser.findViewById(R.id.tabslist);
        // The tab list row is built from the adapter, so it shows the title that arrived through
        // the chrome client.
        View row = tabList.getAdapter().getView(0, null, tabList);
        assertEquals("Example A", ((TextView) row.findViewById(R.id.tab_title)).getText().toString());

        // A failed host lookup for the home page loads the bundled no-connection page instead of
        // the remote error page.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", Inbrowser.HOME_URL);
        assertEquals("file:///android_asset/no_connection.html", shadowOf(webView).getLastLoadedUrl());
        client.onReceivedError(webView, WebViewClient.ERROR_TIMEOUT, "timeout", "https://example.org/slow");
        // Other listed errors load the remote error page with the error code, here -8, the value
        // of WebViewClient.ERROR_TIMEOUT, and the failing URL encoded as a query value.
        assertEquals("http://errorpage.example/error.jsp?id=-8&url=https%3A%2F%2Fexample.org%2Fslow", shadowOf(webView).getLastLoadedUrl());

        client.onPageStarted(webView, "file:///sdcard/private.txt", null);
        assertEquals("http://errorpage.example/error.jsp?id=-55&url=file%3A%2F%2F%2Fsdcard%2Fprivate.txt", shadowOf(webView).getLastLoadedUrl());
    }

    // Fullscreen video over the window and back, and a file upload through request 2048.
    @Test
    public void fullscreenVideoAndFileUpload() {
        View video = new View(inbrowser);
        // The lambda stands in for the custom-view callback and records "hidden" when the browser
        // releases the view.
        chrome.onShowCustomView(video, () -> calls.add("hidden"));
        View decor = inbrowser.getWindow().getDecorView();
        assertSame(decor, video.getParent());
        assertTrue(Inbrowser.videoPlaying);
        // The fullscreen flag is tested by masking the decor view's system UI flags.
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        // Back is pressed twice to show that repeated presses still leave the video playing.
        for (int i = 0; i < 2; i++) {
            inbrowser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        }
        assertTrue(Inbrowser.videoPlaying);
        assertEquals(inbrowser.getString(R.string.exit_fullscreen), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowToast.getTextOfLatestToast().contains("back")); // back doesn't leave it
        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertFalse(Inbrowser.videoPlaying);
        // The fullscreen bit is cleared again while other system UI flags are left untouched.
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertEquals(Arrays.asList("hidden"), calls);

        List<Uri[]> picked = new ArrayList<>();
        // picked::add serves as the ValueCallback, so each value delivered to it becomes one
        // element of picked.
        assertTrue(chrome.onShowFileChooser(webView, picked::add, chooserParams("image/*")));
        ShadowActivity.IntentForResult chooser = shadowOf(inbrowser).getNextStartedActivityForResult();
        assertEquals(2048, chooser.requestCode);
        // The started intent is a chooser wrapping the real GET_CONTENT request, which carries the
        // accepted type.
        Intent content = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertEquals("image/*", content.getType());
        // Delivering the result on the recorded intent routes it to the activity's request 2048,
        // and the picked URI is passed to the callback as a one-element array.
        shadowOf(inbrowser).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        assertEquals(1, picked.size());
        assertArrayEquals(new Uri[]{Uri.parse("content://media/1")}, picked.get(0));
    }

    // Rules: shouldOverrideUrlLoading decisions for empty, about:, data:, plain web links
    // (loaded with the extra headers), callto: (as tel:), the vendor contact address (subject),
    // links no app opens, a declined other-app dialog, and no leaving dialog once Terminator is off.
    @Test
    public void shouldOverrideUrlLoadingDecisions() {
        // Empty and about: links are consumed without loading, while data: links return false and
        // are left for the WebView to load.
        assertTrue(client.shouldOverrideUrlLoading(webView, ""));
        assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "data:text/html,hi"));
        // A web link is loaded by the app itself with extra headers and returns true, and no other
        // app is started.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/next"));
        assertEquals("https://example.org/next", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getLastAdditionalHttpHeaders().containsKey("X-Requested-With"));
        assertNull(shadowOf(inbrowser).getNextStartedActivity());

        client.shouldOverrideUrlLoading(webView, "callto:12345");
        confirm();
        assertEquals("tel:12345", shadowOf(inbrowser).getNextStartedActivity().getDataString());
        // The default: scheme is rewritten to http before being handed to another app.
        client.shouldOverrideUrlLoading(webView, "default://example.org/x");
        confirm();
        assertEquals("http://example.org/x", shadowOf(inbrowser).getNextStartedActivity().getDataString());
        // Mail to the vendor contact address also gets a subject of the app name followed by "
        // Advertisement".
        client.shouldOverrideUrlLoading(webView, "mailto:contact@vendor.example");
        confirm();
        assertEquals(inbrowser.getString(R.string.app_name) + " Advertisement",
                shadowOf(inbrowser).getNextStartedActivity().getStringExtra(Intent.EXTRA_SUBJECT));

        // With no app matching the link, the result is a snack rather than a started activity.
        assertTrue(client.shouldOverrideUrlLoading(webView, "nosuchapp://open"));
        assertEquals(inbrowser.getString(R.string.unable_to_open_activity), snacks.get(snacks.size() - 1));

        installApp("org.example.maps", "geo:59,18");
        client.shouldOverrideUrlLoading(webView, "geo:59,18");
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        assertNull(shadowOf(inbrowser).getNextStartedActivity());

        Terminator.setEnabled(false);
        // The latest dialog is kept so the check below can show that no new dialog appeared.
        Object leaving = ShadowDialog.getLatestDialog();
        client.shouldOverrideUrlLoading(webView, "tel:999");
        assertSame(leaving, ShadowDialog.getLatestDialog());
        assertEquals("tel:999", shadowOf(inbrowser).getNextStartedActivity().getDataString());
    }

    // Job 9 rules: SSL errors without a message and with the setting off are cancelled without a
    // dialog, a declined one is cancelled; only the listed error codes give an error page; a proxy
    // error with Tor running opens the Orbot screen; bundled asset pages are not blocked.
    @Test
    public void errorBranches() {
        Object none = ShadowDialog.getLatestDialog();
        // An untrusted-certificate error shows no dialog but is still cancelled, which makes the
        // first "cancel".
        client.onReceivedSslError(webView, sslHandler(), sslError(SslError.SSL_UNTRUSTED));
        assertSame(none, ShadowDialog.getLatestDialog());
        client.onReceivedSslError(webView, sslHandler(), sslError(SslError.SSL_IDMISMATCH));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        // With the setting off, any SSL error is cancelled without a dialog, which makes the third
        // "cancel".
        PreferenceManager.getDefaultSharedPreferences(inbrowser).edit().putBoolean("prefHttpserrors", false).commit();
        Object declined = ShadowDialog.getLatestDialog();
        client.onReceivedSslError(webView, sslHandler(), sslError(SslError.SSL_EXPIRED));
        assertSame(declined, ShadowDialog.getLatestDialog());
        assertEquals(Arrays.asList("cancel", "cancel", "cancel"), calls);

        // The URL shown before these errors must stay the last loaded URL, proving that none of
        // them loads an error page.
        String shown = shadowOf(webView).getLastLoadedUrl();
        client.onReceivedError(webView, WebViewClient.ERROR_UNKNOWN, "odd", "https://example.org/x");
        // An empty failing URL loads nothing, even for a listed error code.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", "");
        // A proxy error while Tor is inactive neither loads a page nor starts an activity.
        client.onReceivedError(webView, WebViewClient.ERROR_PROXY_AUTHENTICATION, "proxy", "https://example.org/x");
        assertEquals(shown, shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(inbrowser).getNextStartedActivity());
        Tor.setIsTorActive(true);
        client.onReceivedError(webView, WebViewClient.ERROR_PROXY_AUTHENTICATION, "proxy", "https://example.org/x");
        Intent orbot = shadowOf(inbrowser).getNextStartedActivity();
        assertEquals(OrbotActivity.class.getName(), orbot.getComponent().getClassName());
        // The Orbot screen receives the string "1" under fromError.
        assertEquals("1", orbot.getStringExtra("fromError"));

        client.onPageStarted(webView, "file:///android_asset/no_connection.html", null);
        // A bundled asset page is not blocked, so the last loaded URL stays the same.
        assertEquals(shown, shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * Accepts the leaving dialog after checking that the latest dialog really is that one; any
     * other dialog on top fails the title check.
     */
    private void confirm() {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(inbrowser.getString(R.string.leaving_inbrowser_title, inbrowser.getString(R.string.app_name)),
                dialog.getTitleView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** An app of the given package that opens the link. */
    private void installApp(String packageName, String link) {
        // The ResolveInfo is registered for an ACTION_VIEW intent on exactly this link, so only
        // that link resolves to the fake app.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = packageName;
        app.activityInfo.name = packageName + ".Open";
        shadowOf(inbrowser.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), app);
    }

    /**
     * Builds an SslError of the given kind for a fixed site and certificate; only the error kind
     * differs between tests.
     */
    private static SslError sslError(int primary) {
        return new SslError(primary, new SslCertificate("site.example", "Example CA", "20200101000000Z", "20210101000000Z"),
                "https://site.example/");
    }

    /**
     * Each call adds to the test's calls list, so the order of proceed and cancel can be asserted.
     */
    private SslErrorHandler sslHandler() {
        return new SslErrorHandler() {
            @Override
            public void proceed() {
                calls.add("proceed");
            }

            @Override
            public void cancel() {
                calls.add("cancel");
            }
        };
    }

    private HttpAuthHandler authHandler() {
        // Records the credentials passed on as a single "auth user password" entry.
        return new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                calls.add("auth " + username + " " + password);
            }
        };
    }

    /**
     * Only getMode and getAcceptTypes carry values; the remaining methods return null or false.
     */
    private static WebChromeClient.FileChooserParams chooserParams(final String type) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() {
                return MODE_OPEN;
            }

            public String[] getAcceptTypes() {
                return new String[]{type};
            }

            public boolean isCaptureEnabled() {
                return false;
            }

            public CharSequence getTitle() {
                return null;
            }

            public String getFilenameHint() {
                return null;
            }

            public Intent createIntent() {
                return null;
            }
        };
    }
}
