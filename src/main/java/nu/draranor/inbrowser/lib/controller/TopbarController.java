/*
 * Drives the browser's top bar (URL input field, progress bar, tabs button and action bar) and
 * keeps it in step with whichever web view is current. The constructor subscribes to progress
 * events, but setRootView must run before any method that touches the views, because it stores
 * them and registers this object as the input's editor-action, reload/stop and focus listener.
 * onPageStarted and onPageFinished maintain the shared pageIsLoading flag, which gates toolbar
 * hiding, progress visibility in fullscreen and reloading. Submitted text goes through
 * onEditorAction, which either builds a search URL with buildHomeUrl or treats the text as an
 * address, and loads the result in the current web view.
 */
package nu.draranor.inbrowser.lib.controller;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.MalformedURLException;
import java.net.URL;

import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.R;
import nu.draranor.inbrowser.lib.handler.EventHandler;
import nu.draranor.inbrowser.lib.handler.PreferencesHandler;
import nu.draranor.inbrowser.lib.handler.PropertiesHandler;
import nu.draranor.inbrowser.lib.widget.InbrowserWebview;
import nu.draranor.inbrowser.lib.widget.UrlInputField;
import nu.draranor.inbrowser.util.DimOverlay;
import nu.draranor.inbrowser.util.DomainUtils;
import nu.draranor.inbrowser.util.SearchKeywordsExtractor;
import nu.draranor.inbrowser.util.Strings;
import nu.draranor.inbrowser.util.UrlUtils;
import nu.draranor.inbrowser.util.Utils;

public class TopbarController implements TextView.OnEditorActionListener, UrlInputField.OnReloadStopIconPressedListener, UrlInputField.TextfieldOnFocusListener
{
    private String TAG = "TopbarCtrl";

    private AppCompatActivity mainActivity;
    private ProgressBar progressBar;
    private RelativeLayout webviewHolder;

    private InbrowserWebview currentWebview;
    private UrlInputField input;
    private ImageButton tabsButton;
    private View root;
    private InputMethodManager inputManager;
    private ActionBar toolbar;
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Set to true on entering immersive mode and to false on leaving it in setToolbarImmersive.
     */
    private boolean isUrlbarInFocus = false;
    private boolean isSuggestionsShowing = false;
    /**
     * Set by setHttpsError and read only when displayUrlOrSearch renders an https URL, where it
     * picks the error color over the https color for the scheme.
     */
    private boolean isHttpsError;
    /**
     * True from onPageStarted until onPageFinished; while true, toolbarVisible does nothing, the
     * reload icon is ignored and fullscreen keeps the progress bar as it is.
     */
    private boolean pageIsLoading;

    public TopbarController(AppCompatActivity mainActivity)
    {
        this.mainActivity = mainActivity;
        // Progress events from every tab arrive here; only those whose id matches the current web
        // view's tab id move the progress bar, so background tabs never disturb it.
        EventHandler.getInstance().registerListener(EventHandler.ProgressUpdateEvent.class,
            new EventHandler.EventListener<EventHandler.ProgressUpdateEvent>()
            {
                @Override
                public void onEvent(EventHandler.ProgressUpdateEvent event)
                {
                    // currentWebview stays null until setCurrentWebview runs, so events before
                    // that are dropped; the tab id is also checked for null before the comparison.
                    if (getCurrentWebview() != null && getCurrentWebview().getTabId() != null &&
                            event.getId().equals(getCurrentWebview().getTabId()))
                    {
                        setProgress(event.getProgress());
                    }
                }
            });
    }

