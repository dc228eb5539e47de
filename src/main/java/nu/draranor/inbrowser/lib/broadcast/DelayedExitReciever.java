/*
 * Exits the browser when a delayed-exit broadcast arrives, unless the exit has been canceled in
 * the meantime. setKillingActivity arms the exit with the activity to clear. setCancelExit disarms
 * it and tells the user with a snackbar. onReceive clears that activity's cache through
 * Terminator.clearCache while the exit is armed. The state is held in static fields, so every
 * instance shares a single pending exit.
 */
package nu.draranor.inbrowser.lib.broadcast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.widget.Toast;

import nu.draranor.inbrowser.lib.R;
import nu.draranor.inbrowser.lib.Terminator;
import nu.draranor.inbrowser.util.Utils;

public class DelayedExitReciever extends BroadcastReceiver {
    /**
     * Non-null means an exit is armed. setKillingActivity sets it, and setCancelExit resets it to
     * null.
     */
    private static Activity killingActivity = null;
    private static boolean canceled = false;

    public static void setKillingActivity(Activity activity) {
        killingActivity = activity;
        canceled = false;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (killingActivity != null) {
            if (!canceled) {
                canceled = false;
                Log.d(DelayedExitReciever.class.getName(), "Exiting browser from delay.");
                Toast.makeText(context, context.getString(R.string.rib_delayed_exited, context.getResources().getString(R.string.app_name)), Toast.LENGTH_LONG).show();
                Terminator.clearCache(killingActivity, true);
            }
        } else {
            // After a cancel, killingActivity is null and canceled is true, so the broadcast is
            // ignored silently. The error is logged only when no exit was armed and no cancel
            // happened.
            if (!canceled) {
                Log.e(getClass().getName(), "Failed to pause browser");
            }
        }
    }

    /**
     * Has an effect only while an exit is armed. A second call finds killingActivity null and
     * shows nothing.
     */
    public static void setCancelExit(Context context) {
        if (killingActivity != null) {
            Log.d(DelayedExitReciever.class.getName(), "Delayed exit canceled");
            killingActivity = null;
            Utils.showSnackBar(context.getResources().getString(R.string.rib_delayed_exit_canceled), Snackbar.LENGTH_LONG, null);
            canceled = true;
        }
    }
}
