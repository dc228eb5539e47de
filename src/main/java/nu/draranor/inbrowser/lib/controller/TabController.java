package nu.draranor.inbrowser.lib.controller;

import android.support.v7.app.ActionBar;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.R;
import nu.draranor.inbrowser.lib.handler.EventHandler;
import nu.draranor.inbrowser.lib.handler.PreferencesHandler;
import nu.draranor.inbrowser.lib.handler.TabHistoryHandler;
import nu.draranor.inbrowser.lib.model.Tab;
import nu.draranor.inbrowser.lib.widget.InbrowserWebview;
import nu.draranor.inbrowser.util.BrowserVersion;
import nu.draranor.inbrowser.util.Strings;

/**
 * Class for managing the tabs. Saves displayed Webview holder and list of current used tabs.
 */
public class TabController {

    /**
     * Map of UUID to Tabs.
     */
    private final Map<UUID, Tab> tabs = new HashMap<>();

    /**
     * Instance of the main-activity.
     */
    private Inbrowser inbrowser;

    /**
     * Reference to Tab-History handler.
     */
    private TabHistoryHandler historyHandler;

    /**
     * Reference to topbar controller.
     */
    private TopbarController topbarController;

    /**
     * Reference to current displayed webview holder.
     */
    private RelativeLayout webViewHolder;

    /**
     * Reference to top toolbar.
     */
    private ActionBar toolbar;

    private Tab focusedTab;

    public TabController(Inbrowser inbrowser, TabHistoryHandler historyHandler, TopbarController topbarController, RelativeLayout webViewHolder, ActionBar toolbar) {
        this.inbrowser = inbrowser;
        this.historyHandler = historyHandler;
        this.topbarController = topbarController;
        this.webViewHolder = webViewHolder;
        this.toolbar = toolbar;
        // Tabs opened through events are always created in the foreground and not idle.
        EventHandler.getInstance().registerListener(EventHandler.NewTabEvent.class, new EventHandler.EventListener<EventHandler.NewTabEvent>() {
            @Override
            public void onEvent(EventHandler.NewTabEvent event) {
                addTab(event.getUrl(), false, false);
            }
        });
    }


    public Tab addHistoryTab(String url, boolean inBackground, boolean idle, UUID tabid, String title, long created) {
        return addTab(url, inBackground, idle, tabid, title, created);
    }

    /**
     * Add a new tab.
     *
     * @param url          The url of the tab.
     * @param inBackground openTab in background
     * @return The tab.
     */
    public Tab addTab(String url, boolean inBackground, boolean idle) {
        // Creation time is stored in whole seconds since the epoch.
        return addTab(url, inBackground, idle, null, "", System.currentTimeMillis() / 1000);
    }

    /**
     * Add tab with UUID and add to tab map if set.
     *
     * @param url          The url of the tab.
     * @param inBackground If tab should not be focused on creating.
     * @param tabid        If url should get an special UUID.
     * @return The found or generated tab.
     */
    public Tab addTab(String url, boolean inBackground, boolean idle, UUID tabid, String title, long created) {
        Tab retTab = null;
        // Background tabs, empty URLs and home URLs always get a new tab; a foreground page URL
        // first tries to reuse an open tab with the same URL.
        if (!Strings.isNullOrEmpty(url)) {
            if (!inBackground && !url.contains(Inbrowser.HOME_URL_BASE)) {
                retTab = tryFocusExistingTab(url);
            }
        }

        if (retTab == null) {
            // An id already present in the map has its entry replaced by the new tab.
            if (tabid == null) {
                tabid = UUID.randomUUID();
            }

            retTab = new Tab(inbrowser, historyHandler, topbarController, this, url, tabid, idle, title, created, toolbar);
            tabs.put(tabid, retTab);
            if (!inBackground) {
                focusTab(retTab);
            }
        }

        return retTab;
    }

