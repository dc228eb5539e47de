/*
 * Shows web-page custom views, such as fullscreen video, over the whole activity window and passes
 * file-chooser requests to the inherited file-input handling. onShowCustomView saves the system UI
 * flags and enters immersive fullscreen. onHideCustomView removes the view, restores those flags
 * and notifies the page. Inbrowser.videoPlaying tracks which state is active.
 */
package nu.draranor.inbrowser.lib.chromeclient;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import nu.draranor.inbrowser.lib.Inbrowser;

public class LollipopPlusInbrowserWebChromeClient extends EclairPlusInbrowserWebChromeClient {
    private int mOriginalSystemUiVisibility;
    private Object mOriginalOrientation;

    public LollipopPlusInbrowserWebChromeClient(Inbrowser activity, WebView webView) {
        super(activity, webView);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second show request while a view is up hides the current one and returns without
        // showing the new view.
        if (mCustomView != null) {
            onHideCustomView();
            return;
        }
        mCustomView = view;
        // Saved before the immersive flags are set so onHideCustomView can restore the exact prior
        // state.
        mOriginalSystemUiVisibility = mainActivity.getWindow().getDecorView().getSystemUiVisibility();
        mOriginalOrientation = mainActivity.getRequestedOrientation();
        mCustomViewCallback = callback;
        // The decor is cast to FrameLayout so the view can cover the whole window.
        FrameLayout decor = (FrameLayout) mainActivity.getWindow().getDecorView();
        decor.addView(mCustomView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        decor.setBackgroundColor(Color.BLACK);
        mCustomView.setBackgroundColor(Color.BLACK);
        // In sticky immersive mode the bars reappear briefly on a swipe, then hide again.
        mainActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        Inbrowser.videoPlaying = true;
    }

    @Override
    public void onHideCustomView() {
        FrameLayout decor = (FrameLayout) mainActivity.getWindow().getDecorView();
        decor.removeView(mCustomView);
        mCustomView = null;
        mainActivity.getWindow().getDecorView().setSystemUiVisibility(mOriginalSystemUiVisibility);
        if (mCustomViewCallback != null) {
            mCustomViewCallback.onCustomViewHidden();
            mCustomViewCallback = null;
        }
        Inbrowser.videoPlaying = false;
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onShowFileChooser(final WebView webView, final ValueCallback<Uri[]> filePathCallback, final FileChooserParams fileChooserParams) {
        // Only the first accepted type is passed on; returning true means the app answers
        // filePathCallback.
        openFileInput(null, filePathCallback, fileChooserParams.getAcceptTypes()[0]);
        return true;
    }

}