    public void setRootView(View root, RelativeLayout webviewHolder, UrlInputField input, ImageButton tabsButton,
                            ProgressBar progressBar, ActionBar toolbar, ActionBarDrawerToggle mDrawerToggle)
    {
        this.root = root;
        this.webviewHolder = webviewHolder;
        this.input = input;
        this.tabsButton = tabsButton;
        this.progressBar = progressBar;
        this.toolbar = toolbar;
        this.mDrawerToggle = mDrawerToggle;

        input.setOnEditorActionListener(this);
        input.setOnReloadStopIconPressedListener(this);
        input.setTextfieldOnFocusListener(this);
        // Cached so onEditorAction and setToolbarImmersive can hide the soft keyboard using the
        // input's window token.
        inputManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Hides the toolbar when the page goes fullscreen and auto-hide of the address bar is enabled,
     * otherwise places the web view below the toolbar and shows the toolbar.
     *
     * @param fullscreen Whether the page is fullscreen.
     *
     * @param webView The webView whose layout is adjusted.
     */
    public void pageFullscreen(boolean fullscreen, InbrowserWebview webView)
    {
        if (fullscreen && PreferencesHandler.getInstance().getPrefAutohideAddressbar())
        {
            // Webview is fullscreen, hide the toolbar.
            RelativeLayout.LayoutParams wvLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // With zero margins the web view fills the whole holder, including the area the
            // toolbar occupied.
            wvLayoutParams.alignWithParent = true;
            wvLayoutParams.setMargins(0, 0, 0, 0);
            webView.setLayoutParams(wvLayoutParams);

            toolbarVisible(false);

            // When no page is loading the progress bar is made INVISIBLE, which keeps its layout
            // space; during a load it is left as it is.
            if (!pageIsLoading)
            {
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
        else
        {
            // Not fullscreen, or fullscreen and the toolbar should be visible.
            int toolbarHeight = Inbrowser.getToolbarHeight();
            RelativeLayout.LayoutParams wvLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // The top margin equals the toolbar height, so the web view starts below the toolbar
            // instead of being covered by it.
            wvLayoutParams.setMargins(0, toolbarHeight, 0, 0);
            webView.setLayoutParams(wvLayoutParams);

            toolbarVisible(true);
        }
    }

    /**
     * Shows or hides the toolbar, unless a fragment is on the back stack or a page is loading.
     *
     * @param isVisible If true, the toolbar/urlbar will be visible.
     */
    public void toolbarVisible(boolean isVisible)
    {
        // Both conditions must hold: no fragment on the back stack and no page loading; otherwise
        // the call is ignored, so the toolbar cannot be hidden or shown mid-load.
        if (mainActivity.getSupportFragmentManager().getBackStackEntryCount() == 0 && !pageIsLoading)
        {
            if (isVisible)
            {
                toolbar.show();
                // The bar reappears only for partial progress: 40 shows it, while 0 or 100 leave
                // it hidden.
                if (progressBar.getProgress() > 0 && progressBar.getProgress() < 100)
                {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                toolbar.hide();
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    // --------------------------------------------
    // WebView interaction methods.
    // --------------------------------------------
    public void setCurrentWebview(InbrowserWebview currentWebview)
    {
        // Switching tabs refreshes the progress bar, the URL text and the https icon from the
        // newly current web view; the argument must not be null, because its getProgress is called
        // next.
        this.currentWebview = currentWebview;
        setProgress(currentWebview.getProgress());
        displayUrlOrSearch(currentWebview.getUrl());
        setHttpsIcon(currentWebview);
    }

    public void setHttpsIcon(InbrowserWebview currentWebview)
    {
        if (pageIsLoading)
        {
        }
    }

    public InbrowserWebview getCurrentWebview()
    {
        return currentWebview;
    }

    public void onPageStarted(String url)
    {
        // Starting at 5 makes the bar visible at once, since setProgress shows it only for values
        // from 1 to 99.
        setProgress(5);
        displayUrlOrSearch(url);
        pageIsLoading = true;
    }

    public void onPageFinished()
    {
        // 100 falls outside the 1–99 visible range, so the bar is hidden when the page finishes.
        setProgress(100);
        pageIsLoading = false;
    }

    // Set the urlbar with the url or search keywords.
    private void displayUrlOrSearch(String url)
    {
        // The guard checks the current web view's own URL, not the argument; if either the web
        // view or its URL is null, the field is cleared below.
        if (currentWebview != null && currentWebview.getUrl() != null)
        {
            // On a known search domain the field shows the extracted keywords instead of the URL,
            // together with the search icon.
            if (UrlUtils.findDomainInList(url, Inbrowser.SEARCH_DOMAINS))
            {
                String searchText = SearchKeywordsExtractor.extractSearchKeywords(url);
                input.setTextWithoutTriggerSuggestions(searchText);
                input.showSearch();
            }
            else if (URLUtil.isValidUrl(url) && url.length() < 1000)
            {
                // URLs of 1000 characters or more are not rendered at all, and the field keeps its
                // previous text.
                try
                {
                    URL uri = new URL(url);
                    // The ARGB color is printed as hex and its first two characters (alpha) are
                    // dropped to get RRGGBB for the font tag; e.g. 0xFF1E88E5 gives "FF1E88E5" and
                    // then "1E88E5".
                    String httpsColor = String.format("%X", ContextCompat.getColor(root.getContext(), R.color.urltext_https)).substring(2);
                    String domainColor = String.format("%X", ContextCompat.getColor(root.getContext(), R.color.urltext_domain)).substring(2);
                    String pathColor = String.format("%X", ContextCompat.getColor(root.getContext(), R.color.urltext_path)).substring(2);
                    String errorColor = String.format("%X", ContextCompat.getColor(root.getContext(), R.color.red_error)).substring(2);

                    String domain = "";

                    if (uri != null && !Strings.isNullOrEmpty(uri.getHost()))
                    {
                        domain = DomainUtils.punycodeAndIdnConverter(uri.getHost());
                    }

                    String scheme = "";

                    // Only https gets a visible scheme, colored red on an HTTPS error and in the
                    // https color otherwise, with "://" in the path color; any other protocol
                    // leaves the scheme empty.
                    if (uri.getProtocol().equals("https"))
                    {
                        if (isHttpsError)
                        {
                            scheme = String.format("<font color=\"#%s\">https</font>" +
                                    "<font color=\"#%s\">://</font>", errorColor, pathColor);
                        }
                        else
                        {
                            scheme = String.format("<font color=\"#%s\">https</font>" +
                                    "<font color=\"#%s\">://</font>", httpsColor, pathColor);
                        }
                    }
                    else if (uri.getProtocol().equals("http"))
                    {
                        scheme = ""; // The http scheme is not shown.
                    }

                    try
                    {
                        if (!Strings.isNullOrEmpty(domain)) domain = String.format("<font color=\"#%s\">" +
                                domain + "</font>", domainColor);
                    }
                    catch(Exception e) {}

                    String path = url.replace(uri.getProtocol() + "://" + uri.getHost(), "");

                    if (path.length() <= 1000)
                    {
                        try
                        {
                            // The path is HTML-escaped, so characters such as < and & display
                            // literally inside the font markup.
                            path = String.format("<font color=\"#%s\">%s</font>", pathColor,
                                    TextUtils.htmlEncode(path));
                        }
                        catch(Exception e) {}

                        // The scheme, domain and path fragments are joined into one colored string
                        // and set without opening the suggestions list.
                        input.setTextWithoutTriggerSuggestions(scheme + domain + path);
                    }
                }
                catch (MalformedURLException e)
                {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            input.setTextWithoutTriggerSuggestions("");
        }
    }

    /**
     * Handles a click on the action-button on the virtual keyboard.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // Returns true only when non-empty input started a page load; false leaves the action to
        // the framework's default handling.
        boolean isActionBeingHandled = false;

        if (!Strings.isNullOrEmpty(v.getText()))
        {
            CharSequence userInput = v.getText();

            if (Strings.isNullOrEmpty(userInput))
            {
                input.setTextWithoutTriggerSuggestions("");
            }
            else
            {
                setToolbarImmersive(false);
                input.hideSuggestions();

                final String urlToLoad;

                // Whitespace, or the absence of a dot, turns the input into a search on the home
                // URL; anything else is loaded as an address.
                if (isSearch(userInput))
                {
                    urlToLoad = buildHomeUrl(userInput.toString());
                    input.showSearch();
                }
                else
                {
                    if (!URLUtil.isNetworkUrl(userInput.toString()))
                    {
                        urlToLoad = "http://" + userInput.toString();
                    }
                    else
                    {
                        urlToLoad = userInput.toString();
                    }
                }

                // Focus moves from the field to the web view and the keyboard is hidden after the
                // load starts.
                v.clearFocus();

                // The old page is cleared and the browser is scaled for the target URL before the
                // load begins.
                currentWebview.clearView();
                currentWebview.scaleBrowser(urlToLoad);
                currentWebview.loadUrl(urlToLoad);
                currentWebview.requestFocus();
                inputManager.hideSoftInputFromWindow(input.getWindowToken(), 0);

                isActionBeingHandled = true;
            }
        }

        return isActionBeingHandled;
    }

    private boolean isSearch(CharSequence s)
    {
        // Trimming first means leading or trailing spaces don't count: "cats dogs" and "localhost"
        // are searches, while " example.com " is an address.
        String trimmedInput = s.toString().trim();

        /**
         * If the url contains a space or if it does not contain a "." then
         * it should be used as a search term. Otherwise it's an URL.
         */
        return trimmedInput.matches(".*\\s+.*") || !trimmedInput.contains(".");
    }

    // --------------------------------------------
    // Set properties. Display the results on the UI.
    // --------------------------------------------
    public void setProgress(int newProgress)
    {
        progressBar.setProgress(newProgress);

        // The bar is visible only for progress strictly between 0 and 100.
        if (newProgress > 0 && newProgress < 100)
        {
            progressBar.setVisibility(View.VISIBLE);
        }
        else
        {
            progressBar.setVisibility(View.GONE);
        }
    }

    public void setText(String text)
    {
        input.setText(text);
    }

    // --------------------------------------------
    // Attach listeners to UI components.
    // --------------------------------------------

    // Reload/stop icon pressed: reloads the page when it is not loading.
    @Override
    public void onClick()
    {
        // Pressing the icon during a load does nothing; otherwise the current web view is
        // reloaded, so one must have been set.
        if (!pageIsLoading)
        {
            currentWebview.reload();
        }
    }

    @Override
    public void onTextFieldFocus(boolean hasFocus)
    {
        // Until a current web view exists, focus changes are ignored; afterwards the web view area
        // is dimmed and immersive mode follows the field's focus.
        if (currentWebview != null)
        {
            DimOverlay.getInstance().dim(webviewHolder, hasFocus);
            setToolbarImmersive(hasFocus);

            if (hasFocus)
            {
                // Focus goes to exactly one side: the field while editing, with a clear icon
                // shown, and the web view after editing ends.
                currentWebview.clearFocus();
                input.showClear();
            }

            if (!hasFocus)
            {
                currentWebview.requestFocus();
                input.hideRightDrawable();
            }
        }
    }

    /**
     * Switches the urlbar in or out of immersive mode. In immersive mode the tabs button
     * and the home-as-up button are hidden and the urlbar text gets insets.
     *
     * @param immersive If true, immersive mode is entered, otherwise it is left.
     */
    public void setToolbarImmersive(Boolean immersive)
    {
        if (immersive) // Show immersive.
        {
            isUrlbarInFocus = true;
            Inbrowser.closeMenus();

            // The icon is picked from the text already in the field, using the same search test as
            // for submitted input.
            if (isSearch(input.getText()))
            {
                input.showSearch();
            }
            else
            {
                input.showBrowse();
            }

            // The padding and button changes are posted to a Handler on the calling thread, so
            // they run in a later message and not during the current focus callback.
            new Handler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Inset the urlbar text.
                    mainActivity.findViewById(R.id.urltext).setPadding(
                        mainActivity.getResources().getDimensionPixelSize(R.dimen.urlbar_immersive_inset_left), 0,
                        mainActivity.getResources().getDimensionPixelSize(R.dimen.urlbar_immersive_inset_right), 0);

                    tabsButton.setVisibility(View.GONE);
                    toolbar.setDisplayHomeAsUpEnabled(false);
                }
            });
        }
        else // Leave immersive.
        {
            isUrlbarInFocus = false;
            tabsButton.setVisibility(View.VISIBLE);
            toolbar.setDisplayHomeAsUpEnabled(true);
            // syncState redraws the drawer toggle indicator after home-as-up is enabled again.
            mDrawerToggle.syncState();
            input.setPadding(0,0,0,0);
            inputManager.hideSoftInputFromWindow(input.getWindowToken(), 0);

            // Restore the url when the urlbar was left empty.
            if (input.getText() != null && input.getText().toString().equals("") && currentWebview != null)
            {
                displayUrlOrSearch(currentWebview.getUrl());
            }
        }
    }

    public void focusInput()
    {
        input.requestFocus();
    }

    public void onPause()
    {
        // If the background preference is off, the URL text is cleared whenever the activity
        // pauses.
        if (!PreferencesHandler.getInstance().getprefBackground())
        {
            input.setTextWithoutTriggerSuggestions("");
        }
    }

    /**
     * Builds the home url.
     *
     * @param  searchparameter The string to search for.
     * @return The home url (string).
     */
    public String buildHomeUrl(String searchparameter)
    {
        Uri.Builder uri = Uri.parse("").buildUpon();

        // Google and any unrecognized engine use HOME_URL_BASE (Google also adds engine=google);
        // Yahoo uses the base from the "ib.search.yahoo" property.
        if (PreferencesHandler.getInstance().getPrefSearchEngine().equals("google"))
        {
            uri = Uri.parse(Inbrowser.HOME_URL_BASE).buildUpon();
            uri.appendQueryParameter("engine", "google");
        }
        else if (PreferencesHandler.getInstance().getPrefSearchEngine().equals("yahoo"))
        {
            uri = Uri.parse(PropertiesHandler.getProperty("ib.search.yahoo")).buildUpon();
        }
        else // Any other engine uses the home url without an engine parameter.
        {
            uri.appendQueryParameter("engine", "");
            uri = Uri.parse(Inbrowser.HOME_URL_BASE).buildUpon();
        }

        // Parameters appear in the order they are appended; e.g. Google with JS off, query "cats"
        // and safesearch on gives
        // HOME_URL_BASE?engine=google&js=0&q=cats&gl=<country>&safesearch=1.
        if (!PreferencesHandler.getInstance().getprefJS()) // Only add a js parameter if js is disabled.
            uri.appendQueryParameter("js", "0");

        // An empty search string adds no q parameter, which yields the plain home page.
        if (!"".equals(searchparameter))
            uri.appendQueryParameter("q", searchparameter);

        // gl always carries the country taken from the user's custom locale preference.
        uri.appendQueryParameter("gl", Utils.getCountryFromCustomLocale(
                PreferencesHandler.getInstance().getCustomUserLocale()));

        if (PreferencesHandler.getInstance().getprefSafesearch())
            uri.appendQueryParameter("safesearch", "1");

        return uri.build().toString();
    }

    public boolean isCurrentWebview(WebView view)
    {
        // A null view is never current; otherwise the view is compared with the stored web view
        // using equals.
        return view != null && view.equals(currentWebview);
    }

    public void allowUrlInputSuggestions()
    {
        // Marks the field as URI text with auto-complete, which lets the keyboard offer
        // suggestions.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI
                | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
    }

    public void setTextWithoutTriggerSuggestions(String text)
    {
        input.setTextWithoutTriggerSuggestions(text);
    }

    public void cancelInput()
    {
        // Runs the blur handling directly, leaving immersive mode and refocusing the web view
        // without waiting for a real focus change.
        input.hideSuggestions();
        onTextFieldFocus(false);
    }

    public void search()
    {
        // Reuses the keyboard-action path with action id 0 and no key event, so it behaves like
        // pressing the keyboard's action button; its return value is discarded.
        onEditorAction(input, 0, null);
    }

    /**
     * The stored flag only changes how the next displayUrlOrSearch call colors an https scheme.
     */
    public boolean setHttpsError(boolean httpsError)
    {
        if (httpsError)
        {
            isHttpsError = true;
        }
        else
        {
            isHttpsError = false;
        }

        return false;
    }

    public boolean isSuggestionsShowing()
    {
        // Reports the input field's own suggestion state.
        return input.isSuggestionsShowing();
    }
}
