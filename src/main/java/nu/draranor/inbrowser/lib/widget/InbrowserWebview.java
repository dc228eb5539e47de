package nu.draranor.inbrowser.lib.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.UUID;

import nu.draranor.inbrowser.lib.broadcast.ReadURLBroadcastReciever;
import nu.draranor.inbrowser.lib.chromeclient.InBrowserWebViewClient;
import nu.draranor.inbrowser.util.Utils;

public class InbrowserWebview extends WebView {
	private OnScrollChangedCallback mOnScrollChangedCallback;
	private boolean isHttps = false;
	private String TAG = "InBrowserWebView";
	private WebViewClient client;
	private UUID tabId;

	public InbrowserWebview(Context context) {
		super(context);
	}

	public InbrowserWebview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InbrowserWebview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTabId(UUID tabId) {
		this.tabId = tabId;
	}

	public UUID getTabId() {
		return tabId;
	}

	@Override
	public void setWebViewClient(WebViewClient client) {
		// Kept so dispose() can release the client before the view is destroyed.
		this.client = client;
		super.setWebViewClient(client);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_UP:
				// A down or up touch takes focus when the view lacks it. A NullPointerException
				// from requestFocus is logged and the touch is still passed on.
				if (!hasFocus())
				{
					try
					{
						requestFocus();
					}
					catch (NullPointerException ex)
					{
						Log.e(getClass().getName(), "Error getting focus of webview ", ex);
					}
				}
				break;
	
			case MotionEvent.ACTION_MOVE:
				break;
		}
		
		// An IllegalArgumentException from the base handler is logged, and the event is reported
		// as not handled.
		boolean res = false;
		try
		{
			res = super.onTouchEvent(event);
		}
		catch (IllegalArgumentException ex)
		{
			Log.e(getClass().getName(), "Error handling touch event in native android code", ex);
		}
		return res;
	}
	
	@Override
	public void loadUrl(String url)
	{
		// Only non-javascript URLs reset receivers, clear the view and rescale. A "javascript" URL
		// runs in the current page, so clearing it would wipe the page the script targets.
		if(!url.startsWith("javascript")){
			ReadURLBroadcastReciever.clearRecivers(getContext());
			clearView();
			scaleBrowser(url);	
		}
		// The loadUrl overload that takes extra headers exists from FROYO on. Older platforms load
		// without the generated headers.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			super.loadUrl(url, Utils.generateHeaders());
		} else {
			super.loadUrl(url);
		}
	}
	
	public void scaleBrowser(String url) { 
		int scale = 0;
		// A scale of 0 leaves zoom at the WebView default. Only pre-HONEYCOMB devices loading
		// other sites carry the current scale, as a whole percentage, over to the next page.
		if (url.startsWith("http://tpinbrowser") || url.startsWith("https://tpinbrowser")
				|| url.startsWith("http://www.google")) {
			scale = 0;
		} else {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				//automatically scales the site
				scale = 0;
			}else{
				scale = (int) (this.getScale() * 100);
			}
		}
		setInitialScale(scale);
	}

	// Configuration changes are deliberately ignored
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
	}
	
	public void dispose()
	{
		// The client is disposed before destroy(). instanceof is already false for null.
		if (client != null && client instanceof InBrowserWebViewClient){
			((InBrowserWebViewClient) client).dispose();
		}
		destroy();
	}
	
	/**
	 * Interface definition for a callback to be invoked when the scroll X or Y positions of a view change.
	 */
	public static interface OnScrollChangedCallback {
		/**
		 * Called when the scroll position of a view changes.
		 *
		 * @param l The current horizontal scroll origin.
		 * @param t The current vertical scroll origin.
		 * @param oldl The previous horizontal scroll origin.
		 * @param oldt The previous vertical scroll origin.
		 */
		public void onScroll(int l, int t, int oldl, int oldt);

	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if(mOnScrollChangedCallback != null)
			mOnScrollChangedCallback.onScroll(l, t, oldl, oldt);
	}

	/**
	 * @return the callback for when the scroll position of the view changes.
	 */
	public OnScrollChangedCallback getOnScrollChangedCallback() {
	    return mOnScrollChangedCallback;
	}

	/**
	 * Set the callback for when the scroll position of the view changes.
	 */
	public void setOnScrollChangedCallback(final OnScrollChangedCallback onScrollChangedCallback) {
	    mOnScrollChangedCallback = onScrollChangedCallback;
	}
}
