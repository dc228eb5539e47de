/*
 * Builds the settings screen from an XML preference resource. It first removes entries that do not
 * apply to the current build variant or Android version, then wires change and click listeners.
 * Several list settings show a summary of the form "[label] description" with the bracketed part
 * in bold. That summary is drawn once from PreferencesHandler at creation and redrawn by the
 * setting's listener when the user picks a new value. The run-in-background checkbox controls
 * whether the delay list is enabled. Social links either open an installed app, possibly after a
 * confirmation dialog, or finish the screen and return a web address in the result intent under
 * "prefUrl".
 */
package nu.draranor.inbrowser.lib.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import nu.draranor.inbrowser.lib.R;
import nu.draranor.inbrowser.lib.Terminator;
import nu.draranor.inbrowser.lib.handler.ActivityHandler;
import nu.draranor.inbrowser.lib.handler.PreferencesHandler;
import nu.draranor.inbrowser.lib.model.Country;
import nu.draranor.inbrowser.util.BrowserVersion;
import nu.draranor.inbrowser.util.Strings;
import nu.draranor.inbrowser.util.Utils;

/**
 * Preference screen whose layout is wrapped with a toolbar by the overridden setContentView below.
 */
public class PreferencesActivity extends PreferenceActivity {
	/**
	 * Build variant, read once in onCreate before any helper runs; the POCKETBROWSER variant has
	 * no background or delay preferences, so the helpers skip that work for it.
	 */
	private BrowserVersion.Version browserVersion;
	/**
	 * Assigned in setContentView, not in onCreate; it is null until the first layout inflation.
	 */
	private Toolbar mActionBar;
    @SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate inflates any views, or those views would use
        // the default theme.
        setTheme(R.style.ibPrefScreen);
        // Window features must be requested before content is added, and super.onCreate adds
        // content, so this call has to come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //hides titlebar

		super.onCreate(savedInstanceState);

