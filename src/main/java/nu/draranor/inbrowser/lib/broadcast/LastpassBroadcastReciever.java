/*
 * Receives a reply broadcast that carries a script and loads it into the web view of the currently
 * focused tab. Each reply first unregisters every responder registered by
 * ReadURLBroadcastReciever, so one reply ends all pending waits.
 */
package nu.draranor.inbrowser.lib.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import nu.draranor.inbrowser.lib.controller.TabController;
import nu.draranor.inbrowser.util.Strings;

public class LastpassBroadcastReciever extends BroadcastReceiver {
    private TabController tabController;

    public LastpassBroadcastReciever(TabController tabController) {
        this.tabController = tabController;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        ReadURLBroadcastReciever.clearRecivers(context);

        // The script is read from the intent extras first. If it is missing or empty there, it is
        // read from the ordered-broadcast result extras.
        String result = "";

        if (intent.getExtras() != null) {
            result = intent.getExtras().getString("script");
        }
        if (Strings.isNullOrEmpty(result)) {
            result = getResultExtras(true).getString("script");
        }

        // Nothing is loaded when there is no tab controller, no script, or no focused web view.
        // The script string is passed to loadUrl unchanged.
        if (tabController != null && !Strings.isNullOrEmpty(result)) {
            if (tabController.getCurrentFocusedTabWebview() != null) {
                tabController.getCurrentFocusedTabWebview().loadUrl(result);
            }
        }
    }
}
