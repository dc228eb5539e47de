/*
 * Shows a crash screen whose serialized exception and saved tab state arrive as extras on the
 * launching intent. Both buttons go through sendBugReport with a callback. When the report
 * checkbox is checked and an exception is present, a CrashInfo is built from the stack trace,
 * device model, Android release and package details and handed to BugReportSender along with the
 * callback. Otherwise the callback runs at once. One callback starts Inbrowser fresh; the other
 * relaunches the package's launch intent carrying the saved tabs. Both end the process with
 * System.exit(0). The back key is swallowed, so the user must pick one of the two actions.
 */
package nu.draranor.inbrowser.lib.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.R;
import nu.draranor.inbrowser.lib.Terminator;
import nu.draranor.inbrowser.lib.handler.BugReportSender;
import nu.draranor.inbrowser.lib.model.CrashInfo;
import nu.draranor.inbrowser.lib.model.RetainTabsModel;
import nu.draranor.inbrowser.util.BrowserVersion;
import nu.draranor.inbrowser.util.Callback;

public class CrashActivity extends Activity {

    private RetainTabsModel retainTabsModel;
    private Exception crashException;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Either extra may be missing and then reads as null: a null tab model is simply left out
        // of the restart bundle, and a null exception means no report is built.
        retainTabsModel = (RetainTabsModel)getIntent().getSerializableExtra("retainTabsModel");
        crashException = (Exception)getIntent().getSerializableExtra("exception");

        setContentView(R.layout.crash_layout);

        // On beta builds the checkbox is hidden and a text is shown in its place, but
        // sendBugReport still reads the hidden checkbox's checked state to decide whether to send.
        if (BrowserVersion.getVersion() == BrowserVersion.Version.BETA) {
            final CheckBox sendBugreport = (CheckBox)findViewById(R.id.sendBugReport);
            final TextView sendBugReportForBeta = (TextView)findViewById(R.id.sendBugReportForBeta);
            sendBugreport.setVisibility(View.GONE);
            sendBugReportForBeta.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Clean restart: whether or not a report was sent, the callback ignores its flag and clears
     * the cache before launching a new instance.
     */
    private void cleanRestart() {
        Callback<Boolean> callback = new Callback<Boolean>() {
            @Override
            public void call(Boolean justSent) {
                clearCacheAndRestart();
            }
        };
        sendBugReport(callback);
    }

    private void clearCacheAndRestart() {
        Terminator.clearCache(this, false);
        final Intent newInstance = new Intent(this, Inbrowser.class);
        startActivity(newInstance);
        // The process ends right after the start request, so nothing else in this activity runs
        // once the new instance has been asked for.
        System.exit(0);
    }

    private void retainTabs() {
        Callback<Boolean> callback = new Callback<Boolean>() {
            @Override
            public void call(Boolean justSent) {
                retainTabsAndRestart();
            }
        };
        sendBugReport(callback);
    }

    private void retainTabsAndRestart() {
        Terminator.clearCache(this, false);

        // Uses the package's own launch intent rather than a fixed class, with CLEAR_TOP so any
        // existing instance of that activity in the task is brought forward instead of stacked.
        final Intent restartBrowser = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        restartBrowser.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();

        if (retainTabsModel != null) {
            bundle.putSerializable("retainTabsModel", retainTabsModel);
        }
        restartBrowser.putExtras(bundle);
        startActivity(restartBrowser);
        System.exit(0);
    }

    /**
     * If anything throws before the callback is reached, the error is only logged and the callback
     * never runs, so no restart happens and the user stays on this screen.
     */
    private void sendBugReport(Callback<Boolean> callback) {
        try {
            final CheckBox sendBugreport = (CheckBox)findViewById(R.id.sendBugReport);
            if (sendBugreport.isChecked() && crashException != null) {
                final Writer result = new StringWriter();
                final PrintWriter printWriter = new PrintWriter(result);
                crashException.printStackTrace(printWriter);
                final String stacktrace = result.toString();
                final String phoneModel = Build.MODEL;
                final String androidVersion = Build.VERSION.RELEASE;
                // Empty strings remain when the package lookup fails, so the report is still sent
                // without app name and version.
                String appVersion = "";
                String appName = "";

                final PackageManager pm = this.getPackageManager();
                try {
                    final PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
                    appVersion = pi.versionName;
                    appName = pi.packageName;
                } catch (final PackageManager.NameNotFoundException e) {
                    Log.e(getClass().getName(), "Error getting application name and version");
                }

                final CrashInfo crashInfo = new CrashInfo(crashException, stacktrace, appVersion, appName, phoneModel, androidVersion, this);
                BugReportSender.send(crashInfo, callback);
            } else {
                callback.call(true);
            }
        } catch (Exception e) {
            Log.i(getClass().getName(), "Error sending bugreport");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The cache is cleared on every pause and again on destroy, in addition to before each
        // restart.
        Terminator.clearCache(this, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Terminator.clearCache(this, false);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored here, and onKeyDown below also consumes the back key, so it cannot
        // dismiss the crash screen.
        return;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // disable backbutton
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Texts and click listeners are set again on every resume; setOnClickListener replaces the
        // previous listener, so buttons never fire twice.
        final TextView exeptionTitle = (TextView)findViewById(R.id.exeptionTitle);
        exeptionTitle.setText(getString(R.string.exception_title, getResources().getString(R.string.app_name)));

        final TextView exeptionBody = (TextView)findViewById(R.id.exeptionBody);
        exeptionBody.setText(getString(R.string.exception_text, getResources().getString(R.string.app_name), getString(R.string.exception_retain_tabs)));

        final Button cleanRestartButton = (Button)findViewById(R.id.cleanrestart_button);
        cleanRestartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cleanRestart();
            }
        });

        final Button retainTabsButton = (Button)findViewById(R.id.retaintabs_button);
        retainTabsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retainTabs();
            }
        });

    }
}