    /**
     * Search tabs to find a tab with the url.
     * If found: Focus on tab.
     *
     * @param url The url which should tab has.
     * @return The found tab or null.
     */
    public Tab tryFocusExistingTab(String url) {
        Tab retTab = null;
        for (Tab tab : tabs.values()) {
            // Only tabs with a webview and a URL match; URLs are compared trimmed and
            // case-insensitively, and with duplicates the first in HashMap order wins.
            if (tab.getWebView() != null && tab.getUrl() != null) {
                if (tab.getUrl().trim().toLowerCase().equals(url.trim().toLowerCase())) {
                    focusTab(tab);
                    retTab = tab;
                    break;
                }
            }
        }

        return retTab;
    }

    /**
     * Search for tabs with same UUID and focus them.
     *
     * @param activeTab Uuid of the tab.
     */
    public void tryFocusExistingTab(UUID activeTab) {
        // Unknown ids are ignored.
        if (tabs.containsKey(activeTab)) {
            focusTab(tabs.get(activeTab));
        }
    }

    /**
     * Same as tryFocusExistingTab(String url), but check just for exsisting tab with same url
     *
     * @param url The url which should tab has.
     * @return Boolean if a tab with the given url exsists.
     */
    public boolean tabExistsForUrl(String url) {
        boolean exists = false;
        if (!Strings.isNullOrEmpty(url)) {
            for (Tab tab : tabs.values()) {
                // Unlike tryFocusExistingTab, a tab needs no webview to count, and nothing is
                // focused.
                if (!Strings.isNullOrEmpty(tab.getUrl())) {
                    if (tab.getUrl().trim().toLowerCase().equals(url.trim().toLowerCase())) {
                        exists = true;
                        break;
                    }
                }
            }
        }
        return exists;
    }

    /**
     * Call Close tab for given tab.
     *
     * @param tabId      Tabid to close.
     * @param forceClose If closing shoult not be shown.
     */
    public void closeTab(UUID tabId, boolean forceClose) {
        Tab tab = tabs.get(tabId);
        // Without forceClose, closing waits until the user confirms in the dialog.
        if (!forceClose) {
            showCloseConfirmation(tab);
        } else {
            doClose(tab);
        }
    }

    /*
    * Close a tab without showing Confirmation window.
    *
    * @param tab The tab to close.
    * */
    private void doClose(Tab tab) {
        // The holder is emptied first; the focus or new tab below refills it.
        webViewHolder.removeAllViews();
        if (tab != null) {
            tab.dispose();
            tabs.remove(tab.getTabId());
        }
        boolean tabExists = tabExistsForUrl(Inbrowser.HOME_URL);
        // With no home tab and others left, an arbitrary remaining tab (HashMap order) is focused;
        // otherwise the home tab is focused, or a new one is created when no tabs remain, so at
        // least one tab is always open after a close.
        if (!tabExists && !tabs.values().isEmpty()) {
            Tab tryFocusTab = tabs.values().iterator().next();
            if (tryFocusTab == null) {
                addTab(Inbrowser.HOME_URL, false, false, null, "", System.currentTimeMillis() / 1000);
            } else {
                focusTab(tryFocusTab);
            }
        } else {
            Tab homeTab = tryFocusExistingTab(Inbrowser.HOME_URL);
            if (homeTab == null) {
                // Just to be extra safe, create a new tab if all tabs are closed.
                addTab(Inbrowser.HOME_URL, false, false, null, "", System.currentTimeMillis() / 1000);
            }
        }

        // The tab list is refreshed after every close, forced or confirmed.
        inbrowser.updateTablist();
    }

