/*
 * Runs the browser's main screen. onCreate sets window flags, the language and per-variant paths,
 * wires the toolbar, URL field, drawers and tab list, and creates the TabController. It then calls
 * setupDone either at once or after an asynchronous proxy check. setupDone builds the menu, opens
 * or focuses the home tab and fades the main view in. The home page lives in static fields
 * (HOME_URL_BASE, HOME_URL, SEARCH_PARAMETER) that rebuildHomeURL and buildHomeUrl rewrite from
 * preferences. Pause and resume register and drop the URL-reading receiver and clear history
 * unless mStartingActivity marks a launch the app started itself, while exit() picks how much
 * state to clear before closing.
 */
package nu.draranor.inbrowser.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.PopupMenu.OnMenuItemClickListener;
import android.support.v7.widget.Toolbar;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebIconDatabase;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.MaterialDialog.ButtonCallback;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import nu.draranor.inbrowser.lib.activity.OrbotActivity;
import nu.draranor.inbrowser.lib.activity.PreferencesActivity;
import nu.draranor.inbrowser.lib.adapter.ButtonItemAdapter;
import nu.draranor.inbrowser.lib.adapter.TabHistoryAdapter;
import nu.draranor.inbrowser.lib.adapter.TabListAdapter;
import nu.draranor.inbrowser.lib.async.CheckForTorAsyncTask;
import nu.draranor.inbrowser.lib.async.DownloadAsyncTask;
import nu.draranor.inbrowser.lib.broadcast.DelayedExitReciever;
import nu.draranor.inbrowser.lib.broadcast.ReadURLBroadcastReciever;
import nu.draranor.inbrowser.lib.controller.SuggestionsController;
import nu.draranor.inbrowser.lib.controller.TabController;
import nu.draranor.inbrowser.lib.controller.TopbarController;
import nu.draranor.inbrowser.lib.fragment.DownloadsFragment;
import nu.draranor.inbrowser.lib.handler.ActivityHandler;
import nu.draranor.inbrowser.lib.handler.DownloadHandler;
import nu.draranor.inbrowser.lib.handler.EventHandler;
import nu.draranor.inbrowser.lib.handler.ExceptionHandler;
import nu.draranor.inbrowser.lib.handler.IncognitoHistoryHandler;
import nu.draranor.inbrowser.lib.handler.MenuHandler;
import nu.draranor.inbrowser.lib.handler.OkHttpHandler;
import nu.draranor.inbrowser.lib.handler.PreferencesHandler;
import nu.draranor.inbrowser.lib.handler.PropertiesHandler;
import nu.draranor.inbrowser.lib.handler.TabHistoryHandler;
import nu.draranor.inbrowser.lib.handler.UploadHandler;
import nu.draranor.inbrowser.lib.model.RetainTabsModel;
import nu.draranor.inbrowser.lib.model.Tab;
import nu.draranor.inbrowser.lib.model.TabItem;
import nu.draranor.inbrowser.lib.model.TabsHistoryItem;
import nu.draranor.inbrowser.lib.widget.SuggestionView;
import nu.draranor.inbrowser.lib.widget.UrlInputField;
import nu.draranor.inbrowser.util.BrowserVersion;
import nu.draranor.inbrowser.util.BrowserVersion.Version;
import nu.draranor.inbrowser.util.FragmentUtils;
import nu.draranor.inbrowser.util.Network;
import nu.draranor.inbrowser.util.PermissionUtil;
import nu.draranor.inbrowser.util.Strings;
import nu.draranor.inbrowser.util.Tor;
import nu.draranor.inbrowser.util.UrlUtils;
import nu.draranor.inbrowser.util.Utils;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

@SuppressLint("SetJavaScriptEnabled")
public class Inbrowser extends AppCompatActivity {

	public static final String TAG = Inbrowser.class.getSimpleName();
	/**
	 * One-shot query for the home page: buildHomeUrl appends it as the q parameter and then resets
	 * it to empty, so it applies only to the next build.
	 */
	public static String SEARCH_PARAMETER = "";
	private final static Boolean DEBUG_CHANGELOG = false;
	public static DateFormat dateFormat;
	public static String languageToLoad;
	/**
	 * While true, the back key only shows a toast asking to leave fullscreen, instead of
	 * navigating or closing anything.
	 */
	public static boolean videoPlaying = false;

	public static Integer HOME_VERSION_NUMBER = 67;
	/**
	 * onCreate replaces this base for the pocket variant, and the proxy-check callback rewrites
	 * it, so code should read it after setup rather than keep an early copy.
	 */
	public static String HOME_URL_BASE = "http://home.vendor-portal.example/v/" + HOME_VERSION_NUMBER;

	/**
	 * Pages on these hosts, and on SEARCH_DOMAINS, cannot be copied, shared or opened outside the
	 * app from the menus below. HOME_DOMAIN is the first entry.
	 */
	public static final List<String> HOME_DOMAINS = Arrays.asList("home.vendor-portal.example", "landing.vendor-app.example");
	public static final String HOME_DOMAIN = HOME_DOMAINS.get(0);

	public static final List<String> SEARCH_DOMAINS = Arrays.asList(HOME_DOMAIN, "find.vendor-app.example", "search.yahoo.com", "partner.metasearch.example");

	/**
	 * Empty until rebuildHomeURL runs in onCreate. After that it holds the offline asset page, a
	 * changelog page or the URL that buildHomeUrl assembles.
	 */
	public static String HOME_URL = "";
	public static String urlcloaking = "inbrowser";
	/**
	 * Holds only the per-variant folder until onCreate resets it and prefixes the external storage
	 * root, giving for example <root>/InBrowser/.
	 */
	public static String downloadPath = "/InBrowser/";
	private RelativeLayout webviewholder;
	private TopbarController topbarController;
	private LinearLayout tabsholder;
	/**
	 * Static so closeMenus can reach it without an instance. It points at the drawer of the last
	 * created activity and is null before the first onCreate.
	 */
	private static DrawerLayout drawerLayout;
	private TabListAdapter tabListAdapter;
	private ListView tabsList;
	private ReadURLBroadcastReciever readURLBroadcastReciever;
	private TabController tabController;
	private boolean mIsAgent = false;
	/**
	 * The last created activity, used by the static finishActivity and removeWebViews helpers.
	 * Both helpers do nothing while it is null.
	 */
	private static Activity instance;
	public static String systemWebviewDefaultAgent;
	public ActionBar supportToolbar;
	private static DownloadHandler downloadHandler;
	private MenuHandler menuHandler;

	/**
	 * Chosen in onCreate: a TabHistoryHandler when history is kept (pocket variant or background
	 * preference), otherwise an IncognitoHistoryHandler.
	 */
	private TabHistoryHandler historyHandler;



	public static void finishActivity() {
		if (instance != null) {
			instance.finish();
		}
	}

	/**
	 * Converts a fixed 48 dp with the system display density. For example, density 2.0 gives 96 px
	 * and 1.5 gives 72 px, and the int cast drops any fraction.
	 */
	public static int getToolbarHeight() {
		return (int) (48 * Resources.getSystem().getDisplayMetrics().density);
	}

