/*
 * Turns an uncaught exception into a restart through a crash screen instead of a bare process
 * death. When a throwable arrives, it copies the controller's open tabs and focused tab into a
 * RetainTabsModel. It then starts CrashActivity with that model and the throwable in the intent
 * extras, and ends the process. The activity and controller are fixed at construction and are only
 * read.
 */
package nu.draranor.inbrowser.lib.handler;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.UUID;

import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.activity.CrashActivity;
import nu.draranor.inbrowser.lib.controller.TabController;
import nu.draranor.inbrowser.lib.model.RetainTabsModel;
import nu.draranor.inbrowser.lib.model.Tab;
import nu.draranor.inbrowser.lib.model.TabItem;
import nu.draranor.inbrowser.util.Strings;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private Activity activity;
    private TabController tabController;

    public ExceptionHandler(Activity activity, TabController tabController) {
        this.activity = activity;
        this.tabController = tabController;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.i(Inbrowser.TAG, "uncaughtExceptionHandler caught:", ex);
        ArrayList<TabItem> openTabs = new ArrayList<TabItem>();
        UUID focusedTab = null;

        // With no controller, an empty tab list and a null focused id are sent.
        if(tabController != null) {
            for (Tab tab : tabController.getTabs()) {
                // Only tabs with a real page are kept: null tabs, tabs with no URL and tabs on the
                // home URL are dropped.
                if (tab != null && !Strings.isNullOrEmpty(tab.getUrl()) && !tab.getUrl().equals(Inbrowser.HOME_URL)) {
                    TabItem tabItem = new TabItem(tab.getUrl(), tab.getTitle(), tab.getCreated(), tab.getTabId());
                    openTabs.add(tabItem);
                }
            }

            focusedTab = tabController.getFocusedTabId();
        }

        RetainTabsModel retainTabsModel = new RetainTabsModel(openTabs, focusedTab);

        Intent crashedIntent = new Intent(this.activity, CrashActivity.class);
        Bundle bundle = new Bundle();

        // putSerializable takes a Serializable, so both values must be serializable to cross into
        // the new activity.
        bundle.putSerializable("retainTabsModel", retainTabsModel);
        bundle.putSerializable("exception", ex);
        crashedIntent.putExtras(bundle);

        this.activity.startActivity(crashedIntent);
        // Exits with status 0 straight after asking for the crash screen.
        System.exit(0);
    }
}
