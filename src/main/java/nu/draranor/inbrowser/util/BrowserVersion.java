/*
 * Holds edition and version information for the whole process as static state. Initalize derives
 * the edition from the package name and builds the version number from the package manager, and
 * the setters let other code overwrite either string. getVersion throws until Initalize has run,
 * while the name and number getters just return null before then.
 */
package nu.draranor.inbrowser.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class BrowserVersion {

    /**
     * Each edition's toString returns its short tag, so POCKETBROWSER prints "pb" rather than the
     * constant name.
     */
    public enum Version {
        BETA("beta"),
        POCKETBROWSER("pb"),
        FULL("full");

        private String string;

        Version(String string) {
            this.string = string;
        }

        @Override
        public String toString() {
            return string;
        }
    }

    private static Version version;
    private static String versionname;

    public static void setVersionname(String name) {
        versionname = name;
    }

    public static String getVersionname() {
        return versionname;
    }

    private static String versionnumber;

    public static void setVersionNumber(String vnumber) {
        versionnumber = vnumber;
    }

    public static String getVersionNumber() {
        return versionnumber;
    }

    @SuppressLint("DefaultLocale")
    public static void Initalize(Context context) {
        // The "beta" test runs first, so a package name holding both "beta" and "pocket" counts as
        // BETA. Matching is done on lower case, so the case of the package name doesn't matter.
        if (context.getPackageName().toLowerCase().contains("beta")) {
            version = Version.BETA;
            BrowserVersion.setVersionname("InBrowser Beta");
        } else if (context.getPackageName().toLowerCase().contains("pocket")) {
            version = Version.POCKETBROWSER;
            BrowserVersion.setVersionname("PocketBrowser");
        } else {
            version = Version.FULL;
            BrowserVersion.setVersionname("InBrowser");
        }
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // E.g. versionName "2.1" and versionCode 45 give "2.1 (45)". If the lookup fails, the
            // number keeps its earlier value, which is null if it was never set.
            BrowserVersion.setVersionNumber(pInfo.versionName + " (" + pInfo.versionCode + ")");
        } catch (Exception e) {
            Log.d("IB", e.getMessage());
        }
    }

    public static Version getVersion() {
        if (version == null)
            throw new IllegalStateException("Please initalize BrowserVersion first before using it");

        return version;
    }
}
