/*
 * Wraps one browser tab around its own InbrowserWebview. The constructor configures the view,
 * applies preference-driven settings through reloadSettings, loads the URL unless the tab starts
 * idle, and registers title and favicon listeners filtered by tab id. An idle tab keeps its URL in
 * a field and loads it on the first onFocus, and getUrl returns that stored URL until then.
 * Calling reloadSettings again reapplies preferences, including installing or removing the scroll
 * callback that hides and shows the toolbar. dispose unregisters the listeners and tears down the
 * view; tabs sort by creation time.
 */
package nu.draranor.inbrowser.lib.model;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebSettings.RenderPriority;

import java.lang.reflect.Method;
import java.util.UUID;

import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.R;
import nu.draranor.inbrowser.lib.Terminator;
import nu.draranor.inbrowser.lib.chromeclient.InBrowserWebViewClient;
import nu.draranor.inbrowser.lib.chromeclient.InbrowserWebChromeClient;
import nu.draranor.inbrowser.lib.controller.TabController;
import nu.draranor.inbrowser.lib.controller.TopbarController;
import nu.draranor.inbrowser.lib.handler.DownloadHandler;
import nu.draranor.inbrowser.lib.handler.EventHandler;
import nu.draranor.inbrowser.lib.handler.EventHandler.EventListener;
import nu.draranor.inbrowser.lib.handler.EventHandler.FaviconUpdateEvent;
import nu.draranor.inbrowser.lib.handler.EventHandler.PageTitleUpdateEvent;
import nu.draranor.inbrowser.lib.handler.PreferencesHandler;
import nu.draranor.inbrowser.lib.handler.TabHistoryHandler;
import nu.draranor.inbrowser.lib.widget.InbrowserWebview;
import nu.draranor.inbrowser.lib.widget.InbrowserWebview.OnScrollChangedCallback;
import nu.draranor.inbrowser.util.Callback;
import nu.draranor.inbrowser.util.Strings;

public class Tab implements Comparable<Tab> {

	private TabHistoryHandler historyHandler;
	private Inbrowser inbrowser;
	private InbrowserWebChromeClient inbrowserWebChromeClient;
	/**
	 * Creation timestamp supplied by the caller; it is the only key used by compareTo.
	 */
	private long created;
	private UUID tabId;
	private String url;
	private String title;
	private Bitmap favicon;
	private boolean isLoading;
	/**
	 * Scroll depth, eight toolbar heights, past which downward scrolls hide the toolbar; for
	 * example, a 56-pixel toolbar gives 448.
	 */
	private final int mToolbarHideOffset;
	/**
	 * Set when a long upward scroll re-shows the toolbar; cleared near the top of the page or on
	 * the next downward scroll past mToolbarHideOffset.
	 */
	private boolean forceShowToolbar = false;
	private InbrowserWebview webView;
	private final TopbarController topbarController;
	/**
	 * Holds a single listener, replaced by addTitleUpdatedCallback; updates from the web view
	 * client and from favicons are forwarded only while it is set.
	 */
	private Callback<TabData> tabdataChangedCallback;
	private EventListener<PageTitleUpdateEvent> titleListener;
	private ActionBar toolbar;
	private EventListener<FaviconUpdateEvent> faviconListener;

	/**
	 * True while the tab holds a URL it has not loaded yet; cleared on the first onFocus.
	 */
	private boolean idle;
	private TabController tabController;

	private boolean isHttps = false;
	private boolean isHttpsError = false;
	/**
	 * These setters are looked up by reflection once, when the class loads. Each stays null when
	 * the SDK lacks the method, and callers check for null before invoking it.
	 */
	private static Method sWebSettings_setLoadWithOverviewMode;
	private static Method sWebSettings_setDisplayZoomControls;
	private static Method sWebSettings_setDomStorageEnabled;
	static {
		// initialize newer methods and fail silently if they are not in SDK
		try {
			sWebSettings_setLoadWithOverviewMode = android.webkit.WebSettings.class.getMethod("setLoadWithOverviewMode", boolean.class);
		} catch (NoSuchMethodException nsmex) {
		}

		try {
			sWebSettings_setDisplayZoomControls = android.webkit.WebSettings.class.getMethod("setDisplayZoomControls", boolean.class);
		} catch (NoSuchMethodException nsmex) {
		}

		try {
			sWebSettings_setDomStorageEnabled = android.webkit.WebSettings.class.getMethod("setDomStorageEnabled", boolean.class);
		} catch (NoSuchMethodException nsmex) {
		}
	}
	
	
	