        // super.onCreate inflates the preference list through the overridden setContentView, which
        // assigns mActionBar; the title and icon can only be set after that. The leading spaces
        // pad the title away from the navigation icon.
        mActionBar.setTitle("  " + getString(R.string.settings));

        Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.md_nav_back);
        // Tints the back arrow with the primary color; SRC_ATOP keeps the arrow's shape and
        // replaces its color.
        upArrow.setColorFilter(ContextCompat.getColor(this,R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        mActionBar.setNavigationIcon(upArrow);
        
		// Sets one of the two opposing window flags and clears the other, so the window follows
		// the stored preference whichever state it had before.
		if (PreferencesHandler.getInstance().getprefFullscreen()) {
			Log.d("Preferences", "Enabling full screen");
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			Log.d("Preferences", "Disabling full screen");
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		browserVersion = BrowserVersion.getVersion();
		final String browserName = BrowserVersion.getVersionname();
		final String browserVersionNumber = BrowserVersion.getVersionNumber();
		// Keeps the display awake while the settings screen is in front.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Every findPreference call below depends on this resource being loaded first.
        addPreferencesFromResource(R.xml.preferences);

        PreferenceGroup prefGroup = (PreferenceGroup) findPreference("generalCategory");
        final PreferenceGroup prefExperience = (PreferenceGroup) findPreference("experienceCategory");
        final PreferenceGroup searchCategory = (PreferenceGroup) findPreference("searchCategory");
        final PreferenceGroup prefCategorySecurity = (PreferenceGroup) findPreference("securityCategory");
        
        	// Only the POCKETBROWSER variant keeps the incognito entry; every other variant loses
        	// it.
        	if(browserVersion!= BrowserVersion.Version.POCKETBROWSER){
        		Preference prefIncognito = findPreference("prefIncognito");
        		prefGroup.removePreference(prefIncognito);
        	}
        	// The POCKETBROWSER variant has no background or delay preferences, so later code must
        	// guard with the same variant check before looking them up.
        	if(browserVersion== BrowserVersion.Version.POCKETBROWSER){
        		Preference prefBackground = findPreference("prefBackground");
        		prefGroup.removePreference(prefBackground);
        		Preference prefRibDelay = findPreference("prefRibDelay");
        		prefGroup.removePreference(prefRibDelay);
        	}
        	
        	// Entries backed by features of newer Android versions are removed on devices older
        	// than the version each one needs.
        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        		Preference zoomControl = findPreference("prefZoomControl");
        		prefExperience.removePreference(zoomControl);
        	}

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                Preference lastpassPreference = findPreference("prefLastpass");
                prefCategorySecurity.removePreference(lastpassPreference);
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                Preference textZoomPreference = findPreference("prefTextZoom");
                prefExperience.removePreference(textZoomPreference);
            }


        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {

            Preference googleSuggestions = findPreference("prefGoogleAutocomplete");
            searchCategory.removePreference(googleSuggestions);
        }
        // Runs after the resource is loaded so the delay list starts enabled only when the
        // background checkbox is already checked.
        checkifRibIsActive();

        Preference static_about;
        Preference static_licence;


		// Removes separator lines between rows in the preference list.
		getListView().setDivider(null);

        ListPreference customLocaleListPreference = (ListPreference) findPreference("prefCustomLanguage");
        if (customLocaleListPreference != null) {
            try {
                Locale[] localeCodes = Locale.getAvailableLocales();

                // Builds one entry per distinct language_country pair that has a display country.
                // For example, "en_US" is shown as its display country followed by the language in
                // parentheses, formatted in the device language.
                ArrayList<Country> list = new ArrayList<Country>(localeCodes.length);
                Map<String, String> existingCodes = new HashMap<String, String>();
                for (Locale code : localeCodes) {
                    // Locales without a country are skipped. The map stores each code as both key
                    // and value, so containsValue rejects a repeated code, such as a locale that
                    // differs only by variant.
                    if (!Strings.isNullOrEmpty(code.getDisplayCountry()) && !existingCodes.containsValue(code.getLanguage() + "_" + code.getCountry())) {
                        list.add(new Country(code.getLanguage() + "_" + code.getCountry(), code.getDisplayCountry() + " (" + code.getDisplayLanguage() + ")"));
                        existingCodes.put(code.getLanguage() + "_" + code.getCountry(), code.getLanguage() + "_" + code.getCountry());
                    }


                }
                Collections.sort(list);
                // The "auto" entry is inserted after sorting so it always stays at the top of the
                // list.
                list.add(0, new Country("auto", getString(R.string.pref_locale_auto)));
                String[] countryLabels = new String[list.size()];
                String[] countryCodes = new String[list.size()];

                int i = 0;
                for (Country c : list) {
                    countryLabels[i] = c.getLabel();
                    countryCodes[i] = c.getCode();
                    i++;
                }

                // Entries and values are parallel arrays: the label at index i is shown for the
                // code at index i, which is the value stored.
                if (countryLabels.length > 0 && countryCodes.length > 0) {
                    customLocaleListPreference.setEntries(countryLabels);
                    customLocaleListPreference.setEntryValues(countryCodes);
                    customLocaleListPreference.setDefaultValue("auto");
                }
            } catch (Exception e) {
                Log.d("Preferences", e.getMessage());
                prefGroup.removePreference(customLocaleListPreference);
            }
        }

		static_about = findPreference("static_about");
        Preference followUsCategory = findPreference("followus_category");
        // The follow-us category title is a formatted string that receives a fixed name as its
        // argument.
        followUsCategory.setTitle(getResources().getString(R.string.follow_us_on, "ExampleCo"));
		Spannable static_about_title = new SpannableString(
				"" + browserName + " v." + browserVersionNumber);
		// Only the browser name is bolded; the " v." prefix and the version number stay plain.
		static_about_title
				.setSpan(new StyleSpan(Typeface.BOLD), 0, browserName.length(),
						Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		static_about.setTitle(static_about_title);
		Spannable static_about_summary = new SpannableString(
				"By ExampleCo AB, Sweden");
        // Colors the whole summary; a flag value of 0 uses the default span behaviour.
        static_about_summary.setSpan(
                new ForegroundColorSpan(ContextCompat.getColor(this, R.color.material_blue_grey_800)), 0, static_about_summary.length(),
                0);
		static_about.setSummary(static_about_summary);

		Preference static_follow_twitter = findPreference("static_follow_twitter");
		static_follow_twitter
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					public boolean onPreferenceClick(Preference preference) {
                        // getPackageInfo throws when the Twitter app is not installed, which sends
                        // control to the outer catch and its web fallback.
                        try {
                            PreferencesActivity.this.getPackageManager().getPackageInfo("com.twitter.android",0);
                            // A failure while starting the app is only logged. The screen stays
                            // open and no web fallback is used.
                            try {
                                String formattedTwitterAddress = "twitter://user?user_id=1000000001";
                                Intent browseTwitter = new Intent(Intent.ACTION_VIEW, Uri.parse(formattedTwitterAddress));
                                long twitterId = 1000000001;
                                browseTwitter.putExtra("user_id", twitterId);
                                // Goes through confirmedStartActivity so the user may be asked
                                // before leaving the browser.
                                confirmedStartActivity(browseTwitter, "");
                            } catch (Exception e) {
                                Log.d("Preferences", e.getMessage());
                            }
                        } catch(Exception e) {
                            // Twitter app not installed: hand the web address back to the caller
                            PreferencesActivity.this.getIntent().putExtra("prefUrl", "https://twitter.com/exampleapps");
                            setResult(Activity.RESULT_OK, getIntent());
                            PreferencesActivity.this.finish();
                        }
						return true;
					}

				});

		Preference static_follow_facebook = findPreference("static_follow_facebook");
		static_follow_facebook
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					public boolean onPreferenceClick(Preference preference) {
						// Same pattern as the Twitter link. If the Facebook app is missing, the
						// activity finishes and returns the web page as "prefUrl" in its result
						// intent.
						try{
                            PreferencesActivity.this.getPackageManager().getPackageInfo("com.facebook.katana", 0);
                            confirmedStartActivity(
									new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("fb://profile/100000000000001")),
									"");
						}catch( Exception e){
							getIntent().putExtra("prefUrl", "https://www.facebook.com/pages/ExampleCo/100000000000001");
							setResult(Activity.RESULT_OK, getIntent());
							PreferencesActivity.this.finish();
						}
						return true;
					}

				});

		Preference static_follow_gplus = findPreference("static_follow_gplus");
		static_follow_gplus
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					public boolean onPreferenceClick(Preference preference) {

						// As for Twitter and Facebook, a missing Google+ app opens the web page.
						try {
							PreferencesActivity.this.getPackageManager().getPackageInfo("com.google.android.apps.plus", 0);
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(
									Uri.parse("https://plus.google.com/100000000000000000001/"));
							// Pinning the package makes the https link open in the Google+ app
							// rather than in any browser that handles the address.
							intent.setPackage("com.google.android.apps.plus");

							confirmedStartActivity(intent, "");

						} catch (Exception e) {
							getIntent().putExtra("prefUrl", "https://plus.google.com/100000000000000000001/posts");
							setResult(Activity.RESULT_OK, getIntent());
							PreferencesActivity.this.finish();
						}
						return true;
					}

				});
		Preference orbot_setting;
        orbot_setting = findPreference("prefTor");
		// Receives the stored value in upper case, so the bracketed label shows, for example,
		// "[ENABLED]".
		checkAndSetOrbotStatus(orbot_setting, PreferencesHandler.getInstance()
				.getprefTor().toUpperCase());
		OnPreferenceChangeListener changeListener = new OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference,
			                                  Object newValue) {
				// The summary uses the upper-cased value, while the comparisons below use the raw
				// lower-case value delivered by the list.
				checkAndSetOrbotStatus(preference, newValue.toString()
						.toUpperCase());
				// A toast is shown only for the enabled and forced states; choosing disabled just
				// updates the summary.
				if (!newValue.equals("disabled")) {
					CharSequence text = null;
					if (newValue.equals("enabled"))
						text = getString(R.string.tor_support_enabled);
					else if (newValue.equals("forced")) {
						text = getString(R.string.tor_support_forced,browserName);
					}
					int duration = Toast.LENGTH_LONG;

					Toast toast = Toast.makeText(getBaseContext(), text,
							duration);
					toast.show();
				}
				// Returning true lets the new value be saved; returning false would reject the
				// change.
				return true;
			}
		};
		orbot_setting.setOnPreferenceChangeListener(changeListener);

		Preference agent_setting;
        agent_setting = findPreference("prefAgent");
		checkAndSetAgentPref(agent_setting, PreferencesHandler.getInstance()
				.getPrefAgent());
		OnPreferenceChangeListener changeAgentListener = new OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference,
			                                  Object newValue) {
				// Updates the summary, then logs the chosen agent code, not its display label, as
				// a custom event.
				checkAndSetAgentPref(preference, newValue.toString());
				final String agentStatusForLog = newValue.toString();
				// Double-brace initialization creates an anonymous HashMap subclass with the
				// single entry already added.
				Map<String, String> amplitudeEvent = new HashMap<String, String>() {{
					put("Permanent Agent", agentStatusForLog);
				}};

				Utils.setCustomLogEvent("UserAgent", amplitudeEvent);
				return true;
			}
		};
		agent_setting.setOnPreferenceChangeListener(changeAgentListener);

        Preference search_engine;
        search_engine = findPreference("prefSearchengine");
        checkAndSetSearchengine(search_engine, PreferencesHandler.getInstance()
                .getPrefSearchEngine());
        OnPreferenceChangeListener changeSearchengineListener = new OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference preference,
                                              Object newValue) {
                checkAndSetSearchengine(preference, newValue.toString());

                return true;
            }
        };
        search_engine.setOnPreferenceChangeListener(changeSearchengineListener);

        Preference customLocalePreference = findPreference("prefCustomLanguage");
        if (customLocalePreference != null) {
            checkAndSetCustomUserLocale(customLocalePreference, PreferencesHandler.getInstance()
                    .getPrefCustomLanguage());
            OnPreferenceChangeListener changeCustomLocalePreferenceListener = new OnPreferenceChangeListener() {

                public boolean onPreferenceChange(Preference preference,
                                                  Object newValue) {
                    checkAndSetCustomUserLocale(preference, newValue.toString());

                    return true;
                }
            };
            customLocalePreference.setOnPreferenceChangeListener(changeCustomLocalePreferenceListener);
        }

        // The delay and background preferences exist only outside the POCKETBROWSER variant; for
        // that variant findPreference would return null for them.
        if(browserVersion!= BrowserVersion.Version.POCKETBROWSER){
        	Preference rib_delay;
        	rib_delay = findPreference("prefRibDelay");
        	// When background running is off, -1 is passed so the summary reads as disabled
        	// instead of showing the stored delay.
        	if(PreferencesHandler.getInstance().getprefBackground())
        	    checkAndSetRibDelay(rib_delay, PreferencesHandler.getInstance()
                    .getRibDelay());
        else
            checkAndSetRibDelay(rib_delay, -1);

        	OnPreferenceChangeListener changeRibDelayListner = new OnPreferenceChangeListener() {
    			
                public boolean onPreferenceChange(Preference preference,
                                                  Object newValue) {
                    // List entry values arrive as strings, for example "15000", and are parsed to
                    // milliseconds for the summary lookup.
                    checkAndSetRibDelay(preference, Integer.parseInt(newValue.toString()));
                    
                    return true;
                }
            };
            rib_delay.setOnPreferenceChangeListener(changeRibDelayListner);
        	
        	
        	
        	
        	Preference runInBackground = findPreference("prefBackground");
        	OnPreferenceChangeListener backgroundChangeListner = new OnPreferenceChangeListener() {
    			
                public boolean onPreferenceChange(Preference preference,
                                                  Object newValue) {
                    // A CheckBoxPreference delivers its new state as a Boolean.
                    boolean ribActive = ((Boolean) newValue).booleanValue();
                    // Turning background running on re-enables the delay list and restores the
                    // stored delay in the summary. Turning it off shows the disabled label and
                    // greys the list out.
                    if(ribActive){
                    	rib_delay.setEnabled(true);
                    	checkAndSetRibDelay(rib_delay, PreferencesHandler.getInstance()
                                .getRibDelay());
                    }else{
                    	checkAndSetRibDelay(rib_delay, -1);
                    	rib_delay.setEnabled(false);
                    }
                    Map<String, String> amplitudeEvent = new HashMap<String, String>() {{
                        put("Run In Background", String.valueOf(ribActive));
                    }};

                    // The log event records the checkbox state as the string "true" or "false".
                    Utils.setCustomLogEvent("Settings",amplitudeEvent);
                    return true;
                }
            };
            runInBackground.setOnPreferenceChangeListener(backgroundChangeListner);
        }
      
         static_licence = findPreference("static_licence");
         static_licence
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					public boolean onPreferenceClick(Preference preference) {
						// The license page is not opened here; its address is handed back in the
						// result intent and the screen closes.
						getIntent().putExtra("prefUrl", "https://license.example/license");
						setResult(Activity.RESULT_OK, getIntent());
						PreferencesActivity.this.finish();
						return true;
					}

				});
        

	}
    /**
     * Updates the summary text on the popupmenu.
     * @param pref
     */
    private void checkAndSetRibDelay(Preference pref, int newValue) {
    	// Does nothing in the POCKETBROWSER variant, which has no delay preference.
    	if(browserVersion!= BrowserVersion.Version.POCKETBROWSER){
        		String ribValueText = "";
                // Maps a delay in milliseconds to its label: 0 means indefinitely, 5000, 15000 and
                // 30000 have their own labels, and -1 means disabled. Any other value leaves the
                // label empty, giving a summary that starts with "[] ".
                if (newValue == 0) {
                	ribValueText =  getResources().getString(R.string.indefinitely);
                } else if(newValue == 5000){
                	ribValueText =  getResources().getString(R.string.rib_seconds_5);
                } else if(newValue == 15000){
                	ribValueText =  getResources().getString(R.string.rib_seconds_15);
                } else if(newValue == 30000){
                	ribValueText =  getResources().getString(R.string.rib_seconds_30);
                }
                if(newValue==-1){
                	ribValueText =  getResources().getString(R.string.rib_disabled);
                }
                Spannable summary = new SpannableString("[" + ribValueText + "] " + getResources().getString(R.string.rib_delayed_summary));
                // The bold span covers the label plus its two brackets. For a 6-character label it
                // spans characters 0 to 8, which is "[" + label + "]".
                summary.setSpan(new StyleSpan(Typeface.BOLD),
                		0, ribValueText.length()+2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                pref.setSummary(summary);
    	}
    }

    /**
     * Updates the summary text on the popupmenu.
     * @param pref
     */
    private void checkAndSetSearchengine(Preference pref, String newValue) {
        // Known engine codes are replaced by their display names; any other code is shown as it
        // is.
        if (newValue.equals("google")) {
        	newValue =  getResources().getString(R.string.search_google);
        } else if(newValue.equals("yahoo")){
        	newValue =  getResources().getString(R.string.search_yahoo);
        } else if(newValue.equals("default")){
            newValue =  getResources().getString(R.string.search_default);
        }
        Spannable summary = new SpannableString("[" + newValue + "] " + getResources().getString(R.string.searchengine_summary));
        summary.setSpan(new StyleSpan(Typeface.BOLD),
        		0, newValue.length()+2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        pref.setSummary(summary);
    }
    /**
     * Sets the language summary. It returns without change when the preference has been removed,
     * in which case pref is null.
     */
    private void checkAndSetCustomUserLocale(Preference pref, String newValue) {
        if (pref != null) {
            String localeDisplay;

            if (!newValue.equals("auto")) {
                // A code such as "de_AT" is split at the underscore into language and country and
                // displayed as the localized country and language. A value without an underscore
                // falls back to the automatic label.
                if (newValue.contains("_")) {
                    String[] parts = newValue.split("_");
                    Locale locale = new Locale(parts[0], parts[1]);
                    localeDisplay = locale.getDisplayCountry() + " (" + locale.getDisplayLanguage() + ")";
                }
                else {
                    localeDisplay = getString(R.string.pref_locale_auto);
                }
            } else {
                localeDisplay = getString(R.string.pref_locale_auto);
            }
            Spannable summary = new SpannableString("[" + localeDisplay + "] " + getResources().getString(R.string.pref_locale_summary));
            summary.setSpan(new StyleSpan(Typeface.BOLD),
                    0, localeDisplay.length() + 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            pref.setSummary(summary);
        }
    }

    /**
	 * Updates the summary text on the popupmenu.
	 * @param pref
	 */
	private void checkAndSetAgentPref(Preference pref, String newValue) {
        // Known agent codes are replaced by their display names; an unrecognised code is shown
        // verbatim inside the brackets.
        if (newValue.equals("default")) {
        	newValue =  getResources().getString(R.string.agent_default);
        } else if(newValue.equals("chrome")){
			newValue =  getResources().getString(R.string.agent_chrome);
		} else if(newValue.equals("firefox")){
			newValue =  getResources().getString(R.string.agent_firefox);
		} else if(newValue.equals("ie")){
			newValue =  getResources().getString(R.string.agent_ie);
		} else if(newValue.equals("safariipad")){
			newValue =  getResources().getString(R.string.agent_safariipad);
		} else if(newValue.equals("safariiphone")){
			newValue =  getResources().getString(R.string.agent_safariiphone);
		}
        Spannable summary = new SpannableString("[" + newValue + "] " + getResources().getString(R.string.useragent_pref_summary));
        summary.setSpan(new StyleSpan(Typeface.BOLD),
        		0, newValue.length()+2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        pref.setSummary(summary);
	}
	/**
	 * Updates the summary text on the Tor preference.
	 * @param pref
	 */
	private void checkAndSetOrbotStatus(Preference pref, String newValue) {
        // Shows the value exactly as passed; callers pass it upper-cased.
        Spannable summary = new SpannableString("[" + newValue + "] " + getResources().getString(R.string.orbot_pref_summary));
        summary.setSpan(new StyleSpan(Typeface.BOLD),
        		0, newValue.length()+2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        pref.setSummary(summary);
	}
    /**
     * Tells the app-wide handlers this activity is no longer in front; paired with the activation
     * in onResume.
     */
    protected void onPause() {
		super.onPause();
		Log.d("Preferences", "Preferences onPause");
		Terminator.onActivityPause(this);
		ActivityHandler.inactivateActivity(this);
	}
	protected void onResume() {
		super.onResume();
		// Registers this activity with ActivityHandler together with its preferencesView root.
		ActivityHandler.activateActivity(this, findViewById(R.id.preferencesView));
    }
    @Override
    public void setContentView(int layoutResID) {
        ViewGroup contentView = (ViewGroup) LayoutInflater.from(this).inflate(
                R.layout.preferences_activity,
                new LinearLayout(this),
                false);

        mActionBar = (Toolbar) contentView.findViewById(R.id.action_bar);
        // The toolbar's navigation icon closes the screen like the back button.
        mActionBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ViewGroup contentWrapper = (ViewGroup) contentView.findViewById(R.id.content_wrapper);
        // The requested layout is inflated straight into the wrapper, with attach set to true.
        LayoutInflater.from(this).inflate(layoutResID, contentWrapper, true);

        // Sets the window content directly instead of calling this overridden method again, which
        // avoids recursion.
        getWindow().setContentView(contentView);
    }

	/**
	 * Starts the intent at once when Terminator is not enabled. Otherwise it asks for confirmation
	 * first and starts the intent only if the user presses OK.
	 */
	public void confirmedStartActivity(final Intent intent, String message) {
		if (!Terminator.isEnabled()) {
			startActivity(intent);
		} else {
			new MaterialDialog.Builder(this)
                    .title(getString(R.string.leaving_inbrowser_title, getResources().getString(R.string.app_name)))
                    .content(getString(R.string.leaving_inbrowser, getResources().getString(R.string.app_name)))
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            try {
                                // On confirmation the external app opens with no history entry, in
                                // a new task, reusing an existing top instance if there is one.
                                // Any launch failure is ignored.
                                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);
                            }
                            catch (Exception ex){}
                        }
                    }).show();
		}
	}
	/**
	 * Syncs the delay list's enabled state with the background checkbox. It must not run for the
	 * POCKETBROWSER variant, whose two preferences were removed, so the lookups would return null.
	 */
	public void checkifRibIsActive() {
		if(browserVersion!= BrowserVersion.Version.POCKETBROWSER){
		CheckBoxPreference rib = (CheckBoxPreference) findPreference("prefBackground");
		ListPreference ribDelay = (ListPreference) findPreference("prefRibDelay");
		ribDelay.setEnabled(false);
		
		if(rib.isChecked()){
			ribDelay.setEnabled(true);
		}else{
			ribDelay.setEnabled(false);
		}
		}
	}
}
