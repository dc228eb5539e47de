/*
 * Shows web page video and other custom views fullscreen over the host activity, then puts the
 * page back. onShowCustomView wraps the supplied view in a black FullscreenHolder laid over the
 * window's decor view, hides the WebView, sets the window fullscreen flag and forces landscape.
 * onHideCustomView reverses those steps and tells WebView through the stored callback that its
 * view is gone. A non-null mCustomView marks that a custom view is showing, and back presses,
 * pauses and the holder's back and home keys all lead to onHideCustomView. openFileInput
 * separately launches a system chooser for page file uploads.
 */
package nu.draranor.inbrowser.lib.chromeclient;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.R;
import nu.draranor.inbrowser.lib.handler.UploadHandler;
import nu.draranor.inbrowser.util.DisplaySize;
import nu.draranor.inbrowser.util.Strings;

public class EclairPlusInbrowserWebChromeClient extends PreEclairInbrowserWebChromeClient {
    protected Inbrowser mainActivity;
    protected View mCustomView;
    protected WebChromeClient.CustomViewCallback mCustomViewCallback;
    /**
     * Orientation the activity requested before fullscreen forced landscape; restored on hide only
     * up to JELLY_BEAN.
     */
    private int mOriginalOrientation;
    private FullscreenHolder mFullscreenContainer;
    /**
     * Written only by setFullscreen; onBackPressed uses it to decide whether a back press is
     * consumed.
     */
    private boolean fullscreen;
    private WebView mWebView;

    public EclairPlusInbrowserWebChromeClient(Inbrowser mainActivity, WebView webView) {
        this.mainActivity = mainActivity;
        mWebView = webView;
        Log.d("IB", "Using EclairPlusInbrowserWebChromeClient");
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // The two-argument entry point reuses the overload below; with no activity nothing is
        // shown and the callback is never answered.
        if (mainActivity != null)
            onShowCustomView(view, mainActivity.getRequestedOrientation(), callback);

    }

    @TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
    @Override
    public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
        // Only one custom view at a time: a second request is turned down at once by reporting it
        // hidden, leaving the current view in place.
        if (mCustomView != null) {
            callback.onCustomViewHidden();
        } else {
            // Saved before the forced landscape below, so onHideCustomView can restore it.
            mOriginalOrientation = mainActivity.getRequestedOrientation();
            FrameLayout decor = (FrameLayout) mainActivity.getWindow().getDecorView();
            mFullscreenContainer = new FullscreenHolder(mainActivity);


            int height = DisplaySize.getInstance(mainActivity.getWindowManager()).getHeight();
            int width = DisplaySize.getInstance(mainActivity.getWindowManager()).getWidth();
            // Forces landscape dimensions to match the orientation set at the end, e.g. height
            // 1920 and width 1080 become height 1080 and width 1920.
            if (height > width) {
                height = DisplaySize.getInstance(mainActivity.getWindowManager()).getWidth();
                width = DisplaySize.getInstance(mainActivity.getWindowManager()).getHeight();
            }
            FrameLayout.LayoutParams viewParams = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
            mFullscreenContainer.addView(view, viewParams);

            FrameLayout.LayoutParams holderParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // MATCH_PARENT makes the black holder cover the whole window above the page.
            decor.addView(mFullscreenContainer, holderParams);

            mCustomView = view;

            setFullscreen(true);
            // INVISIBLE keeps the WebView's layout space while the holder covers it.
            mWebView.setVisibility(View.INVISIBLE);
            mCustomViewCallback = callback;

            mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        View view;
        if (android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN || android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1 || android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // API 16-18 get an empty placeholder instead of the inflated progress layout
            FrameLayout frameLayout = new FrameLayout(mainActivity);
            FrameLayout.LayoutParams layoutParameters = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            frameLayout.setLayoutParams(layoutParameters);
            view = frameLayout;
        } else {
            // Inflated without a parent, so WebView places the returned view itself.
            view = LayoutInflater
                    .from(mainActivity)
                    .inflate(R.layout.video_loading_progress, null);
        }
        return view;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void setFullscreen(boolean enabled) {
        fullscreen = enabled;
        Window win = mainActivity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (enabled) {
            winParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            winParams.flags &= ~(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Clears any system UI flags the custom view set; setSystemUiVisibility exists only
            // from HONEYCOMB on.
            if (mCustomView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mCustomView.setSystemUiVisibility(0);
            }
        }
        // Flag changes take effect only once the attributes are written back to the window.
        win.setAttributes(winParams);
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
    @Override
    public void onHideCustomView() {
        // Exceptions during teardown are logged and swallowed, so callers such as onPause never
        // see them.
        try {
            // Runs even when no custom view is shown, so calling this method with nothing shown is
            // harmless.
            mWebView.setVisibility(View.VISIBLE);
            if (mCustomView != null) {
                setFullscreen(false);
                FrameLayout decor = (FrameLayout) mainActivity.getWindow().getDecorView();
                if (decor != null)
                    decor.removeView(mFullscreenContainer);
                // Clearing these lets the next onShowCustomView pass its mCustomView check.
                mFullscreenContainer = null;
                mCustomView = null;
                mCustomViewCallback.onCustomViewHidden();
                // Newer versions drop any orientation lock instead of restoring the saved value.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                    mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                } else {
                    mainActivity.setRequestedOrientation(mOriginalOrientation);
                }
            }
        } catch (Exception ex) {
            Log.e(getClass().getName(), "Error hiding custom view", ex);
        }
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
    public boolean onBackPressed() {
        // Returns true only when it consumed the press by leaving fullscreen.
        if (fullscreen) {
            onHideCustomView();
            return true;
        } else {
            return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
    @Override
    public void onPause() {
        // Pausing the activity always leaves fullscreen.
        onHideCustomView();
    }

    /**
     * Any pending upload callback first receives null, so the page's earlier request ends before
     * the new callbacks are stored in UploadHandler.
     */
    protected void openFileInput(ValueCallback<Uri> fileuploadCallbackPreKitKat, ValueCallback<Uri[]> fileuploadCallbackKitKatPlus, String acceptType) {
        if (UploadHandler.fileuploadCallbackPreKitKat != null) {
            UploadHandler.fileuploadCallbackPreKitKat.onReceiveValue(null);
        }
        UploadHandler.fileuploadCallbackPreKitKat = fileuploadCallbackPreKitKat;
        if (UploadHandler.fileuploadCallbackKitKatPlus != null) {
            UploadHandler.fileuploadCallbackKitKatPlus.onReceiveValue(null);
        }
        UploadHandler.fileuploadCallbackKitKatPlus = fileuploadCallbackKitKatPlus;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        // An empty or null accept type allows any file type.
        if (Strings.isNullOrEmpty(acceptType)) {
            i.setType("*/*");
        } else {
            i.setType(acceptType);
        }
        if (mainActivity != null) {
            Inbrowser.mStartingActivity = true; // Some activity is started
            // The chosen file returns through the activity's onActivityResult under request code
            // 2048.
            mainActivity.startActivityForResult(Intent.createChooser(i, "Upload"), 2048);
        }

    }

    /**
     * Black full-window container that hosts the custom view.
     */
    private class FullscreenHolder extends FrameLayout {

        public FullscreenHolder(Context ctx) {
            super(ctx);
            setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            // Consumes every touch so nothing reaches the hidden page beneath.
            return true;
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // Home and back both leave fullscreen and are consumed; other keys go to the custom
            // view as usual.
            if (event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
                onBackPressed();
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                onBackPressed();
            } else {
                return super.dispatchKeyEvent(event);
            }
            return true;
        }

    }
}
