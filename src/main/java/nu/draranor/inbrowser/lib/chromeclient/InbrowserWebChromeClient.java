/*
 * Turns WebView title, favicon and progress changes into events on the shared EventHandler, each
 * tagged with the tab id of the InbrowserWebview that raised it. getWebChromeClient picks the
 * implementation by API level, and subclasses must supply onPause.
 */
package nu.draranor.inbrowser.lib.chromeclient;

import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.UUID;

import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.handler.EventHandler;
import nu.draranor.inbrowser.lib.widget.InbrowserWebview;

public abstract class InbrowserWebChromeClient extends WebChromeClient {
    /**
     * LOLLIPOP and newer, then ECLAIR_MR1 and newer, then the oldest fallback for anything
     * earlier.
     */
    public static InbrowserWebChromeClient getWebChromeClient(Inbrowser mainActivity, android.webkit.WebView webView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new LollipopPlusInbrowserWebChromeClient(mainActivity, webView);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
            return new EclairPlusInbrowserWebChromeClient(mainActivity, webView);
        } else {
            return new PreEclairInbrowserWebChromeClient();
        }
    }

    @Override
    public void onReceivedTitle(WebView view, final String title) {
        // Throws before any event is sent if the view is not an InbrowserWebview.
        final InbrowserWebview inbrowserWebview = getInbrowerWebViewFromView(view);

        EventHandler.getInstance().sendEvent(EventHandler.PageTitleUpdateEvent.class, new EventHandler.PageTitleUpdateEvent() {
            @Override
            public String getTitle() {
                return title;
            }

            @Override
            public UUID getId() {
                return inbrowserWebview.getTabId();
            }
        });
    }

    @Override
    public void onReceivedIcon(WebView view, final Bitmap icon) {
        final InbrowserWebview inbrowserWebview = getInbrowerWebViewFromView(view);

        EventHandler.getInstance().sendEvent(EventHandler.FaviconUpdateEvent.class, new EventHandler.FaviconUpdateEvent() {
            @Override
            public String getTitle() {
                // Title and URL are read from the view when a listener asks, not when the icon
                // arrived.
                return view.getTitle();
            }

            @Override
            public String getUrl() {
                return view.getUrl();
            }

            @Override
            public Bitmap getIcon() {
                return icon;
            }

            @Override
            public UUID getId() {
                return inbrowserWebview.getTabId();
            }
        });
    }

    @Override
    public void onProgressChanged(WebView view, final int newProgress) {
        final InbrowserWebview inbrowserWebview = getInbrowerWebViewFromView(view);

        EventHandler.getInstance().sendEvent(EventHandler.ProgressUpdateEvent.class, new EventHandler.ProgressUpdateEvent() {
            @Override
            public int getProgress() {
                // Passed on exactly as WebView reports it, normally 0 to 100.
                return newProgress;
            }

            @Override
            public UUID getId() {
                return inbrowserWebview.getTabId();
            }
        });
    }

    /**
     * Every event needs the tab id, so each callback checks the view type first and names both
     * types on failure.
     */
    private InbrowserWebview getInbrowerWebViewFromView(WebView view) {
        InbrowserWebview inbrowserWebview;
        if (view instanceof InbrowserWebview) {
            inbrowserWebview = (InbrowserWebview) view;
        } else {
            throw new IllegalArgumentException("Wrong type of WebView. Expected:" + InbrowserWebview.class.getName() + " Got:" + view.getClass().getName());
        }
        return inbrowserWebview;
    }

    public abstract void onPause();
}
