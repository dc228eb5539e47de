package nu.draranor.inbrowser.util;

import android.content.Context;
import android.util.Log;

import info.guardianproject.netcipher.proxy.OrbotHelper;
import info.guardianproject.netcipher.web.WebkitProxy;

/**
 * Holds the result of the last Tor check and hands proxy set-up and the Orbot install check on to
 * NetCipher.
 */
public class Tor {

    private static boolean isTorActive = false;

    public static boolean isOrbotRunning() {
        return isTorActive;
    }

    public static void setIsTorActive(boolean active) {
        isTorActive = active;
    }

    public static boolean isOrbotInstalled(Context context) {
        return OrbotHelper.isOrbotInstalled(context);
    }

    /**
     * Routes the app's WebView traffic through the given HTTP proxy (NetCipher needs a WebView
     * only below API 13, and reads the Application's fields, so it gets the application context).
     * Failures are logged and give false.
     */
    public static boolean setProxy(Context context, String host, int port, String appClassName) {
        try {
            return WebkitProxy.setProxy(appClassName, context.getApplicationContext(), null, host, port);
        } catch (Exception e) {
            Log.d("Tor", "Unable to set proxy: " + e.getMessage());
            return false;
        }
    }
}
