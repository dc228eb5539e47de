/*
 * Caches the app's default SharedPreferences in fields and hands them out through getters, with
 * one process-wide instance created by initalize and fetched by getInstance. The constructor
 * registers the object as a change listener and then calls reload, which reads each preference
 * with its default, logs the values, broadcasts a fullscreen event and switches Terminator on or
 * off. On every preference change the whole cache is re-read, and if a TabController has been set,
 * all tab settings are reapplied. mPrefs is static, so each new instance replaces the preferences
 * object the others read from.
 */
package nu.draranor.inbrowser.lib.handler;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.UUID;

import nu.draranor.inbrowser.lib.Terminator;
import nu.draranor.inbrowser.lib.controller.TabController;
import nu.draranor.inbrowser.util.BrowserVersion;
import nu.draranor.inbrowser.util.Strings;

public class PreferencesHandler implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Set only by initalize; getInstance returns null until that has run.
     */
    private static PreferencesHandler instance;

    private Context context;
    /**
     * Static and reassigned by every constructor, so reload on any instance reads whichever
     * preferences object was fetched last.
     */
    private static SharedPreferences mPrefs;

    private String prefLang;
    private boolean prefJS;
    private String prefTor;
    private String prefRibDelay;
    private boolean prefIncognito;
    /**
     * Copy of prefIncognito that reload writes only on POCKETBROWSER builds; on other builds it
     * keeps its field default of false.
     */
    private boolean pb_incognito;
    private boolean prefPlugins;
    private boolean prefBackground;
    private boolean prefFullscreen;
    private boolean prefZoomControl;
    private boolean prefSafesearch;
    private String prefAgent;
    private boolean prefLastpass;
    private boolean prefLoadImages;
    private boolean prefKeyboardSuggestions;
    private boolean prefGoogleAutocomplete;
    private boolean prefDisableDrawerSwipe;
    private boolean prefPanopticlick;
    private boolean prefHttpserrors;
    private boolean prefAutohideAddressbar;
    private boolean prefTextreflow;
    private boolean prefGeneraltrends;
    private boolean prefDNT;
    private String prefSearchengine;
    private String prefCustomLanguage;
    private BrowserVersion.Version browserVersion;
    private TabController tabController;

    /**
     * Read with getInt, default 100, so the stored value must be an int; the getter hands out the
     * boxed value.
     */
    private Integer prefTextZoom;

    /**
     * Re-reads every cached setting from mPrefs; called once from the constructor and again on
     * every change notification, so the getters reflect the stored values immediately after
     * either.
     */
    public void reload() {
        this.browserVersion = BrowserVersion.getVersion();
        // Cleared first so non-POCKETBROWSER builds always report incognito as off; only the
        // branch below reads the stored value.
        this.prefIncognito = false;
        this.prefPlugins = mPrefs.getBoolean("prefPlugins", true);
        this.prefJS = mPrefs.getBoolean("prefJS", true);

        if(this.browserVersion == BrowserVersion.Version.POCKETBROWSER) {
            // When the key has never been stored, POCKETBROWSER treats background as on (default
            // true); once stored, both branches simply return the stored value.
            if(!mPrefs.contains("prefBackground"))
                this.prefBackground = mPrefs.getBoolean("prefBackground", true);
            else
                this.prefBackground = mPrefs.getBoolean("prefBackground", false);
            this.prefIncognito = mPrefs.getBoolean("prefIncognito", false);
            this.pb_incognito = this.prefIncognito;
        }
        else
            this.prefBackground = mPrefs.getBoolean("prefBackground", false);

        // Kept as a string and parsed only in getRibDelay; the default "0" makes that return 0.
        this.prefRibDelay = mPrefs.getString("prefRibDelay","0");
        this.prefFullscreen = mPrefs.getBoolean("prefFullscreen", false);
        this.prefSafesearch = mPrefs.getBoolean("prefSafesearch", false);
        this.prefLang = mPrefs.getString("prefLang", "auto");
        this.prefTor = mPrefs.getString("prefTor", "disabled");
        this.prefAgent = mPrefs.getString("prefAgent", "default");
        this.prefZoomControl = mPrefs.getBoolean("prefZoomControl", false);
        this.prefLastpass = mPrefs.getBoolean("prefLastpass", false);
        this.prefLoadImages = mPrefs.getBoolean("prefLoadImages", true);
        this.prefKeyboardSuggestions = mPrefs.getBoolean("prefKeyboardSuggestions", false);
        this.prefGoogleAutocomplete = mPrefs.getBoolean("prefGoogleAutocomplete", false);
        this.prefDisableDrawerSwipe = mPrefs.getBoolean("prefDisableDrawerSwipe", false);
        this.prefPanopticlick = mPrefs.getBoolean("prefPanopticlick", false);
        this.prefHttpserrors = mPrefs.getBoolean("prefHttpserrors", true);
        this.prefAutohideAddressbar = mPrefs.getBoolean("prefAutohideAddressbar", false);
        this.prefTextreflow = mPrefs.getBoolean("prefTextreflow", false);
        this.prefDNT = mPrefs.getBoolean("prefDNT", false);
        this.prefSearchengine = mPrefs.getString("prefSearchengine", "default");
        this.prefCustomLanguage = mPrefs.getString("prefCustomLanguage", "auto");
        this.prefTextZoom = mPrefs.getInt("prefTextZoom", 100);
        this.prefGeneraltrends = mPrefs.getBoolean("prefGeneraltrends", true);

        Log.d("IBPreferences", "Zoom pref: " + this.prefZoomControl);
        Log.d("IBPreferences", "JS pref: " + this.prefJS);
        Log.d("IBPreferences", "Lang pref: " + this.prefLang);
        Log.d("IBPreferences", "Plugin pref: " + this.prefPlugins);
        Log.d("IBPreferences", "Lastpass pref: " + this.prefLastpass);
        Log.d("IBPreferences", "Load Images pref: " + this.prefLoadImages);
        Log.d("IBPreferences", "Google Autocomplete pref: " + this.prefGoogleAutocomplete);
        Log.d("IBPreferences", "Panopticlick pref: " + this.prefPanopticlick);
        Log.d("IBPreferences", "HTTPS errors pref: " + this.prefHttpserrors);
        Log.d("IBPreferences", "Autohide addressbar pref: " + this.prefAutohideAddressbar);
        Log.d("IBPreferences", "Tor support pref: " + this.prefTor);
        Log.d("IBPreferences", "Agent pref: " + this.prefAgent);
        Log.d("IBPreferences", "Textreflow pref: " + this.prefTextreflow);
        Log.d("IBPreferences", "Searchengine pref: " + this.prefSearchengine);
        Log.d("IBPreferences", "Ribdelay pref: " + this.prefRibDelay);
        Log.d("IBPreferences", "customLocale pref: " + this.prefCustomLanguage);
        Log.d("IBPreferences", "DNT pref: " + this.prefDNT);
        Log.d("IBPreferences", "GeneralTrends: " + this.prefGeneraltrends);
        Log.d("IBPreferences", "TextZoom: " + this.prefTextZoom);
        if(this.browserVersion == BrowserVersion.Version.POCKETBROWSER)
            Log.d("IBPreferences", "Incognito pref: " + this.prefIncognito);
        else
            Log.d("IBPreferences", "Background pref: " + this.prefBackground);
        Log.d("IBPreferences", "Fullscreen pref: " + this.prefFullscreen);
        Log.d("IBPreferences", "Safesearch pref: " + this.prefSafesearch);
        // Any exception from obtaining or using the event handler is swallowed, so the Terminator
        // update below still runs.
        try {
            EventHandler.getInstance().sendEvent(EventHandler.FullscreenChangeEvent.class, new EventHandler.FullscreenChangeEvent() {
                public boolean useFullscreen() {
                    return prefFullscreen;
                }

                // The event is not tied to a tab, so it carries no id.
                public UUID getId() {
                    return null;
                }
            });
        } catch (java.lang.Exception e) {
        }

        // With a delay of 0, Terminator runs exactly when background is off; with any other delay
        // its state is left as it was. For example, delay "0" and prefBackground true gives
        // setEnabled(false).
        if(this.getRibDelay() == 0)
            Terminator.setEnabled(!this.prefBackground);
        // Runs after the delay check, so POCKETBROWSER builds end with Terminator disabled
        // whatever the other settings say.
        if(this.browserVersion == BrowserVersion.Version.POCKETBROWSER)
            Terminator.setEnabled(false);
    }

    /**
     * Each call builds a new instance and replaces the previous one returned by getInstance.
     */
    public static void initalize(Context context) {
        PreferencesHandler.instance = new PreferencesHandler(context);
    }

    /**
     * mPrefs must be assigned before reload, since reload reads every value from it.
     */
    public PreferencesHandler(final Context context) {
        this.context = context;
        PreferencesHandler.mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        PreferencesHandler.mPrefs.registerOnSharedPreferenceChangeListener(this);

        this.reload();
    }

    public static PreferencesHandler getInstance() {
        return PreferencesHandler.instance;
    }

    /**
     * Optional; while it is unset, preference changes only refresh the cached fields.
     */
    public void setTabController(TabController tabController) {
        this.tabController = tabController;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        this.reload();

        // Unlike reload, this applies the background setting to Terminator whatever the delay is,
        // but only when prefBackground itself changed and the build is not POCKETBROWSER.
        if(key.equals("prefBackground") && this.browserVersion != BrowserVersion.Version.POCKETBROWSER) {
            boolean result = mPrefs.getBoolean("prefBackground", false);
            Terminator.setEnabled(!result);
        }

        // Pushes the refreshed settings to all open tabs after every change, not only after
        // changes to tab-related keys.
        if(tabController != null) {
            tabController.reloadAllTabSettings();
        }
    }

    public String getprefLanguage() {
        return this.prefLang;
    }

    public String getPrefCustomLanguage() {
        return this.prefCustomLanguage;
    }

    public String getprefTor() { return this.prefTor; }

    public String getPrefAgent() {
        return this.prefAgent;
    }

    public Integer getPrefTextZoom() {return this.prefTextZoom;}

    public boolean getprefJS() {
        return this.prefJS;
    }

    public boolean getprefLastpass() {
        return this.prefLastpass;
    }

    public boolean getprefSafesearch() {
        return this.prefSafesearch;
    }

    public boolean getpb_incognito() {
        return this.pb_incognito;
    }

    public boolean getprefFullscreen() {
        return this.prefFullscreen;
    }

    public boolean getprefZoomControl() {
        return this.prefZoomControl;
    }

    public boolean getprefPlugins() {
        return this.prefPlugins;
    }

    public boolean getprefBackground() {
        return this.prefBackground;
    }

    public boolean getprefLoadImages() {
        return this.prefLoadImages;
    }

    public boolean getprefKeyboardSuggestions() {
        return this.prefKeyboardSuggestions;
    }

    public boolean getprefGoogleAutocomplete() {
        return this.prefGoogleAutocomplete;
    }

    public boolean getprefDisableDrawerSwipe() {
        return this.prefDisableDrawerSwipe;
    }

    public boolean getPrefPanopticlick() {
        return this.prefPanopticlick;
    }

    public boolean getPrefHttpserrors() {
        return this.prefHttpserrors;
    }

    public boolean getPrefAutohideAddressbar() {
        return this.prefAutohideAddressbar;
    }

    public boolean getPrefTextreflow() {
        return this.prefTextreflow;
    }

    /**
     * Named without the get prefix, unlike the other getters.
     */
    public boolean prefGeneraltrends() {
        return this.prefGeneraltrends;
    }

    public boolean getPrefDNT() {
        return this.prefDNT;
    }

    public String getPrefSearchEngine() {
        return this.prefSearchengine;
    }

    /**
     * Returns the stored custom language, or for "auto" the system locale string when it includes
     * a region, falling back to "en_US" otherwise. For example, a system locale "de_DE" is
     * returned as-is, while "de" has no underscore and yields "en_US".
     */
    public String getCustomUserLocale() {

        if(this.getPrefCustomLanguage().equals("auto")) {
            if(!Strings.isNullOrEmpty(Resources.getSystem().getConfiguration().locale.toString()) &&
                    Resources.getSystem().getConfiguration().locale.toString().contains("_")) {
                return Resources.getSystem().getConfiguration().locale.toString();
            }else {
                return "en_US";
            }
        }
        else {
            return this.getPrefCustomLanguage();
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException if the stored string is not a whole number, so
     * callers such as reload rely on the value being numeric.
     */
    public int getRibDelay() { return Integer.parseInt(this.prefRibDelay); }
}
