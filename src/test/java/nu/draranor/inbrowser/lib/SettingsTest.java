/*
 * Checks the settings screen in both directions. A setting changed on PreferencesActivity must be
 * stored and applied to the open tabs, and PreferencesHandler must read stored values with their
 * stored types and defaults. openSettings starts the screen from the browser's menu drawer and
 * hands back the recorded intent; Robolectric then builds the activity from that intent, and tap
 * and choose drive its list rows and list dialogs. Results return to the browser through
 * receiveResult, as the system would deliver them. The POCKETBROWSER edition is selected by
 * re-initialising BrowserVersion with a context reporting another package name, and the edition
 * changes which items the screen shows.
 */
package nu.draranor.inbrowser.lib;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import nu.draranor.inbrowser.lib.activity.PreferencesActivity;
import nu.draranor.inbrowser.lib.handler.PreferencesHandler;
import nu.draranor.inbrowser.lib.model.Tab;
import nu.draranor.inbrowser.util.BrowserVersion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shared default preferences that both the settings screen and PreferencesHandler read and
     * write.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** Opens the settings from the menu drawer, as the user does. */
    private static IntentForResult openSettings(Inbrowser inbrowser) {
        ListView menu = inbrowser.findViewById(R.id.menulist);
        // Row 1 of the drawer is the settings entry, in the order MenuDrawerTest checks.
        menu.getAdapter().getView(1, null, menu).performClick();
        IntentForResult started = shadowOf(inbrowser).getNextStartedActivityForResult();
        assertEquals(PreferencesActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.requestCode);
        return started;
    }

    /** Taps the row of a preference in the settings list. */
    private static void tap(PreferencesActivity settings, String key) {
        // Finds the row by preference key rather than position, because the items shown differ
        // between editions.
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // The adapter also holds items that are not Preference objects, so only preferences
            // are compared by key.
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, adapter.getItemId(i));
                // Idling the main looper runs the work the click posted, such as the save and its
                // listeners, before the caller checks the result.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(key + " is not shown");
    }

    /** Taps a list setting and picks one of its values in the dialog it opens. */
    private static void choose(PreferencesActivity settings, String key, String value) {
        tap(settings, key);
        // The value is turned into its row index, so the dialog row is picked by value and not by
        // label.
        int index = ((ListPreference) settings.findPreference(key)).findIndexOfValue(value);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // A setting changed on the settings screen is saved and applied to every open tab
    @Test
    public void changedSettingIsSavedAndAppliedToOpenTabs() {
        Inbrowser inbrowser = Browser.start(null).get();
        // A second tab, so that applying the setting to every tab, and not just the current one,
        // can be checked.
        inbrowser.findViewById(R.id.newtab).performClick();
        assertEquals(2, Browser.tabs(inbrowser).getTabs().size());
        for (Tab tab : Browser.tabs(inbrowser).getTabs()) {
            assertTrue(tab.getWebView().getSettings().getJavaScriptEnabled());
            assertTrue(tab.getWebView().getSettings().getLoadsImagesAutomatically());
        }

        IntentForResult started = openSettings(inbrowser);
        // The settings activity is built from the intent the browser sent, as the system would
        // start it.
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class, started.intent).setup().get();
        // Both settings default to on, so each tap turns one off.
        tap(settings, "prefJS");
        tap(settings, "prefLoadImages");

        assertFalse(prefs.getBoolean("prefJS", true));
        assertFalse(prefs.getBoolean("prefLoadImages", true));
        for (Tab tab : Browser.tabs(inbrowser).getTabs()) {
            assertFalse(tab.getWebView().getSettings().getJavaScriptEnabled());
            assertFalse(tab.getWebView().getSettings().getLoadsImagesAutomatically());
        }

        // Background running enables the delay list
        assertFalse(settings.findPreference("prefRibDelay").isEnabled());
        tap(settings, "prefBackground");
        assertTrue(settings.findPreference("prefRibDelay").isEnabled());
        assertTrue(PreferencesHandler.getInstance().getprefBackground());
    }

    // The items each edition shows, the about title and the sorted locale list
    @Test
    public void itemsPerEditionAboutTitleAndLocaleList() {
        // Built without the browser's intent, which is enough to check the items and titles.
        PreferencesActivity full = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        assertNull(full.findPreference("prefIncognito"));
        assertNotNull(full.findPreference("prefBackground"));
        assertNotNull(full.findPreference("prefRibDelay"));
        // The about title has the form "<edition name> v.<version name> (<version code>)".
        assertEquals("InBrowser v.1.0 (1)", full.findPreference("static_about").getTitle().toString());
        assertEquals(app.getString(R.string.follow_us_on, "ExampleCo"), full.findPreference("followus_category").getTitle().toString());

        ListPreference locales = (ListPreference) full.findPreference("prefCustomLanguage");
        CharSequence[] labels = locales.getEntries();
        CharSequence[] codes = locales.getEntryValues();
        assertEquals(labels.length, codes.length);
        assertEquals("auto", codes[0]);
        assertEquals(app.getString(R.string.pref_locale_auto), labels[0]);
        Set<String> seen = new HashSet<>();
        // Every code after "auto" must be unique; the labels from index 1 on must be in ascending
        // order, and "auto" stays first outside that order.
        for (int i = 1; i < codes.length; i++) {
            assertTrue(codes[i].toString(), seen.add(codes[i].toString()));
            assertTrue(labels[i - 1] + " / " + labels[i], i == 1 || labels[i - 1].toString().compareTo(labels[i].toString()) <= 0);
        }
        assertEquals("Germany (German)", labels[locales.findIndexOfValue("de_DE")]);
        choose(full, "prefCustomLanguage", "de_DE");
        assertEquals("de_DE", prefs.getString("prefCustomLanguage", null));
        // After a pick, the summary begins with the chosen label in square brackets.
        assertTrue(locales.getSummary().toString().startsWith("[Germany (German)] "));

        // Only the reported package name changes, which is enough to select the POCKETBROWSER
        // edition.
        BrowserVersion.Initalize(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.tompod.pocketbrowser";
            }
        });
        PreferencesActivity pocket = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        assertNotNull(pocket.findPreference("prefIncognito"));
        assertNull(pocket.findPreference("prefBackground"));
        assertNull(pocket.findPreference("prefRibDelay"));
        assertEquals("PocketBrowser v.1.0 (1)", pocket.findPreference("static_about").getTitle().toString());
        // The handler still reads prefBackground when the item is hidden, so a stored true comes
        // back true.
        prefs.edit().putBoolean("prefBackground", true).commit();
        assertTrue(PreferencesHandler.getInstance().getprefBackground());
    }

    // The licence and follow-us links open in a new tab of the browser; an installed Google+ app asks before leaving
    @Test
    public void licenceAndFollowUsLinksOpenInNewTab() {
        Inbrowser inbrowser = Browser.start(null).get();
        String[][] links = {{"static_licence", "https://license.example/license"},
                {"static_follow_twitter", "https://twitter.com/exampleapps"},
                {"static_follow_gplus", "https://plus.google.com/100000000000000000001/posts"}};
        for (String[] link : links) {
            // The screen is opened again for each link, because a tapped link finishes it.
            IntentForResult started = openSettings(inbrowser);
            PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class, started.intent).setup().get();
            tap(settings, link[0]);
            assertTrue(settings.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
            // The result intent is sent back on the original request, so the browser opens the
            // link in a new tab.
            shadowOf(inbrowser).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
            assertEquals(link[1], Browser.tabs(inbrowser).getCurrentURL());
        }
        // One starting tab plus one new tab for each of the three links gives 4.
        assertEquals(4, Browser.tabs(inbrowser).getTabs().size());

        PackageInfo gplusApp = new PackageInfo();
        gplusApp.packageName = "com.google.android.apps.plus";
        // With the named package installed, that link no longer opens in a tab; a dialog asks
        // before leaving.
        shadowOf(app.getPackageManager()).installPackage(gplusApp);

        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class, openSettings(inbrowser).intent).setup().get();
        // getNextStartedActivity removes one entry from the queue each time, so the loop empties
        // it.
        while (shadowOf(settings).getNextStartedActivity() != null) {
            // only what the tap below starts counts
        }
        tap(settings, "static_follow_gplus");
        assertNull(shadowOf(settings).getNextStartedActivity());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Intent gplus = shadowOf(settings).getNextStartedActivity();
        assertEquals("com.google.android.apps.plus", gplus.getPackage());
        // The intent targets the installed package with the profile URL, whose trailing "posts"
        // segment is dropped.
        assertEquals("https://plus.google.com/100000000000000000001/", gplus.getDataString());
    }

    // The language picked in the settings is the language of the next start
    @Test
    public void pickedLanguageIsUsedAtTheNextStart() {
        Inbrowser first = Browser.start(null).get();
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class, openSettings(first).intent).setup().get();
        choose(settings, "prefLang", "de");
        assertEquals("de", prefs.getString("prefLang", null));
        // Only a new start reads the stored language, so a second browser is started.
        Inbrowser next = Browser.start(null).get();
        assertEquals(new Locale("de"), next.getResources().getConfiguration().locale);
        // The default Locale changes too, not just the resources' configuration.
        assertEquals(new Locale("de"), Locale.getDefault());

        // Rule: every language the list offers starts the browser in that language
        for (String value : app.getResources().getStringArray(R.array.langValues)) {
            if (!value.equals("auto")) {
                prefs.edit().putString("prefLang", value).commit();
                // Each value must equal what Locale.toString gives for that language, such as
                // "de".
                assertEquals(value, Browser.start(null).get().getResources().getConfiguration().locale.toString());
            }
        }
    }

    // Rule: PreferencesHandler's defaults are the values the settings screen stores, read with their stored types
    @Test
    public void preferenceDefaultsAndTypes() {
        PreferencesHandler handler = PreferencesHandler.getInstance();
        assertDefaults(handler);
        // Building the screen stores the screen's defaults; the handler must read the same values
        // before and after.
        Robolectric.buildActivity(PreferencesActivity.class).setup();
        assertTrue(prefs.contains("prefTextZoom"));
        assertTrue(prefs.contains("prefRibDelay"));
        handler.reload();
        assertDefaults(handler);

        // The text zoom is stored as an int and the delay as a string, which the handler parses:
        // "15000" gives 15000.
        prefs.edit().putInt("prefTextZoom", 150).putString("prefRibDelay", "15000").commit();
        assertEquals(150, (int) handler.getPrefTextZoom());
        assertEquals(15000, handler.getRibDelay());

        // Background running without a delay turns the exit wipe off, and back on when it is switched off
        prefs.edit().putString("prefRibDelay", "0").putBoolean("prefBackground", true).commit();
        assertFalse(Terminator.isEnabled());
        prefs.edit().putBoolean("prefBackground", false).commit();
        assertTrue(Terminator.isEnabled());
    }

    private static void assertDefaults(PreferencesHandler p) {
        assertTrue(p.getprefJS() && p.getprefPlugins() && p.getprefLoadImages() && p.getPrefHttpserrors() && p.prefGeneraltrends());
        assertFalse(p.getprefBackground() || p.getprefFullscreen() || p.getprefSafesearch() || p.getprefZoomControl()
                || p.getprefLastpass() || p.getprefKeyboardSuggestions() || p.getprefGoogleAutocomplete()
                || p.getprefDisableDrawerSwipe() || p.getPrefPanopticlick() || p.getPrefAutohideAddressbar()
                || p.getPrefTextreflow() || p.getPrefDNT());
        assertEquals("auto", p.getprefLanguage());
        assertEquals("auto", p.getPrefCustomLanguage());
        assertEquals("disabled", p.getprefTor());
        assertEquals("default", p.getPrefAgent());
        assertEquals("default", p.getPrefSearchEngine());
        assertEquals(0, p.getRibDelay());
        assertEquals(100, (int) p.getPrefTextZoom());
    }
}