	/**
	 * Takes the WebView out of the current instance's holder before removeAllViews and destroy,
	 * because WebView.destroy expects a view that is already detached. Any exception is printed
	 * and swallowed.
	 */
	public static void removeWebViews(WebView webView) {

		if (instance != null) {
			try {
				RelativeLayout webViewHolder = (RelativeLayout) instance.findViewById(R.id.webviewholder);
				webViewHolder.removeView(webView);
				webView.removeAllViews();
				webView.destroy();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Set before launching an activity the app starts itself (preferences, proxy setup) so that
	 * onPause skips clearing history. onResume, onActivityResult and onRequestPermissionsResult
	 * reset it.
	 */
	public static boolean mStartingActivity = false;
	public static boolean mStartingActivityFromAppInstall = false;


	public BrowserVersion.Version browserVersion;

	/**
	 * Set by resolveIntent when a VIEW intent opened a tab. When set, setupDone opens no home tab,
	 * back never closes a tab, and a back press that nothing handles also runs onPause.
	 */
	private boolean forceExitOnBack;
	private View mainView;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before content is added, so these calls come ahead of
		// super.onCreate and setContentView. FLAG_SECURE blocks screenshots of the window and is
		// set only on API 21 exactly, and only for non-pocket builds.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		if (BrowserVersion.getVersion() != Version.POCKETBROWSER) {
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
			}
		}


		// From here on, every FullscreenChangeEvent sent on the event bus switches the window
		// fullscreen flags through onFullScreenChange.
		EventHandler.getInstance().registerListener(EventHandler.FullscreenChangeEvent.class, new EventHandler.EventListener<EventHandler.FullscreenChangeEvent>() {
			@Override
			public void onEvent(EventHandler.FullscreenChangeEvent event) {
				onFullScreenChange(event.useFullscreen());
			}
		});

		// checking for app version
		browserVersion = BrowserVersion.getVersion();
		Terminator.initalize(this);

		Log.d(TAG, "API level: " + android.os.Build.VERSION.SDK_INT);
		Log.d(TAG, "Version: " + browserVersion);

		super.onCreate(savedInstanceState);
		instance = this;

		dateFormat = android.text.format.DateFormat.getDateFormat(this);
		// Reset first because downloadPath is static. A second onCreate in the same process would
		// otherwise add the storage prefix twice, giving <root><root>/InBrowser/.
		downloadPath = "/InBrowser/";
		if (browserVersion == Version.POCKETBROWSER) {
			urlcloaking = "pocketbrowser";
			downloadPath = "/PocketBrowser/";
			Terminator.setEnabled(false);
			HOME_URL_BASE = "https://" + HOME_DOMAIN + "/pb/" + HOME_VERSION_NUMBER;
		} else if (browserVersion == Version.BETA) {
			urlcloaking = "inbrowserbeta";
			downloadPath = "/InBrowser Beta/";
		}

		downloadPath = Environment.getExternalStorageDirectory().getPath() + downloadPath;

		// The default font has to be configured before setContentView inflates the layout, since
		// the Calligraphy wrapper from attachBaseContext applies it to inflated views.
		CalligraphyConfig.initDefault(new CalligraphyConfig.Builder().setDefaultFontPath("fonts/Roboto-Regular.ttf").setFontAttrId(R.attr.fontPath).build());

		Log.d(TAG, "lang: " + PreferencesHandler.getInstance().getprefLanguage());

		// if we have a lang setting that is different from current, change it
		if (!PreferencesHandler.getInstance().getprefLanguage().equals("auto")) {
			languageToLoad = PreferencesHandler.getInstance().getprefLanguage();
		} else {

			languageToLoad = Locale.getDefault().toString();
		}

		Log.d(TAG, "setting lang: " + languageToLoad);
		Locale locale;
		// The locale code needs at least 2 characters. For example, "pt_BR" gives
		// Locale("pt", "BR"), and "pt" and "de_DE" give Locale("pt") and Locale("de"). "zh_TW" maps
		// to Traditional Chinese, and every other "zh" code maps to China.
		if (languageToLoad.startsWith("zh_TW")) {
			locale = Locale.TRADITIONAL_CHINESE;
		} else if (languageToLoad.startsWith("zh")) {
			locale = Locale.CHINA;
		} else if (languageToLoad.startsWith("pt") && languageToLoad.length() >= 5) {
			locale = new Locale(languageToLoad.substring(0, 2), languageToLoad.substring(3, 5));
		} else {
			locale = new Locale(languageToLoad.substring(0, 2));
		}
		Log.d(TAG, "loading lang: " + locale.toString());

		// Both the JVM default and the resource configuration are changed before setContentView,
		// so the layout inflates with strings in the chosen language.
		Locale.setDefault(locale);
		Configuration config = getResources().getConfiguration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

		setContentView(R.layout.main);


		webviewholder = (RelativeLayout) findViewById(R.id.webviewholder);

		if (browserVersion == Version.POCKETBROWSER || PreferencesHandler.getInstance().getprefBackground()) {
			historyHandler = new TabHistoryHandler(this);
		} else {
			historyHandler = new IncognitoHistoryHandler(this);
		}

		topbarController = new TopbarController(this);
		final UrlInputField urlInputField = (UrlInputField) findViewById(R.id.urltext);
		final SuggestionView suggestionView = (SuggestionView) findViewById(R.id.suggestionView);
		final SuggestionsController suggestionsController = new SuggestionsController(webviewholder, suggestionView, topbarController);
		urlInputField.setSuggestionsController(suggestionsController);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		setupButtons();

		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		tabsholder = (LinearLayout) findViewById(R.id.tabsholder);

		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(null);

		// Sets the Toolbar to act as the ActionBar for this Activity window.
		// Make sure the toolbar exists in the activity and is not null
		setSupportActionBar(toolbar);

		supportToolbar = getSupportActionBar();

		supportToolbar.setShowHideAnimationEnabled(true);

		ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

			@Override
			public void onDrawerStateChanged(int newState) {
				// Any change in drawer state first brings the toolbar back into view.
				topbarController.toolbarVisible(true);
				// With swipe disabled, a drag snaps both drawers shut again.
				if (newState == DrawerLayout.STATE_DRAGGING && PreferencesHandler.getInstance().getprefDisableDrawerSwipe()) {
					drawerLayout.closeDrawer(Gravity.LEFT);
					drawerLayout.closeDrawer(Gravity.RIGHT);
				}
			}

			// For the tabs drawer the toggle's slide handling is skipped, so only the left menu
			// drawer animates the toolbar's drawer icon.
			public void onDrawerSlide(View drawerView, float slideOffset) {
				if (drawerView.equals(tabsholder)) {

				} else {
					super.onDrawerSlide(drawerView, slideOffset);
				}
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				// Closing the tabs drawer switches it from the per-tab history view back to the
				// tab list, so it always reopens on the list.
				if (drawerView.equals(tabsholder)) {
					showTabListUi();
				} else {
					super.onDrawerClosed(drawerView);
				}
			}

			/**
			 * Called when a drawer has settled in a completely open state. The
			 * drawer is interactive at this point. If you have 2 drawers
			 * (left/right) you can figure out which drawer was opened by
			 * checking the drawer parameter.
			 *
			 * @param drawerView The drawer view that was opened.
			 */
			@Override
			public void onDrawerOpened(View drawerView) {

				if (drawerView.equals(tabsholder)) {
				} else {
					// Close the tabs drawer when the menu drawer opens
					if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
						drawerLayout.closeDrawer(Gravity.RIGHT);
					}
					super.onDrawerOpened(drawerView);
				}

			}

		};

		drawerLayout.setDrawerListener(mDrawerToggle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// sync the state, this will make or home icon turn into the arrow
		// depending on the draw state
		mDrawerToggle.syncState();

		topbarController.setRootView(findViewById(R.id.toolbar), webviewholder, urlInputField, (ImageButton) findViewById(R.id.opentabsbutton), (ProgressBar) findViewById(R.id.progressbar), supportToolbar, mDrawerToggle);

		// must be after topbarcontroller to get view reference
		if (tabController == null) {
			tabController = new TabController(this, historyHandler, topbarController, webviewholder, supportToolbar);
			initalizeLastpass();
		}
		PreferencesHandler.getInstance().setTabController(tabController);
		// Installed after the tab controller exists because the handler is built with it. From now
		// on, any uncaught exception on a thread that has no handler of its own goes to
		// ExceptionHandler.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this, tabController));

		tabListAdapter = new TabListAdapter(Inbrowser.this, drawerLayout, new ArrayList<Tab>(), tabController);
		tabsList = (ListView) this.findViewById(R.id.tabslist);
		tabsList.setAdapter(tabListAdapter);

		// setup icon database
		try {
			// Favicons are stored in the app-private icons directory. A failure to open it is
			// printed and startup continues.
			WebIconDatabase.getInstance().open(getDir("icons", MODE_PRIVATE).getPath());
		} catch (Exception e) {
			e.printStackTrace();
		}

		View exitButton = findViewById(R.id.exitbutton);
		exitButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmedExit(true);
			}
		});

		RetainTabsModel retainTabsModel;

		// Must run before the tabs below and before setupDone, since both read HOME_URL.
		rebuildHomeURL();

		boolean retainedTabsFromCrash = false;

		// A VIEW intent with data opens that URL and skips restoring. Otherwise, tabs carried in
		// the launching intent's retainTabsModel extra are recreated in the background, idle, with
		// their saved ids, titles and dates, and the saved active tab is focused.
		if (!resolveIntent(getIntent())) {
			retainTabsModel = (RetainTabsModel) getIntent().getSerializableExtra("retainTabsModel");
			if (retainTabsModel != null && retainTabsModel.hasTabs()) {
				retainedTabsFromCrash = true;
				for (final TabItem tabItem : retainTabsModel.getOpenTabs()) {
					newTabForHistoryTab(tabItem.getUrl(), true, true, tabItem.getTabId(), tabItem.getTitle(), tabItem.getDateCreated());
				}
				if (retainTabsModel.hasActiveTab()) {
					tabController.tryFocusExistingTab(retainTabsModel.getActiveTab());
				}
			}
		}

		// load history items as tabs that will just get added ready for use
		if (!retainedTabsFromCrash && (browserVersion == Version.POCKETBROWSER || PreferencesHandler.getInstance().getprefBackground())) {
			for (TabItem tabItem : historyHandler.getHistory()) {
				newTabForHistoryTab(tabItem.getUrl(), true, true, tabItem.getTabId(), tabItem.getTitle(), tabItem.getDateCreated());
			}
		}

		downloadHandler = new DownloadHandler(this);

		if (Network.isNetworkAvailable(getBaseContext()) && PreferencesHandler.getInstance().getprefTor().equals("forced") || PreferencesHandler.getInstance().getprefTor().equals("enabled")) {
			Log.d(TAG, "Check for orbot");

			// The task reports through the callback whether the proxy is reachable, and
			// Tor.setIsTorActive records the answer before either branch runs.
			CheckForTorAsyncTask torcheckAsyncTask = new CheckForTorAsyncTask(Inbrowser.this, new nu.draranor.inbrowser.util.Callback<Boolean>() {
				@Override
				public void call(Boolean handled) {
					Log.d(TAG, "TOR is: " + handled);
					Tor.setIsTorActive(handled);
					Boolean proceedToSetupDone = true;

					if (handled) {
						// Passes the local address and port to Tor.setProxy, tints the progress
						// bar with the toractive color and then rewrites HOME_URL_BASE.
						Tor.setProxy(Inbrowser.this, "127.0.0.1", 8118, "android.app.Application");

						final ProgressBar pbar = (ProgressBar) findViewById(R.id.progressbar);
						pbar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.toractive), PorterDuff.Mode.SRC_IN);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							HOME_URL_BASE = HOME_URL_BASE.replace(".example/", ".example/tor/");
						} else {
							HOME_URL_BASE = HOME_URL_BASE.replace(".example/", ".example/tor/tw/");
						}

						HOME_URL_BASE = HOME_URL_BASE.replace("http://", "https://");

						rebuildHomeURL();
					} else if (PreferencesHandler.getInstance().getprefTor().equals("forced")) {
						proceedToSetupDone = false; // Return early. Orbot
						// activity starts.
						Intent orbotIntent = new Intent(getApplicationContext(), OrbotActivity.class);
						orbotIntent.putExtra("fromError", "0");
						orbotIntent.putExtra("lang", languageToLoad);
						mStartingActivity = true;
						startActivity(orbotIntent, "");
					}

					if (proceedToSetupDone) {
						setupDone();
					}
				}
			});
			torcheckAsyncTask.execute("");
		} else {
			// Without the proxy check, setup finishes synchronously inside onCreate.
			setupDone();
		}

	}

	/**
	 * Second half of startup, run once the proxy state is known. It depends on tabController,
	 * HOME_URL and forceExitOnBack, which onCreate prepares.
	 */
	private void setupDone() {
		Log.d(TAG, "setupDone");
		OkHttpHandler.init(getCacheDir());

		mainView = findViewById(R.id.main_ui);
		ActivityHandler.activateActivity(this, mainView);
		menuHandler = new MenuHandler(this, drawerLayout);

		ListView menuList = (ListView) findViewById(R.id.menulist);
		menuList.setAdapter(menuHandler.buildMenuAdapter());

		PropertiesHandler.init(this);

		// A tab that onCreate opened for a VIEW intent stands in for the home tab. Otherwise an
		// existing home tab is reused rather than opening a second one.
		if (!forceExitOnBack) {
			if (tabController.tabExistsForUrl(HOME_URL)) {
				tabController.tryFocusExistingTab(HOME_URL);
			} else {
				newTabForUrl(HOME_URL, false, false);
			}
		}

		// Refreshes the drawer list after the tabs added during startup.
		updateTablist();

		// The main view fades from transparent to opaque over 250 ms where View.animate exists
		// (API 12 and above). Older devices simply make it visible.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			try {
				if (mainView != null) {
					mainView.setAlpha(0f);
					mainView.setVisibility(View.VISIBLE);
					mainView.animate().alpha(1f).setDuration(250);
				} else {
					Log.d(TAG, "No view with ID main_content to fade in.");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			mainView.setVisibility(View.VISIBLE);
		}

		topbarController.pageFullscreen(false, tabController.getCurrentFocusedTabInbrowserWebview());
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Reset mStartingActivity after a runtime permission request.
		Log.d(TAG, "Resetting mStartingActivity for M request");
		mStartingActivity = false;

		String permissionResult;

		// permissions and grantResults are parallel arrays, and each entry yields its own
		// snackbar. For example, two granted permissions show the approved message twice.
		for (int i = 0; i < permissions.length; i++) {

			int grantResult = grantResults[i];
			if (grantResult == PackageManager.PERMISSION_GRANTED) {
				permissionResult = getResources().getString(R.string.permission_download_approved);
				Utils.showSnackBar(permissionResult, Snackbar.LENGTH_LONG, null);
			} else {
				// A denial is sent through the event bus as an indefinite snackbar whose OK action
				// has an empty listener, so the message stays until it is dismissed.
				EventHandler.getInstance().sendEvent(EventHandler.SnackEvent.class, new EventHandler.SnackEvent() {

					@Override
					public UUID getId() {
						return null;
					}

					@Override
					public String getSnackText() {
						return Inbrowser.this.getResources().getString(R.string.permission_download_denied);
					}

					@Override
					public int getDuration() {
						return Snackbar.LENGTH_INDEFINITE;
					}

					@Override
					public View getSnackView() {
						return null;
					}

					@Override
					public String getActionText() {
						return Inbrowser.this.getResources().getString(R.string.ok);
					}

					@Override
					public OnClickListener getAction() {
						return new OnClickListener() {
							@Override
							public void onClick(View view) {
							}
						};
					}
				});
			}
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Registers the receiver only when the preference is on and none is registered yet. onCreate
	 * and onResume both call this, and onPause unregisters the receiver and nulls it. The package
	 * name and action differ by variant: FULL keeps the first instance, while BETA and pocket
	 * replace it before registering.
	 */
	private void initalizeLastpass() {
		if (PreferencesHandler.getInstance().getprefLastpass()) {
			if (readURLBroadcastReciever == null) {
				readURLBroadcastReciever = new ReadURLBroadcastReciever(tabController, "nu.draranor.inbrowser");

				if (browserVersion == Version.FULL) {
					registerReceiver(readURLBroadcastReciever, new IntentFilter("nu.draranor.inbrowser.READ_URL"));
				}
				if (browserVersion == Version.BETA) {
					readURLBroadcastReciever = new ReadURLBroadcastReciever(tabController, "nu.draranor.inbrowser.beta");
					registerReceiver(readURLBroadcastReciever, new IntentFilter("nu.draranor.inbrowser.beta.READ_URL"));
				}
				if (browserVersion == Version.POCKETBROWSER) {
					readURLBroadcastReciever = new ReadURLBroadcastReciever(tabController, "com.tompod.pocketbrowser");
					registerReceiver(readURLBroadcastReciever, new IntentFilter("com.tompod.pocketbrowser.READ_URL"));
				}
			}
		}
	}

	/**
	 * Reports every options item as handled without acting on it.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}

	public static String getCurrentLanguage() {
		return languageToLoad;
	}

	/**
	 * Picks HOME_URL from three cases. No network gives the bundled offline page. A stored
	 * last_changelog_<variant> at or above the current versionCode gives the normal home URL.
	 * Otherwise the variant's changelog is shown and the versionCode is stored, so it appears once
	 * per update. Example: stored 0 after install and versionCode 120 gives the changelog and
	 * stores 120; on the next start 120 >= 120 calls buildHomeUrl.
	 */
	private void rebuildHomeURL() {
		boolean networkAvailable = Network.isNetworkAvailable(getBaseContext());
		Log.d(TAG, "Network-connection: " + networkAvailable);

		if (!networkAvailable) {
			CharSequence text = getString(R.string.cannot_find_internet);
			int duration = Toast.LENGTH_LONG;

			Toast toast = Toast.makeText(getBaseContext(), text, duration);
			toast.show();
			HOME_URL = "file:///android_asset/no_network.html";
		} else if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("last_changelog_" + browserVersion.toString(), 0) >= getVersion() && !DEBUG_CHANGELOG) {

			// Reached only while DEBUG_CHANGELOG is false. Setting it true sends every start that
			// has a network to the changelog branch.
			buildHomeUrl();

		} else {
			Log.d(TAG, "Show updates");
			if (browserVersion == Version.BETA) {
				HOME_URL = HOME_URL_BASE + "/changelogbeta";
			} else if (browserVersion == Version.POCKETBROWSER) {
				HOME_URL = HOME_URL_BASE + "/changelogpb";
			} else {
				HOME_URL = HOME_URL_BASE + "/changelog";
			}

			Log.d(TAG, HOME_URL);
			Log.d(TAG, "Setting last_changelog_" + browserVersion + " to: " + getVersion());
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();

			editor.putInt("last_changelog_" + browserVersion.toString(), getVersion());

			// commit writes synchronously, so the new version is stored before the changelog page
			// is loaded.
			editor.commit();
			// Beta builds also get a notice whose negative button opens the store listing of the
			// stable package. If no activity can handle the market URI, a snackbar is shown
			// instead.
			if (browserVersion == Version.BETA) {
				new MaterialDialog.Builder(this).title(getString(R.string.exception_beta_notice)).content(getString(R.string.exception_beta_notice_body, getResources().getString(R.string.app_name))).positiveText(R.string.ok).negativeText(R.string.exception_beta_notice_stable).callback(new ButtonCallback() {

					@Override
					public void onNegative(MaterialDialog dialog) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse("market://details?id=nu.draranor.inbrowser"));
							if (intent.resolveActivity(getPackageManager()) != null) {
								startActivity(intent);
							} else {
								String message = getString(R.string.unable_to_open_activity);
								Utils.showSnackBar(message, Snackbar.LENGTH_SHORT, null);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}).show();
			}
		}
	}

	/**
	 * Wires the drawer's new-tab, back, forward and reload buttons and the toolbar's tab button.
	 * Each drawer action closes the drawers after it runs.
	 */
	private void setupButtons() {

		Button newTabButton = (Button) findViewById(R.id.newtab);
		newTabButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// A new tab opens on the current HOME_URL in the foreground, and the topbar is
				// pointed at its WebView before the list refreshes.
				Tab newTab = tabController.addTab(HOME_URL, false, false);
				topbarController.setCurrentWebview(newTab.getWebView());
				updateTablist();
				drawerLayout.closeDrawers();
			}
		});

		ImageButton backButton = (ImageButton) findViewById(R.id.backbutton);

		ImageButton forwardButton = (ImageButton) findViewById(R.id.forwardbutton);
		ImageButton reloadButton = (ImageButton) findViewById(R.id.reloadbutton);

		ImageButton openTabButtonImage = (ImageButton) findViewById(R.id.opentabsbutton);

		openTabButtonImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleTabMenu();
			}
		});
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				handleBackInCurrentWebview();
				drawerLayout.closeDrawers();
			}
		});

		forwardButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Forward and reload act on the WebView of the focused tab, not on any tab picked
				// in the list.
				tabController.getCurrentFocusedTabWebview().goForward();
				drawerLayout.closeDrawers();
			}
		});
		reloadButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				tabController.getCurrentFocusedTabWebview().reload();
				drawerLayout.closeDrawers();
			}
		});

	}

	public void updateTablist() {
		tabListAdapter.update();
	}

	// returns true if the back press was handled
	private boolean handleBackInCurrentWebview() {

		// Fallbacks in order: page history first. Next, report unhandled (so the caller asks to
		// exit) if the tab came from a VIEW intent or is the last tab. Otherwise close the focused
		// tab and report handled while any tabs remain.
		if (tabController.getCurrentFocusedTabWebview().canGoBack()) {

			try {
				final WebBackForwardList listWebViewHistory = tabController.getCurrentFocusedTabWebview().copyBackForwardList();

				// If the entry just behind the current page is on the search redirect host, this
				// extra goBack plus the one below moves two entries, so back lands before the
				// redirect. Any failure here, such as a null URL, is ignored and one goBack still
				// happens.
				if (listWebViewHistory.getItemAtIndex(listWebViewHistory.getCurrentIndex() - 1).getUrl().contains("r.search.yahoo.com")) {
					tabController.getCurrentFocusedTabWebview().goBack();
				}
			} catch (Exception e) {
				// do nothing
			}
			tabController.getCurrentFocusedTabWebview().goBack();
			return true;

		} else if (forceExitOnBack) {
			return false;
		} else if (tabController.getTabs().size() == 1) {
			return false;
		} else {
			// For example, with three tabs, closing the focused one leaves two, so true is
			// returned and the key is consumed.
			tabController.closeTab(tabController.getFocusedTabId(), false);
			return !tabController.getTabs().isEmpty();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.d(TAG, "onNewIntent called");
		resolveIntent(intent);
	}

	/**
	 * Only ACTION_VIEW with a data URI is handled: the URI opens in a foreground tab and
	 * forceExitOnBack is set. onCreate uses the return value to skip restoring tabs, and
	 * onNewIntent ignores it.
	 */
	private boolean resolveIntent(Intent intent) {
		Log.d(TAG, "resolveIntent called");

		boolean handled;
		handled = false;

		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			if (intent.getData() != null) {
				tabController.addTab(intent.getData().toString(), false, false);
				updateTablist();
				forceExitOnBack = true;
				handled = true;
			}
		} else {
			Log.d(TAG, "no action");
		}

		return handled;

	}


	@Override
	protected void onResume() {
		super.onResume();

		// Registers again the receiver that onPause unregistered.
		initalizeLastpass();
		ActivityHandler.activateActivity(this, mainView);
		DelayedExitReciever.setCancelExit(getApplicationContext());

		if (browserVersion == null) {
			BrowserVersion.Initalize(Inbrowser.this);
			browserVersion = BrowserVersion.getVersion();

		}

		// Returning to this activity ends any launch that mStartingActivity was marking.
		mStartingActivity = false;

		// Reset open file chooser callbacks in case the user didn't finish them
		if (UploadHandler.fileuploadCallbackKitKatPlus != null) {
			UploadHandler.fileuploadCallbackKitKatPlus.onReceiveValue(null);
			UploadHandler.fileuploadCallbackKitKatPlus = null;
		}
		if (UploadHandler.fileuploadCallbackPreKitKat != null) {
			UploadHandler.fileuploadCallbackPreKitKat.onReceiveValue(null);
			UploadHandler.fileuploadCallbackPreKitKat = null;
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		onPause();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		ActivityHandler.inactivateActivity(this);

		// Unregistering and nulling lets initalizeLastpass register a fresh receiver on the next
		// onResume.
		if (readURLBroadcastReciever != null) {
			unregisterReceiver(readURLBroadcastReciever);
			readURLBroadcastReciever = null;
		}

		if (!mStartingActivity) {

			// Don't clear history while another InBrowser is being installed.

			if (Terminator.AppInstallEnabled()) {
				// An app install is in progress, keep state
			} else {

				// Non-pocket builds clear history here unless the background preference is on with
				// a delay of zero or less. For example, background on with delay 0 keeps history,
				// delay 5 clears it, and background off always clears it.
				if (browserVersion != Version.POCKETBROWSER && (!PreferencesHandler.getInstance().getprefBackground() || PreferencesHandler.getInstance().getRibDelay() > 0)) {
					historyHandler.clearHistory();
					topbarController.onPause();
				}

				// call active webviews onpause
				tabController.onPause();

				// Make sure to clear all lastpass listeners
				ReadURLBroadcastReciever.clearRecivers(this);
			}

			Terminator.onActivityPause(this);

		}
		// The app-install flag is reset on every pause, whichever branch ran above.
		Terminator.setAppInstallEnabled(false);
	}

	/**
	 * Asks for confirmation before leaving the app when Terminator is enabled and either
	 * background mode is off or its delay is zero or less. Otherwise it launches at once. Both
	 * paths end in startActivity(Intent, String).
	 */
	public void confirmedStartActivity(final Intent intent, final String errorMessage) {

		if (Terminator.isEnabled() && (PreferencesHandler.getInstance().getRibDelay() <= 0 || !PreferencesHandler.getInstance().getprefBackground())) {
			new MaterialDialog.Builder(Inbrowser.this).title(getString(R.string.leaving_inbrowser_title, getResources().getString(R.string.app_name))).content(getString(R.string.leaving_inbrowser, getResources().getString(R.string.app_name))).positiveText(R.string.ok).negativeText(R.string.cancel).callback(new ButtonCallback() {

				@Override
				public void onPositive(MaterialDialog dialog) {
					startActivity(intent, errorMessage);
				}
			}).show();
		} else {
			startActivity(intent, errorMessage);
		}
	}

	/**
	 * Overload that turns ActivityNotFoundException into a long toast showing errorMessage. Other
	 * exceptions still propagate.
	 */
	public void startActivity(Intent intent, String errorMessage) {
		try {
			startActivity(intent);

		} catch (ActivityNotFoundException e) {
			Toast.makeText(Inbrowser.this, errorMessage, Toast.LENGTH_LONG).show();

		}
	}

	protected void onDestroy() {
		super.onDestroy();
		ReadURLBroadcastReciever.clearRecivers(this);
		Terminator.clearCache(this, true);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the preferences screen started by gotoPreferences. Preferences are
		// reloaded whatever the result, and RESULT_OK also opens the prefUrl extra in a new tab.
		if (requestCode == 1) {
			// refresh prefs after we have been back to it
			PreferencesHandler.getInstance().reload();

		}

		if (requestCode == 1 && resultCode == RESULT_OK) {

			Log.d(TAG, "New url from prefs");
			String preferenceUrl = data.getStringExtra("prefUrl");
			newTabForUrl(preferenceUrl, false, false);
		}

		// Request code 2048 is a file-chooser result. Only one pending upload callback is answered
		// and then cleared, and the pre-KitKat one takes precedence.
		if (requestCode == 2048 && resultCode == RESULT_OK) {
			if (data != null) {
				// for pre-Kitkat
				if (UploadHandler.fileuploadCallbackPreKitKat != null) {
					Uri dataURI = data.getData();
					System.out.println("Pre KitKat Media Uri " + dataURI);
					UploadHandler.fileuploadCallbackPreKitKat.onReceiveValue(dataURI);
					UploadHandler.fileuploadCallbackPreKitKat = null;
				}
				// for KitKat+
				else if (UploadHandler.fileuploadCallbackKitKatPlus != null) {
					Uri[] dataUris = null;
					try {
						System.out.println("KitKat+ Media URI: " + data.getDataString());
						// A missing data string makes Uri.parse throw, which leaves dataUris null,
						// so the page receives null just as it would on a cancel.
						dataUris = new Uri[]{Uri.parse(data.getDataString())};
					} catch (Exception e) {
						e.printStackTrace();
					}

					UploadHandler.fileuploadCallbackKitKatPlus.onReceiveValue(dataUris);
					UploadHandler.fileuploadCallbackKitKatPlus = null;
				}
			}
		}

		// Every result, including cancels, ends the launch that mStartingActivity was marking.
		mStartingActivity = false;

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back is handled in priority order and stops at the first match: the fragment back stack,
		// open suggestions, open drawers (any that are open get closed), the fullscreen-video
		// toast, WebView or tab back, and finally an exit confirmation.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
				getSupportFragmentManager().popBackStack();
			} else if (topbarController.isSuggestionsShowing()) {
				topbarController.setToolbarImmersive(false);
				topbarController.cancelInput();
			} else {
				if (drawerLayout.isDrawerOpen(Gravity.LEFT) || drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
					if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
						drawerLayout.closeDrawer(Gravity.LEFT);
					}
					if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
						drawerLayout.closeDrawer(Gravity.RIGHT);
					}
				} else if (videoPlaying) {
					CharSequence text = getString(R.string.exit_fullscreen);
					int duration = Toast.LENGTH_LONG;
					Toast toast = Toast.makeText(getBaseContext(), text, duration);
					toast.show();
				} else {
					boolean wasHandled = handleBackInCurrentWebview();
					if (!wasHandled) {
						confirmedExit(false);
						// A tab opened from a VIEW intent also runs onPause right after the exit
						// request.
						if (forceExitOnBack) {
							onPause();
						}
					}
					return true;
				}
			}

			// The earlier branches return false, leaving the event unconsumed.
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The hardware search key focuses the URL field and the menu key toggles the left drawer.
		// Both keys are consumed.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			topbarController.focusInput();
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			toogleMenu();
		} else {
			return super.onKeyUp(keyCode, event);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		super.onPrepareOptionsMenu(menu);
		// Returning false keeps the options menu from being displayed.
		return false;
	}


	private void newTabForUrl(String url, boolean inBackground, boolean idle) {
		tabController.addTab(url, inBackground, idle);
		updateTablist();
	}

	/**
	 * History tabs are added without refreshing the tab list. setupDone calls updateTablist after
	 * startup has added them.
	 */
	private void newTabForHistoryTab(String url, boolean inBackground, boolean idle, UUID tabId, String title, long dateCreated) {
		tabController.addHistoryTab(url, inBackground, idle, tabId, title, dateCreated);
	}

	/**
	 * If the copy-text item has set forceContextmenuReturn, the next menu request is swallowed
	 * once and the flag is cleared.
	 */
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		if (forceContextmenuReturn) {
			Log.d(TAG, " submenu - forceContextmenuReturn");
			forceContextmenuReturn = false;
			return;
		}
		// The view is cast to WebView. Item ids carry the action to onContextItemSelected: 8 save
		// image, 4 copy image URL, 7 save link, 1 copy link, 9 and 10 open the link in a
		// foreground or background tab, 5 copy page URL, 2 share, 3 open outside, 6 copy text.
		WebView webview = (WebView) view;
		HitTestResult result = webview.getHitTestResult();
		if (result == null) {

			return;

		}
		switch (result.getType()) {

		// Editable fields get no items, and a context menu with no items is not shown.
		case HitTestResult.EDIT_TEXT_TYPE:
			break;

		case HitTestResult.IMAGE_TYPE:
			Log.d(TAG, "Image submenu - type");
			menu.setHeaderTitle(result.getExtra());
			menu.add(0, 8, 0, R.string.save_image);
			menu.add(0, 4, 0, R.string.copy_image_url);
			break;

		case HitTestResult.SRC_ANCHOR_TYPE:
			Log.d(TAG, "Anchor submenu - anchor");
			menu.setHeaderTitle(result.getExtra());
			menu.add(0, 7, 0, R.string.save_link);
			menu.add(0, 1, 0, R.string.copy_url);
			menu.add(0, 9, 0, R.string.open_link_new_tab);
			menu.add(0, 10, 0, R.string.open_link_new_tab_background);
			break;
		case HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
			Log.d(TAG, "Image submenu - anchor");
			menu.setHeaderTitle(result.getExtra());
			menu.add(0, 8, 0, R.string.save_image);
			menu.add(0, 4, 0, R.string.copy_image_url);
			break;
		default:
			Log.d(TAG, "Anchor submenu - other");
			menu.add(0, 5, 0, R.string.copy_page_url);
			menu.add(0, 2, 0, R.string.share);
			menu.add(0, 3, 0, R.string.open_in_default_browser);
			menu.add(0, 6, 0, R.string.copy_text);
			break;

		}

	}

	/**
	 * One-shot flag set by the copy-text item and cleared by the next onCreateContextMenu.
	 */
	private boolean forceContextmenuReturn = false;

	/**
	 * Dispatches on the ids set in onCreateContextMenu. Link and image URLs come from the focused
	 * WebView's current hit test, while 5, 2 and 3 use the page URL. Copy text is matched by
	 * title, not id, and unknown items return false.
	 */
	public boolean onContextItemSelected(MenuItem item) {

		if (item.getItemId() == 8) {
			final String url = getUrlFromTabController();
			Log.d(TAG, "Saving image_activity - " + url);

			try {
				// Any exception from confirming or starting the download is shown in a long toast
				// with its message.
				DownloadAsyncTask.confirmCreateAndExecute(this, url);
			} catch (Exception e) {
				Log.d(TAG, "Failed to download image_activity", e);
				Toast.makeText(this, getString(R.string.image_failed_to_download, e.getMessage()), Toast.LENGTH_LONG).show();
			}

		} else if (item.getItemId() == 7) {
			final String url = getUrlFromTabController();
			Log.d(TAG, "Saving link - " + url);

			try {
				DownloadAsyncTask.confirmCreateAndExecute(this, url);
			} catch (Exception e) {
				Log.d(TAG, "Failed to download link", e);
				Toast.makeText(this, getString(R.string.failed_to_download, e.getMessage()), Toast.LENGTH_LONG).show();
			}

		} else if (item.getItemId() == 5) {

			menuCopyUrl(tabController.getCurrentFocusedTabWebview().getUrl());
		} else if (item.getItemId() == 1) {
			final String url = getUrlFromTabController();
			// Links to the home or search hosts are refused with a snackbar, and the item reports
			// false.
			if (UrlUtils.findDomainInList(url, HOME_DOMAINS) || UrlUtils.findDomainInList(url, SEARCH_DOMAINS)) {
				Utils.showSnackBar(getString(R.string.unable_to_copy_url), Snackbar.LENGTH_SHORT, null);
				return false;
			}
			setClipboard(url);
		} else if (item.getItemId() == 9) {
			final String url = getUrlFromTabController();
			// An empty hit-test result opens no tab.
			if (!Strings.isNullOrEmpty(url)) {
				newTabForUrl(url, false, false);
			}
		} else if (item.getItemId() == 10) {
			final String url = getUrlFromTabController();
			if (!Strings.isNullOrEmpty(url)) {
				newTabForUrl(url, true, false);
			}
		} else if (item.getItemId() == 3) {

			// The page URL goes through UrlUtils.hideUrls before the host check and the VIEW
			// intent. Home and search pages cannot be opened outside the app.
			final String url = UrlUtils.hideUrls(tabController.getCurrentFocusedTabWebview().getUrl());
			if (UrlUtils.findDomainInList(url, HOME_DOMAINS) || UrlUtils.findDomainInList(url, SEARCH_DOMAINS)) {
				Toast.makeText(getApplicationContext(), R.string.unable_to_open_in_default, Toast.LENGTH_SHORT).show();
				return false;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			confirmedStartActivity(intent, getString(R.string.no_browser));

		} else if (item.getItemId() == 2) {

			menuShareUrl(tabController.getCurrentFocusedTabWebview().getUrl());

		} else if (item.getItemId() == 4) {
			final String url = getUrlFromTabController();
			setClipboard(url);
		} else if (TextUtils.equals(item.getTitle(), getString(R.string.copy_text))) {
			// Below API 14, text selection starts through the WebView method emulateShiftHeld
			// called by reflection. Newer versions only show instructions and set
			// forceContextmenuReturn.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				Log.d(TAG, "Select and copy for Android below 4.0");

				try {
					Method m = WebView.class.getMethod("emulateShiftHeld");
					m.invoke(tabController.getCurrentFocusedTabWebview());
					CharSequence text = getString(R.string.select_text_for_copy_old);
					int duration = Toast.LENGTH_LONG;
					Toast toast = Toast.makeText(getBaseContext(), text, duration);
					toast.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Log.d(TAG, "Select and copy for Android 4.0 AND ABOVE");
				CharSequence text = getString(R.string.select_text_for_copy_new);
				int duration = Toast.LENGTH_LONG;
				Toast toast = Toast.makeText(getBaseContext(), text, duration);
				toast.show();
				forceContextmenuReturn = true;
			}
		} else {
			return false;
		}

		return true;

	}

	/**
	 * Returns the extra of the focused WebView's hit test, such as a link or image URL. When that
	 * is null or empty, or a NullPointerException occurs, it returns an empty string, so it never
	 * returns null.
	 */
	private String getUrlFromTabController() {
		String extra;
		try {
			HitTestResult hitTestResult = tabController.getCurrentFocusedTabWebview().getHitTestResult();
			extra = hitTestResult.getExtra();

			if (Strings.isNullOrEmpty(extra)) {
				extra = "";
			}
		} catch (NullPointerException ex) {
			Log.e(getClass().getName(), "Error getting URL from tab controller.", ex);
			extra = "";
		}
		return extra;
	}

	/**
	 * Uses the older android.text ClipboardManager. Any failure shows the unable-to-copy snackbar
	 * in place of the copied one.
	 */
	public void setClipboard(String clipdata) {
		try {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(clipdata);
			Utils.showSnackBar(getString(R.string.url_copied), Snackbar.LENGTH_SHORT, null);
		} catch (Exception e) {
			Utils.showSnackBar(getString(R.string.unable_to_copy_url), Snackbar.LENGTH_SHORT, null);
		}
	}

	/**
	 * Sharing goes through confirmedStartActivity, so it may first ask the user to confirm leaving
	 * the app.
	 */
	private void createShareIntent(String url) {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, url);
		confirmedStartActivity(intent, "Share");
	}

	/**
	 * Builds HOME_URL from HOME_URL_BASE plus query parameters taken from preferences, in a fixed
	 * order. Example: JS off, engine google, safe search on, trends on and a locale whose country
	 * is X gives HOME_URL_BASE?js=0&engine=google&safesearch=1&gl=X. Any engine other than the two
	 * named sends engine with an empty value.
	 */
	public void buildHomeUrl() {

		Uri.Builder uri = Uri.parse(HOME_URL_BASE).buildUpon();
		if (!PreferencesHandler.getInstance().getprefJS()) {
			uri.appendQueryParameter("js", "0");
		}

		if (PreferencesHandler.getInstance().getPrefSearchEngine().equals("google")) {
			uri.appendQueryParameter("engine", "google");
		} else if (PreferencesHandler.getInstance().getPrefSearchEngine().equals("yahoo")) {
			uri.appendQueryParameter("engine", "yahoo");
		} else {
			uri.appendQueryParameter("engine", "");
		}

		if (SEARCH_PARAMETER != "") {
			uri.appendQueryParameter("q", SEARCH_PARAMETER);
			SEARCH_PARAMETER = "";
		}

		if (PreferencesHandler.getInstance().getprefSafesearch()) {
			uri.appendQueryParameter("safesearch", "1");
		}

		// nt=1 is added only when general trends are turned off.
		if (!PreferencesHandler.getInstance().prefGeneraltrends()) {
			uri.appendQueryParameter("nt", "1");
		}

		uri.appendQueryParameter("gl", Utils.getCountryFromCustomLocale(PreferencesHandler.getInstance().getCustomUserLocale()));

		HOME_URL = uri.build().toString();
	}

	/**
	 * Returns the versionCode of the installed package, or 0 if the lookup fails. rebuildHomeURL
	 * compares it with the stored changelog version.
	 */
	public int getVersion() {
		int v = 0;
		try {
			v = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
		}
		return v;
	}

	/**
	 * Toggles the activity's fullscreen mode by setting the necessary window
	 * flags.
	 *
	 * @param useFullscreen a boolean to enable or disable fullscreen mode.
	 */
	public void onFullScreenChange(boolean useFullscreen) {
		// Each branch sets one flag and clears its opposite, so this method never leaves
		// FLAG_FULLSCREEN and FLAG_FORCE_NOT_FULLSCREEN set together.
		if (useFullscreen) {
			Log.d(TAG, "Enabling full screen");
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			Log.d(TAG, "Disabling full screen");
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

	}

	public void menuCopyUrl(String url) {
		UrlUtils.hideUrls(url);

		// Copies the URL unless its host is in HOME_DOMAINS or SEARCH_DOMAINS. In that case a
		// snackbar says it cannot be copied.
		if (!UrlUtils.findDomainInList(url, HOME_DOMAINS) && !UrlUtils.findDomainInList(url, SEARCH_DOMAINS)) {
			setClipboard(url);
		} else {
			Utils.showSnackBar(getString(R.string.unable_to_copy_url), Snackbar.LENGTH_SHORT, null);
		}
	}

	public void menuShareUrl(String url) {
		UrlUtils.hideUrls(url);
		// Applies the same host rule as menuCopyUrl before sharing.
		if (!UrlUtils.findDomainInList(url, HOME_DOMAINS) && !UrlUtils.findDomainInList(url, SEARCH_DOMAINS)) {
			createShareIntent(url);
		} else {
			Utils.showSnackBar(getString(R.string.unable_to_share), Snackbar.LENGTH_SHORT, null);
		}
	}

	/**
	 * Rebuilds HOME_URL first so current preferences and any pending SEARCH_PARAMETER take effect,
	 * then loads it in the current tab and clears the URL field.
	 */
	public void gotoStartUrl() {
		Map logParams = new HashMap() {
			{
				put("Action", "Started");
			}
		};
		Utils.setCustomLogEvent("StartPage", logParams);
		buildHomeUrl();
		tabController.openUrlInCurrentTab(HOME_URL);
		topbarController.setText("");
	}

	public void gotoPreferences() {
		// The flag is set before launching so the pause caused by the preferences screen does not
		// clear history. onActivityResult with request code 1 handles the return.
		mStartingActivity = true;
		Intent intent = new Intent(Inbrowser.this, PreferencesActivity.class);
		startActivityForResult(intent, 1);
		Map logParams = new HashMap() {
			{
				put("Action", "Started");
			}
		};
		Utils.setCustomLogEvent("Settings", logParams);
	}

	public void gotoDownloads() {
		// Shows the downloads fragment only when storage write permission is held. Otherwise it
		// requests the permission, and onRequestPermissionsResult only reports the outcome, so the
		// user opens downloads again after granting.
		if (PermissionUtil.hasSelfPermission(this, PermissionUtil.WRITE_EXTERNAL_STORAGE_PERMISSION)) {
			Fragment fragment = DownloadsFragment.newInstance(getDownloadPath());
			FragmentUtils.showFragment("InBrowserFragment", fragment, false, getSupportFragmentManager(), R.anim.scale_and_fade_in, R.anim.scale_and_fade_out);
		} else {
			PermissionUtil.requestDownloadPermissions(this);
		}
	}

	public void confirmedExit(final Boolean forced) {

		// When Terminator is enabled and downloads are running, a dialog warns that they will be
		// cancelled, even for a forced exit. Otherwise a forced exit (the exit button) happens at
		// once, and an unforced one (back key) asks first.
		if (Terminator.isEnabled() && DownloadAsyncTask.getNumberOfDownloadsRunning() > 0) {
			new MaterialDialog.Builder(Inbrowser.this).title(getString(R.string.leaving_inbrowser_title, getResources().getString(R.string.app_name))).content(R.string.current_downloads_will_be_canceled).positiveText(R.string.ok).negativeText(R.string.cancel).callback(new ButtonCallback() {

				@Override
				public void onPositive(MaterialDialog dialog) {
					exit();
				}
			}).show();
		} else {
			if (!forced) {
				new MaterialDialog.Builder(Inbrowser.this).title(getString(R.string.leaving_inbrowser_title, getResources().getString(R.string.app_name))).content(getString(R.string.leaving_inbrowser, getResources().getString(R.string.app_name))).positiveText(R.string.ok).negativeText(R.string.cancel).callback(new ButtonCallback() {

					@Override
					public void onPositive(MaterialDialog dialog) {
						exit();
					}
				}).show();
			} else {
				exit();
			}
		}

	}

	/**
	 * Uses the same variant suffixes as rebuildHomeURL, but opens the changelog in a new tab and
	 * leaves the stored version unchanged.
	 */
	public void gotoChangelog() {
		String changelogUrl;
		if (browserVersion == Version.BETA) {
			changelogUrl = HOME_URL_BASE + "/changelogbeta";
		} else if (browserVersion == Version.POCKETBROWSER) {
			changelogUrl = HOME_URL_BASE + "/changelogpb";
		} else {
			changelogUrl = HOME_URL_BASE + "/changelog";
		}

		Map logParams = new HashMap() {
			{
				put("Action", "Visited");
			}
		};
		Utils.setCustomLogEvent("Changelog", logParams);

		newTabForUrl(changelogUrl, false, false);
	}

	/**
	 * Decides how much to clear. Pocket without incognito only finishes. Pocket with incognito
	 * clears history and cache, then continues. Other builds clear history unless background mode
	 * is on. Then background mode with a delay of zero or less kills the browser, and every other
	 * path ends by enabling Terminator and clearing the cache.
	 */
	private void exit() {
		Log.d(TAG, "Hard exit, clear and end.");
		ReadURLBroadcastReciever.clearRecivers(this);
		if (browserVersion == Version.POCKETBROWSER) {
			Log.d(TAG, "It's PB!");

			if (!PreferencesHandler.getInstance().getpb_incognito()) {
				Log.d(TAG, "PB: incognito INactive, just silently quit");
				// Not in incognito mode, just close without clearing.
				Terminator.setEnabled(false);
				finish();
				return; // Do nothing more as we are closing down
			} else {
				Log.d(TAG, "PB: incognito active, nuke");
				historyHandler.clearHistory();

				Terminator.setEnabled(true);
				Terminator.clearCache(this, true);
			}
		} else if (!PreferencesHandler.getInstance().getprefBackground()) {
			// Not in background mode, clear the history
			historyHandler.clearHistory();
		}

		if (PreferencesHandler.getInstance().getprefBackground()) {
			// Background mode without a delay: kill the browser
			if (PreferencesHandler.getInstance().getRibDelay() <= 0) {
				Terminator.killBrowser(this);
				return; // Do nothing more as we are closing down
			}
		}
		// Otherwise clear and exit
		Terminator.setEnabled(true);

		Terminator.clearCache(this, true);

	}

	public void gotoSupport() {
		newTabForUrl("http://home.vendor-portal.example/support.jsp", false, false);
	}
	
	public void gotoTorFaq() {
		if (browserVersion == Version.POCKETBROWSER){
			newTabForUrl("https://check.torproject.org/", false, false);
		}else{
			newTabForUrl("https://home.vendor-portal.example/torfaq", false, false);
		}
	}

	/**
	 * Labels come from agentOptions and short names from agentValues at the same index, so both
	 * arrays must keep the same order and length. The chosen agent is applied to the focused tab
	 * only.
	 */
	public void openAgentMenu() {
		final String[] agentsArray = getResources().getStringArray(R.array.agentOptions);
		ButtonItemAdapter adapter = new ButtonItemAdapter(this, R.array.agentOptions);

		final MaterialDialog agentDialog = new MaterialDialog.Builder(Inbrowser.this).title(R.string.change_agent_for_tab).adapter(adapter, null).show();
		adapter.setCallback(new ButtonItemAdapter.Callback() {
			@Override
			public void onItemClicked(final int index) {
				Utils.showSnackBar(getText(R.string.active_agent) + ": " + agentsArray[index].toString(), Snackbar.LENGTH_SHORT, null);

				final String[] agents = getResources().getStringArray(R.array.agentValues);

				final String userAgent = getUserAgentString(agents[index]);
				tabController.setUserAgent(userAgent, tabController.getCurrentFocusedTabInbrowserWebview());

				Map logParams = new HashMap() {
					{
						put("Agent", agents[index].toString());
					}
				};
				Utils.setCustomLogEvent("UserAgent", logParams);

				agentDialog.dismiss();
			}
		});

	}

	/**
	 * Keeps at most one drawer open: opening the right tabs drawer first closes the left menu
	 * drawer.
	 */
	private void toggleTabMenu() {
		if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
			drawerLayout.closeDrawer(Gravity.RIGHT);
		} else {
			if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
				drawerLayout.closeDrawer(Gravity.LEFT);
			}
			drawerLayout.openDrawer(Gravity.RIGHT);
		}
	}

	/**
	 * The same rule, mirrored for the left menu drawer, used by the hardware menu key.
	 */
	private void toogleMenu() {
		if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
			drawerLayout.closeDrawer(Gravity.LEFT);
		} else {
			if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
				drawerLayout.closeDrawer(Gravity.RIGHT);
			}
			drawerLayout.openDrawer(Gravity.LEFT);
		}
	}

	/**
	 * Requires a prior onCreate, since drawerLayout is null until one has run.
	 */
	public static void closeMenus() {
		drawerLayout.closeDrawer(Gravity.LEFT);
		drawerLayout.closeDrawer(Gravity.RIGHT);

	}

	public static String getDownloadPath() {
		return downloadPath;
	}

	/**
	 * Maps a short name to a fixed desktop or mobile agent string. 'default' and any unknown name
	 * return null.
	 */
	public static String getUserAgentString(final String agentShortname) {

		String userAgent = null;

		if (!agentShortname.equals("default")) {

			if (agentShortname.equals("chrome")) {
				userAgent = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/54.0.2840.99 Safari/537.36";
			} else if (agentShortname.equals("firefox")) {
				userAgent = "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:50.0) Gecko/20100101 Firefox/50.0";
			} else if (agentShortname.equals("ie")) {
				userAgent = "Mozilla/5.0 (Windows NT 6.3; Trident/7.0; rv:11.0) like Gecko";
			} else if (agentShortname.equals("safariipad")) {
				userAgent = "Mozilla/5.0 (iPad; CPU OS 10_1 like Mac OS X) AppleWebKit/602.2.14 (KHTML, like Gecko) Version/10.0 Mobile/14B71 Safari/602.1";
			} else if (agentShortname.equals("safariiphone")) {
				userAgent = "Mozilla/5.0 (iPhone; CPU iPhone OS 10_1_1 like Mac OS X) AppleWebKit/602.2.14 (KHTML, like Gecko) Version/10.0 Mobile/14B150 Safari/602.1";
			}
		}

		return userAgent;
	}

	public static DownloadHandler getDownloadhandler() {
		return downloadHandler;
	}


	/**
	 * Shows the tab list and its buttons and hides the per-tab history views, while
	 * showTabListHistoryUi does the reverse. It runs when the tabs drawer closes, when the history
	 * back button is tapped, and after a history entry is chosen.
	 */
	private void showTabListUi() {

		final View tabsList = findViewById(R.id.tabslist);
		final View tabsListNewTabButton = findViewById(R.id.newtab);
		final View tabsListReloadButton = findViewById(R.id.reloadbutton);
		final View tabsListBackButton = findViewById(R.id.backbutton);
		final View tabsListForwardButton = findViewById(R.id.forwardbutton);

		tabsList.setVisibility(View.VISIBLE);
		tabsListNewTabButton.setVisibility(View.VISIBLE);
		tabsListReloadButton.setVisibility(View.VISIBLE);
		tabsListBackButton.setVisibility(View.VISIBLE);
		tabsListForwardButton.setVisibility(View.VISIBLE);

		final View tabsHistoryList = findViewById(R.id.tabsHistoryList);
		final View tabHistoryBackButton = findViewById(R.id.tabHistoryBackButton);
		final LinearLayout tabHistoryHeader = (LinearLayout) findViewById(R.id.tabsHistoryListHeader);

		tabsHistoryList.setVisibility(View.GONE);
		tabHistoryBackButton.setVisibility(View.GONE);
		tabHistoryHeader.setVisibility(View.GONE);
	}

	private void showTabListHistoryUi() {

		final View tabsList = findViewById(R.id.tabslist);
		final View tabsListNewTabButton = findViewById(R.id.newtab);
		final View tabsListReloadButton = findViewById(R.id.reloadbutton);
		final View tabsListBackButton = findViewById(R.id.backbutton);
		final View tabsListForwardButton = findViewById(R.id.forwardbutton);


		tabsList.setVisibility(View.GONE);
		tabsListNewTabButton.setVisibility(View.GONE);
		tabsListReloadButton.setVisibility(View.GONE);
		tabsListBackButton.setVisibility(View.GONE);
		tabsListForwardButton.setVisibility(View.GONE);

		final View tabsHistoryList = findViewById(R.id.tabsHistoryList);
		final View tabHistoryBackButton = findViewById(R.id.tabHistoryBackButton);
		final LinearLayout tabHistoryHeader = (LinearLayout) findViewById(R.id.tabsHistoryListHeader);


		// The header title is set to the incognito text unless background mode is on with a delay
		// of exactly 0.
		if (PreferencesHandler.getInstance().getprefBackground() && PreferencesHandler.getInstance().getRibDelay() == 0) {
			//We are just showing tab history here, no need to change the text
		} else {
			// Incognito mode: show the incognito history title
			TextView tabHistoryHeaderTitle = (TextView) findViewById(R.id.tabsHistoryListHeaderTitle);
			tabHistoryHeaderTitle.setText(getResources().getString(R.string.tab_history_incognito));
		}


		tabsHistoryList.setVisibility(View.VISIBLE);
		tabHistoryBackButton.setVisibility(View.VISIBLE);
		tabHistoryHeader.setVisibility(View.VISIBLE);
	}


	/**
	 * The single View parameter matches the signature Android needs for handlers named in a
	 * layout's onClick attribute.
	 */
	public void tabHistoryBackButtonClick(View view) {
		showTabListUi();
	}

	/**
	 * Finds the row's list position by walking up the views: the button's parent is the row, and
	 * the ListView is two levels above the row. A different row layout breaks these casts, which
	 * are caught and printed, so the menu simply does not open.
	 */
	public void tabsOverflowButton(View view) {
		try {
			// get the parent view
			View parentRow = (View) view.getParent();
			// get the list view
			ListView listView = (ListView) parentRow.getParent()
					.getParent();
			// get the position of the button button
			int position = listView.getPositionForView(parentRow);

			showTabPopupMenu(view, R.menu.tab_overflow_menu, position);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showTabPopupMenu(final View view, int menu, final int position) {
		PopupMenu popupMenu = new PopupMenu(this, view);
		// Inflate the menu from xml
		popupMenu.getMenuInflater().inflate(menu, popupMenu.getMenu());
		popupMenu.setOnMenuItemClickListener(new OnMenuItemClickListener() {

			public boolean onMenuItemClick(MenuItem item) {

				// Rows without a tab id get no action.
				if (tabListAdapter.getItem(position).getTabId() == null) {
					return false;
				}

				if (item.getItemId() == R.id.tabCloseMenu) {

					tabController.closeTab(tabListAdapter.getItem(position).getTabId(), false);
				} else if (item.getItemId() == R.id.tabCloseOthersMenu) {

					// Closing others is refused when only one tab exists. Otherwise a dialog asks
					// first, and non-pocket builds add a notice to it. On yes, the chosen tab's id
					// is passed as a single-entry list.
					if (tabListAdapter.getCount() == 1) {
						return false;
					}

					String incognitoNotice = "";
					if (browserVersion != Version.POCKETBROWSER) {
						incognitoNotice = view.getContext().getResources().getString(R.string.close_tab_incognito_notice, view.getContext().getResources().getString(R.string.app_name));
					}
					new MaterialDialog.Builder(view.getContext()).title(tabListAdapter.getItem(position).getTitle()).content(view.getContext().getResources().getString(R.string.close_other_tabs) + incognitoNotice).positiveText(R.string.yes).negativeText(R.string.no).callback(new ButtonCallback() {

						@Override
						public void onPositive(MaterialDialog dialog) {

							tabController.closeAllTabs(Arrays.asList(tabListAdapter.getItem(position).getTabId()));
						}

						@Override
						public void onNegative(MaterialDialog dialog) {
							// do nothing
						}
					}).show();
				} else if (item.getItemId() == R.id.tabCopyPageUrl) {
					Map logParams = new HashMap() {
						{
							put("Option", "Copy Page Url");
						}
					};
					Utils.setCustomLogEvent("TabMenu", logParams);
					menuCopyUrl(tabListAdapter.getItem(position).getUrl());

				} else if (item.getItemId() == R.id.tabShareUrl) {
					Map logParams = new HashMap() {
						{
							put("Option", "Share Page Url");
						}
					};
					Utils.setCustomLogEvent("TabMenu", logParams);
					menuShareUrl(tabListAdapter.getItem(position).getUrl());

				} else if (item.getItemId() == R.id.tabHistory) {
					Map logParams = new HashMap() {
						{
							put("Option", "Tab History");
						}
					};
					Utils.setCustomLogEvent("TabMenu", logParams);

					final WebBackForwardList wbfList = tabListAdapter.getItem(position).getWebView().copyBackForwardList();
					// A size of 1 means the list holds only the current page, so there is nothing
					// to show.
					if (wbfList.getSize() == 1) {
						Utils.showSnackBar(getString(R.string.no_history_available_for_tab), Snackbar.LENGTH_SHORT, null);
					} else {
						ArrayList<TabsHistoryItem> arrayTabHistory = new ArrayList<>();
						final TabHistoryAdapter adapter = new TabHistoryAdapter(view.getContext(), arrayTabHistory);

						// Walk the history from newest to oldest
						List<String> domainsToIgnore = Arrays.asList("r.search.yahoo.com");
						// Walks from the newest entry to the oldest, dropping entries whose URL
						// contains an ignored host. The list therefore reads newest first: entries
						// A, B, C are shown as C, B, A.
						for (int i = wbfList.getSize() - 1; i >= 0; i--) {
							boolean skipped = false;

							WebHistoryItem current = wbfList.getItemAtIndex(i);

							// Scan trough the list to see if we are ignoring
							// this URL
							for (final String domain : domainsToIgnore) {
								if (current.getUrl().contains(domain)) {
									skipped = true;
								}
							}

							// We now know that this URL domain is ok and will
							// use it
							if (skipped == false) {
								final TabsHistoryItem newTabItem = new TabsHistoryItem(current.getTitle(), current.getUrl(), current.getFavicon());
								adapter.add(newTabItem);
							}
						}

						showTabListHistoryUi();

						final ListView tabsHistoryList = (ListView) findViewById(R.id.tabsHistoryList);
						tabsHistoryList.setAdapter(adapter);

						tabsHistoryList.setOnItemClickListener(new OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> arg0, View arg1, int itemPosition, long arg3) {

								// Tapping an entry loads its URL in the tab the menu was opened
								// for, which may not be the focused tab, then switches the drawer
								// back to the tab list.
								tabListAdapter.getItem(position).getWebView().loadUrl(adapter.getUrl(itemPosition));
								showTabListUi();
							}

						});

					}
				}

				return true;
			}

		});

		popupMenu.show();
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wrapping the base context lets Calligraphy apply the configured default font to views
		// inflated by this activity.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

}
