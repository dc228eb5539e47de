/*
 * Screen shown when the Tor proxy app is needed, in two modes chosen by the "fromError" intent
 * extra: an error mode with a restart button, or a normal mode with a button that turns off forced
 * Tor. It sets the app locale from the device default before inflating the layout. Depending on
 * Tor.isOrbotInstalled it shows either a start button or an install button and card; the button
 * listeners are attached in onResume. Restarting clears the cache, starts Inbrowser and exits the
 * process. Any pause kills the browser, and the back key does nothing.
 */
package nu.draranor.inbrowser.lib.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.R;
import nu.draranor.inbrowser.lib.Terminator;
import nu.draranor.inbrowser.util.Tor;

public class OrbotActivity extends Activity  {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the exact string "1" turns on error mode; a missing extra is null and leaves it
        // false.
        Boolean isError = false;
        if ("1".equals(getIntent().getStringExtra("fromError"))) {
            isError = true;
        }

        /* Apply language */
        String LANG_TO_LOAD = Locale.getDefault().toString();
        Log.d("InBrowserOrbot", "setting lang: " + LANG_TO_LOAD);
        Locale locale;

        // "zh_TW" maps to Traditional Chinese, any other "zh" to Locale.CHINA, and everything else
        // keeps its first two characters, so "sv_SE" becomes Locale("sv").
        if (LANG_TO_LOAD.startsWith("zh_TW")) {
            locale = Locale.TRADITIONAL_CHINESE;
        } else if(LANG_TO_LOAD.startsWith("zh")) {
            locale = Locale.CHINA;
        }
        else
            locale = new Locale(LANG_TO_LOAD.substring(0,2));

        Log.d("InBrowserOrbot", "loading lang: " + locale.toString());
        Locale.setDefault(locale);

        // The configuration is updated before setContentView so the layout inflates with strings
        // for the chosen locale.
        Configuration config = getResources().getConfiguration();
        config.locale = locale;

        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

        setContentView(R.layout.orbot_layout);
        // Error mode rewrites the title and body and shows the restart button; normal mode shows
        // only the disable-force button.
        if (isError) {

            TextView body = (TextView) findViewById(R.id.exeptionBody);
            body.setText(getString(R.string.orbot_no_proxy,
                    getResources().getString(R.string.app_name)));

            TextView title = (TextView) findViewById(R.id.exeptionTitle);
            title.setText(getString(R.string.orbot_no_proxy_title));

            Button restartButton = (Button) findViewById(R.id.orbot_restart_browser);
            restartButton.setText(getString(R.string.orbot_restart_browser,
                    getResources().getString(R.string.app_name)));
            restartButton.setVisibility(View.VISIBLE);

        }
        else {
            findViewById(R.id.orbot_disable_force).setVisibility(View.VISIBLE);
        }
        // The card is hidden when the proxy app is installed, but its click listener is attached
        // in both cases.
        RelativeLayout orbotCard = ((RelativeLayout) findViewById(R.id.orbotCard));
        if(Tor.isOrbotInstalled(getApplicationContext())) {
            orbotCard.setVisibility(View.GONE);
            findViewById(R.id.orbot_start_orbot).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.orbot_install_orbot).setVisibility(View.VISIBLE);
        }
        orbotCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                installOrbot();
            }
        });
    }



    private void installOrbot() {

        // The market: URI needs an activity that can open it; if none exists the exception is
        // caught and a toast is shown.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);

            intent.setData(Uri.parse("market://details?id=org.torproject.android"));

            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();


            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(getBaseContext(), "Unable to complete this request.", duration);
            toast.show();
        }
    }




    private void clearCacheAndRestart() {
        // die is false, so clearCache does not kill; the new Inbrowser intent is sent before
        // System.exit(0) ends this process.
        Terminator.clearCache(this, false);
        Intent newInstance = new Intent(this, Inbrowser.class);
        startActivity(newInstance);
        System.exit(0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every pause, including leaving for the store or another app, kills the browser; this
        // activity is not an Inbrowser, so killBrowser waits 2 seconds before the hard kill.
        Terminator.killBrowser(this);
    }

    /**
     * Back is swallowed so the user must pick one of the screen's actions.
     */
    @Override
    public void onBackPressed() {
        // No exit for you!
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Listeners are reattached on every resume, each replacing the last.
        Button cleanRestartButton = (Button) findViewById(R.id.orbot_start_orbot);
        cleanRestartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish runs before the launch; leaving this screen then triggers onPause and the
                // delayed kill.
                Intent LaunchIntent = new Intent("org.torproject.android");
                LaunchIntent.setAction("org.torproject.android.START_TOR");
                finish();
                startActivity(LaunchIntent);
            }
        });

        Button installOrbot = (Button) findViewById(R.id.orbot_install_orbot);
        installOrbot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                installOrbot();
            }
        });

        Button restartBrowser = (Button) findViewById(R.id.orbot_restart_browser);
        restartBrowser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearCacheAndRestart();
            }
        });

        Button disableForceButton = (Button) findViewById(R.id.orbot_disable_force);
        disableForceButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // commit writes synchronously, so "disabled" is stored under "prefTor" before
                // clearCacheAndRestart exits the process.
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                SharedPreferences.Editor ed = sharedPrefs.edit();
                ed.putString("prefTor", "disabled");
                ed.commit();

                clearCacheAndRestart();
            }
        });
    }
}
