/*
 * Answers a broadcast that asks for the current page URL. onReceive writes the URL, an autofill
 * flag and a newly generated reply action name into both the result extras and the incoming
 * intent. It then registers a LastpassBroadcastReciever that listens on that action. Registered
 * responders are kept in a static list so that clearRecivers can unregister all of them when a
 * reply arrives.
 */
package nu.draranor.inbrowser.lib.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;
import java.util.UUID;

import nu.draranor.inbrowser.lib.controller.TabController;
import nu.draranor.inbrowser.util.Strings;

public class ReadURLBroadcastReciever extends BroadcastReceiver {
    private String intentNamePrefix;
    private TabController tabController;
    /**
     * Static, so responders from every instance share one list. Entries are added in onReceive and
     * removed only by clearRecivers.
     */
    private static ArrayList<LastpassBroadcastReciever> registeredRecievers = new ArrayList<>();

    public ReadURLBroadcastReciever(TabController tabController, String intentName) {
        this.tabController = tabController;
        intentNamePrefix = intentName;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        long time = System.nanoTime();
        Random random = new Random();
        long randomNumber = random.nextLong();
        // The bitwise AND of the nanosecond clock and a random long, followed by a random UUID,
        // gives each request its own reply action name of the form prefix.<number><uuid>.
        long timeRandom = time & randomNumber;
        String intentName = intentNamePrefix + "." + String.valueOf(timeRandom) + UUID.randomUUID();

        // getResultExtras(true) creates an empty bundle if none exists, so the put calls below
        // never act on null. Values placed here go back to the sender of an ordered broadcast.
        Bundle bundle = getResultExtras(true);
        String currentURL = "";
        if (tabController != null) {
            currentURL = tabController.getCurrentURL();
        }
        // Without a URL, no responder is registered and the sender receives url "error" instead.
        if (!Strings.isNullOrEmpty(currentURL)) {
            bundle.putString("url", currentURL);
            intent.putExtra("url", currentURL);
            bundle.putBoolean("autofill", true);
            intent.putExtra("autofill", true);
            bundle.putString("i", intentName);
            intent.putExtra("i", intentName);

            // Register a responder.
            LastpassBroadcastReciever lastpassBroadcastReciever = new LastpassBroadcastReciever(tabController);
            // The responder shares this receiver's tab controller. It is registered on the context
            // passed in, and clearRecivers must later be given a context that can unregister it.
            context.registerReceiver(lastpassBroadcastReciever, new IntentFilter(intentName));
            registeredRecievers.add(lastpassBroadcastReciever);
        } else {
            bundle.putString("url", "error");
            intent.putExtra("url", "error");
        }
    }

    public static void clearRecivers(final Context context) {
        for (Iterator<LastpassBroadcastReciever> iterator = registeredRecievers.iterator(); iterator.hasNext(); ) {
            LastpassBroadcastReciever broadcastReciever = iterator.next();
            // Unregistering a receiver that is not registered throws IllegalArgumentException. The
            // exception is logged and the entry is still removed, so the list always ends empty.
            try {
                context.unregisterReceiver(broadcastReciever);
            } catch (IllegalArgumentException e) {
                Log.e(ReadURLBroadcastReciever.class.getName(), "Error unregister LastPass reciever ", e);
            }
            iterator.remove();
        }
    }
}
