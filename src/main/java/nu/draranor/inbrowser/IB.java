/*
 * Android application class that, on process start, initializes BrowserVersion and then
 * PreferencesHandler with the application context, and turns on Crashlytics crash reporting
 * through Fabric only on Froyo or later.
 */
package nu.draranor.inbrowser;

import android.app.Application;
import android.os.Build;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import nu.draranor.inbrowser.lib.handler.PreferencesHandler;
import nu.draranor.inbrowser.util.BrowserVersion;

public class IB extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        BrowserVersion.Initalize(this);
        PreferencesHandler.initalize(this);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
            Fabric.with(this, new Crashlytics());
    }
}