    /**
     * Shows Confirmation after button selection.
     *
     * @param tab The tab to close.
     */
    private void showCloseConfirmation(final Tab tab) {
        String addIncognito = "";
        // The incognito notice is appended in every version except this one.
        if (inbrowser.browserVersion != BrowserVersion.Version.POCKETBROWSER) {
            addIncognito = inbrowser.getApplicationContext().getResources().getString(R.string.close_tab_incognito_notice, inbrowser.getApplicationContext().getResources().getString(R.string.app_name));
        }


        new MaterialDialog.Builder(inbrowser)
                .title(tab.getTitle())
                .content(inbrowser.getApplicationContext().getResources().getString(R.string.close_tab) + addIncognito)
                .positiveText(R.string.yes)
                .negativeText(R.string.no)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        doClose(tab);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Do nothing
                    }
                })
                .show();
    }

    public void focusTab(Tab focusTab) {
        // The holder keeps exactly one child, the focused webview; the getCurrentFocused* getters
        // rely on this by reading child 0.
        webViewHolder.removeAllViews();
        webViewHolder.addView(focusTab.getWebView());
        focusedTab = focusTab;
        focusTab.onFocus();
    }


    /**
     * focusedTab is null until the first tab is focused, so this throws before then.
     */
    public UUID getFocusedTabId() {
        return focusedTab.getTabId();
    }

    public WebView getCurrentFocusedTabWebview() {
        // Returns null while the holder is empty.
        return (WebView) webViewHolder.getChildAt(0);
    }

    public InbrowserWebview getCurrentFocusedTabInbrowserWebview() {
        return (InbrowserWebview) webViewHolder.getChildAt(0);
    }

    public void onPause() {
        for (Tab tab : tabs.values()) {
            tab.onPause();
        }
    }

    /**
     * Get list of tabs.
     *
     * @return List of tabs.
     */
    public List<Tab> getTabs() {
        // An empty map yields an empty unmodifiable list.
        if (tabs.values() == null || tabs.values().size() == 0) {
            return Collections.unmodifiableList(new ArrayList<Tab>());
        } else {
            ArrayList<Tab> sortedTabs = new ArrayList<>(tabs.values());
            // The order comes from Tab's own comparison.
            Collections.sort(sortedTabs);
            return Collections.unmodifiableList(sortedTabs);
        }
    }

    /**
     * OpenUrl in current focused tab
     *
     * @param url Url to open in current focused webview
     */

    public void openUrlInCurrentTab(String url) {
        getCurrentFocusedTabWebview().loadUrl(url);
    }

    public void closeAllTabs(Collection<UUID> exceptions) {
        // Keys are copied because closeTab removes entries from the map, which would break
        // iterating over keySet directly.
        Set<UUID> tabsToClose = new HashSet<>();
        tabsToClose.addAll(tabs.keySet());
        tabsToClose.removeAll(exceptions);

        for (UUID tabId : tabsToClose) {
            // Closed without dialogs; closing every tab still leaves a fresh home tab, and
            // exception ids not in the map have no effect.
            closeTab(tabId, true);
        }
    }
    public String getCurrentURL() {
        return focusedTab.getUrl();
    }

    /**
     * Refresh all settings for all tabs. Call only if you want to refresh all settings for all tabs
     * at once.
     */
    public void reloadAllTabSettings() {
        for (Tab tab : tabs.values()) {
            tab.reloadSettings();
        }
    }

    /**
     * Returns a String that can be appended to a User Agent String, based on user prefs
     **/
    public static String panopticlickProtection() {
        if (PreferencesHandler.getInstance().getPrefPanopticlick()) {
            Log.d("InBrowser", "Adding Panopticlick support");
            // The current millisecond count makes the user agent differ on every call, e.g.
            // "...Safari/537.36" + "1234567890123", with no separator.
            return String.valueOf(System.currentTimeMillis());
        } else {
            return "";
        }
    }

    /**
     * Get the current User Agent string
     */
    public String getUserAgentString(InbrowserWebview webview) {
        return webview.getSettings().getUserAgentString();
    }

    /**
     * Set a custom User Agent String (or pass null for a default UA)
     */
    public void setUserAgent(String userAgent, InbrowserWebview webview) {
        WebSettings webSettings = webview.getSettings();
        if (userAgent == null) {
            // Reset to build-in string
            userAgent = Inbrowser.systemWebviewDefaultAgent;
        }
        // append timestamp if enabled
        userAgent = userAgent + panopticlickProtection();
        webSettings.setUserAgentString(userAgent);
    }
}