	public Tab(final Inbrowser inbrowser, final TabHistoryHandler historyHandler, final TopbarController topbarController, final TabController tabController, String url, final UUID tabId, boolean forceIdle, String title, final long date,
			ActionBar toolbar) {

		this.inbrowser = inbrowser;
		this.historyHandler = historyHandler;
		this.topbarController = topbarController;
		this.tabController = tabController;
		this.url = url;
		this.tabId = tabId;
		this.idle = forceIdle;
		this.title = title;

		this.created = date;
		this.toolbar = toolbar;

		this.webView = new InbrowserWebview(inbrowser);
		// The TabData callback reads tabdataChangedCallback at call time, so a listener added
		// after construction still receives the client's updates.
		webView.setWebViewClient(new InBrowserWebViewClient(this, inbrowser, topbarController, historyHandler, new Callback<TabData>() {

			@Override
			public void call(TabData arg) {

				if (tabdataChangedCallback != null) {
					tabdataChangedCallback.call(arg);
				}

			}
		})); 
		webView.setTabId(this.tabId);
		webView.setDrawingCacheBackgroundColor(0);
		webView.setFocusableInTouchMode(true);
		webView.setFocusable(true);
		webView.setAnimationCacheEnabled(false);
		mToolbarHideOffset = Inbrowser.getToolbarHeight() * 8;

		// mToolbarHideOffset must already be assigned here, because the scroll callback that
		// reloadSettings may install copies that value.
		reloadSettings();

		// The settings below are applied only within the SDK ranges checked around each call.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			webView.getSettings().setAppCacheMaxSize(Long.MAX_VALUE);
		}
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			webView.getSettings().setEnableSmoothTransition(true);
		}
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN) {
			webView.getSettings().setMediaPlaybackRequiresUserGesture(true);
		}
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
			webView.getSettings().setDatabasePath(inbrowser.getCacheDir() + "/databases");
		}
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			webView.getSettings().setAllowContentAccess(true);
		}
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN) {
			webView.getSettings().setAllowFileAccessFromFileURLs(false);
			webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setAppCacheEnabled(true);

		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
			try {
				webView.getSettings().setAppCachePath(inbrowser.getCacheDir().toString());
			} catch (Exception e) {
			}
		}

		// LOAD_DEFAULT set here is overridden by LOAD_NO_CACHE further down, because the last call
		// decides the cache mode.
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		webView.getSettings().setGeolocationDatabasePath(inbrowser.getFilesDir().toString());
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setDatabaseEnabled(true);

		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		webView.getSettings().setSaveFormData(false);
		webView.getSettings().setSavePassword(false);

		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setBuiltInZoomControls(true);

		// The first tab created records the web view's own user agent in a static field, before
		// any chosen agent is applied below.
		if (Inbrowser.systemWebviewDefaultAgent == null) {
			Inbrowser.systemWebviewDefaultAgent = tabController.getUserAgentString(webView);
		}

		String useragent;
		// The preference value "default" keeps the web view's own agent; any other value is mapped
		// through Inbrowser.getUserAgentString.
		if ("default".equals(PreferencesHandler.getInstance().getPrefAgent())) {
			useragent = tabController.getUserAgentString(webView);
		} else {
			useragent = Inbrowser.getUserAgentString(PreferencesHandler.getInstance().getPrefAgent());
		}
		tabController.setUserAgent(useragent, webView);

		webView.getSettings().setRenderPriority(RenderPriority.HIGH);
		webView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);

		// newer methods configuration
		if (sWebSettings_setLoadWithOverviewMode != null) {
			try {
				sWebSettings_setLoadWithOverviewMode.invoke(this.webView.getSettings(), true);
			} catch (Exception e) {
				Log.e(this.getClass().getName(), "Cannot call setLoadWithOverviewMode", e);
			}
		}

		if (sWebSettings_setDomStorageEnabled != null) {
			try {
				sWebSettings_setDomStorageEnabled.invoke(this.webView.getSettings(), true);
			} catch (Exception e) {
				Log.e(this.getClass().getName(), "Cannot call setDomStorageEnabled", e);
			}
		}

		// Only a non-idle tab with a non-empty URL loads now; an idle tab waits for onFocus.
		if (!Strings.isNullOrEmpty(url) && !idle) {
			webView.loadUrl(url);
		}

		inbrowserWebChromeClient = InbrowserWebChromeClient.getWebChromeClient(inbrowser, webView);
		tabFullscreen(true);
		
		webView.setWebChromeClient(inbrowserWebChromeClient);
		webView.setDownloadListener(new DownloadHandler(inbrowser));

		Terminator.setWebView(webView);
		
		// The listeners registered here are removed only in dispose.
		registerListeners();

	}
	
	private void registerListeners(){
		// Both listeners receive every event of their type and act only when the event's id equals
		// this tab's id.
		titleListener = new EventListener<EventHandler.PageTitleUpdateEvent>() {

			@Override
			public void onEvent(PageTitleUpdateEvent event) {
				if (event.getId().equals(getTabId())) {
					updateTitle(event.getTitle());
				}
			}
		};
		
		faviconListener = new EventListener<EventHandler.FaviconUpdateEvent>() {

			@Override
			public void onEvent(FaviconUpdateEvent event) {
				if (event.getId().equals(getTabId())) {
					updateFavIcon(event.getTitle(), event.getUrl(), event.getIcon());
				}
			}
		};
		
		EventHandler.getInstance().registerListener(PageTitleUpdateEvent.class, titleListener);
		EventHandler.getInstance().registerListener(FaviconUpdateEvent.class, faviconListener);
	}

	public void setToolbarForced(boolean b) {
		forceShowToolbar = b;
	}

	public boolean isToolbarForced() {
		return forceShowToolbar;
	}

	/**
	 * Hides the toolbar on downward scrolls past mToolbarHideOffset and shows it again after a long
	 * upward scroll.
	 */
	private class MyOnScrollChangedCallback implements OnScrollChangedCallback {

		/**
		 * Sums oldt - t since the last change of direction, so it grows while scrolling up. For
		 * example, moving from 900 up to 500 adds 400, which passes the 300 threshold.
		 */
		private int scrollsSinceLastDirectionChange = 0;
		private boolean currentlyScrollingUp = false;
		private final int mToolbarHideOffset;
		private final ActionBar toolbar;
		private final TopbarController topbarController;

		public MyOnScrollChangedCallback(final int toolbarHideOffset, ActionBar toolbar, TopbarController topbarController) {
			this.mToolbarHideOffset = toolbarHideOffset;
			this.toolbar = toolbar;
			this.topbarController = topbarController;
		}

		@Override
		public void onScroll(final int l, final int t, final int oldl, final int oldt) {
			// t and oldt are vertical scroll positions; when they are equal the scroll was
			// horizontal only, and the whole body is skipped.
			final boolean scrollingDown = t > oldt;
			final boolean scrollingUp = oldt > t;

			if (scrollingDown || scrollingUp) {
				// A change of direction resets the counter before this event's delta is added, so
				// only movement in the current direction counts.
				if (currentlyScrollingUp && !scrollingUp) {
					currentlyScrollingUp = false;
					scrollsSinceLastDirectionChange = 0;
				}
				if (!currentlyScrollingUp && scrollingUp) {
					currentlyScrollingUp = true;
					scrollsSinceLastDirectionChange = 0;
				}

				scrollsSinceLastDirectionChange += oldt - t;

				// near the top - leave fullscreen
				if (t < 10) {

					tabFullscreen(false);
					setToolbarForced(false);

				}

				// if toolbar is forced to remain visible, scroll down below
				// mToolbarHideOffset we set to false
				if (isToolbarForced() && scrollingDown && t > mToolbarHideOffset && toolbar.isShowing()) {
					setToolbarForced(false);
				}

				// scroll down, top lower than mToolbarHideOffset, fullscreen and
				// not force toolbar
				if (scrollingDown && t > mToolbarHideOffset && toolbar.isShowing() && !isToolbarForced()) {

					topbarController.toolbarVisible(false);
					tabFullscreen(true);
					setToolbarForced(false);

				}

				// topbar not showing and scrolling up for more than 300 pixels:
				// show toolbar and lock to top
				if (scrollingUp && t > mToolbarHideOffset && !toolbar.isShowing() && scrollsSinceLastDirectionChange > 300) {
					// This branch only fires deeper than mToolbarHideOffset, so an upward scroll
					// that stops shallower than that depth does not re-show the toolbar here.
					topbarController.toolbarVisible(true);
					setToolbarForced(true);
				}
			}
		}
	};

	public void tabFullscreen(boolean fullscreen) {
		topbarController.pageFullscreen(fullscreen, webView);

	}

	protected void updateTitle(String t) {
		title = t;

	}

	/**
	 * The callback runs before the icon is stored, so a callback that reads getFavicon still sees
	 * the previous icon.
	 */
	protected void updateFavIcon(String title, String url, Bitmap icon) {
		TabData tabData = new TabData(title, url, icon);

		if (this.tabdataChangedCallback != null) {
			tabdataChangedCallback.call(tabData);
		}
		favicon = icon;

	}

	// show or hide zoom controls on honeycomb+
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupZoomControl(Boolean state) {

		// When state is true the on-screen zoom buttons are shown; when false they are hidden.
		// Nothing happens below Honeycomb or when the setter was not found.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			Log.d(this.getClass().getName(), "Disable zoom controls");
			if (sWebSettings_setDisplayZoomControls != null) {
				try {
					sWebSettings_setDisplayZoomControls.invoke(webView.getSettings(), state);
				} catch (Exception e) {
					Log.e(this.getClass().getName(), "Cannot call setDisplayZoomControls", e);
				}
			}
		}

	}

	public void onPause() {
		inbrowserWebChromeClient.onPause();
	}

	/**
	 * Makes this tab's view the top bar's current view and a context-menu target, then performs
	 * the deferred load of an idle tab; clearing idle keeps that load to one.
	 */
	public void onFocus() {
		webView.setTabId(tabId);
		this.topbarController.setCurrentWebview(this.webView);
		topbarController.setHttpsIcon(this.webView);
		inbrowser.registerForContextMenu(this.webView);

		if (idle) {
			webView.loadUrl(url);
			idle = false;
		}

	}

	public InbrowserWebview getWebView() {
		return webView;
	}

	public String getTitle() {
		// Falls back to the web view's title until a title is stored by the constructor, setTitle
		// or a matching title event.
		if (Strings.isNullOrEmpty(title)) {
			return webView.getTitle();
		} else {
			return title;
		}
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Bitmap getFavicon() {
		// While no favicon is known, the launcher icon is decoded again on every call; the result
		// is not kept.
		if (favicon == null)
			return BitmapFactory.decodeResource(inbrowser.getResources(), R.mipmap.ic_launcher);
		else
			return favicon;
	}

	public UUID getTabId() {
		return tabId;
	}

	public long getCreated() {
		return created;
	}

	public boolean isLoading() {
		return isLoading;
	}
	
	public void setLoading(boolean b){
		isLoading = b;
	}

	public void dispose() {
		// Listeners are unregistered before the view stops, so later title or favicon events no
		// longer reach this tab.
		EventHandler.getInstance().deRegisterListener(titleListener);
		EventHandler.getInstance().deRegisterListener(faviconListener);
		webView.stopLoading();
		webView.dispose();
				
		
	}

	public void addTitleUpdatedCallback(Callback<TabData> callback) {
		// Replaces any earlier callback instead of adding to it.
		tabdataChangedCallback = callback;
	}

	public void setFocus() {
		tabController.focusTab(this);

	}

	@Override
	public int compareTo(Tab another) {
		// Older tabs sort first; for example, created 1000 against 2000 gives -1.
		return Long.valueOf(created).compareTo(another.created);
	}

	public String getUrl() {
		// An idle tab has loaded nothing, so its stored URL is returned. Otherwise the web view's
		// current URL is returned, which can differ from the constructor URL after navigation.
		if (idle && !Strings.isNullOrEmpty(url)) {
			return url;
		} else {
			return webView.getUrl();
		}
	}

	public void setFavicon(Bitmap icon) {
		favicon = icon;
	}

	public void reloadSettings() {

		// Reads every preference again on each call, so it can be rerun after settings change; it
		// does nothing while webView is null.
		if (webView != null) {

			if (PreferencesHandler.getInstance().getPrefTextreflow()) {
				webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

				// On KitKat and later, TEXT_AUTOSIZING replaces the NARROW_COLUMNS set just above;
				// if that call throws, NARROW_COLUMNS stays.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
					try {
						webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
					} catch (Exception e) {
						Log.e("IB-tab", "Unable to autosize layoutalgorithm");
					}
				}

			} else {
				webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
			}
			// Suggestions are only ever turned on here; turning the preference off calls nothing
			// to disable them.
			if (PreferencesHandler.getInstance().getprefKeyboardSuggestions()) {
				topbarController.allowUrlInputSuggestions();
			}

			if (PreferencesHandler.getInstance().getprefLoadImages()) {
				webView.getSettings().setLoadsImagesAutomatically(true);
			} else {
				webView.getSettings().setLoadsImagesAutomatically(false);
			}

			if (PreferencesHandler.getInstance().getprefZoomControl()) {
				setupZoomControl(true);
			} else {
				setupZoomControl(false);
			}
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				webView.getSettings().setTextZoom(PreferencesHandler.getInstance().getPrefTextZoom());
			}

			webView.getSettings().setJavaScriptEnabled(PreferencesHandler.getInstance().getprefJS());

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
				if (PreferencesHandler.getInstance().getprefPlugins()) {
					webView.getSettings().setPluginState(PluginState.ON);
				} else {
					webView.getSettings().setPluginState(PluginState.OFF);
				}
			}
			// Each call installs a new scroll callback with a fresh counter and direction; passing
			// null removes it.
			if (PreferencesHandler.getInstance().getPrefAutohideAddressbar()) {
				webView.setOnScrollChangedCallback(new MyOnScrollChangedCallback(mToolbarHideOffset, toolbar, topbarController));
			} else {
				webView.setOnScrollChangedCallback(null);
			}

		}

	}
}
