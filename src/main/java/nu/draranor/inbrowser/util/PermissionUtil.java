/*
 * Checks and requests runtime permissions, with the storage-write permission used for downloads
 * kept as a ready-made array.
 */
package nu.draranor.inbrowser.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;

import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.R;

public abstract class PermissionUtil {

    public static String[] WRITE_EXTERNAL_STORAGE_PERMISSION = {
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Below Android M, permissions are granted at install, so this returns true there. On M and
     * later, every listed permission must be granted, and an empty array also yields true.
     */
    public static boolean hasSelfPermission(Activity act, String[] permissions) {
        if (isMNC()) {
            for (String permission : permissions) {
                if (act.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean isMNC() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static void requestDownloadPermissions(Activity activity) {
        Utils.showSnackBar(activity.getResources()
                .getString(R.string.permission_download_explain,
                        activity.getResources().getString(R.string.app_name)),
                Snackbar.LENGTH_INDEFINITE, null);
        // The activity's onRequestPermissionsResult receives request code 1. The indefinite
        // snackbar explaining the request, with the app name filled in, is sent out before the
        // request.
        ActivityCompat.requestPermissions(activity,
                WRITE_EXTERNAL_STORAGE_PERMISSION,
                1);
        Inbrowser.mStartingActivity = true;
    }
}
