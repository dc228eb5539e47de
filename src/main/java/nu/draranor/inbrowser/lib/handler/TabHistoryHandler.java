/*
 * Keeps a persisted record of tabs by id, built on the inherited load, contains, update, add,
 * delete and clear operations. Every public method catches and logs exceptions, so storage errors
 * never reach callers and a failed read simply yields an empty history.
 */
package nu.draranor.inbrowser.lib.handler;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import nu.draranor.inbrowser.lib.model.TabItem;

public class TabHistoryHandler extends PersistenceHandler {

    private static final String TAG = TabHistoryHandler.class.getName();

    public TabHistoryHandler(Context context) {
        super(context);
    }

    /**
     * If loading fails the empty list is sorted and returned; results are ordered by TabItem's
     * natural ordering and cannot be modified by callers.
     */
    public List<TabItem> getHistory() {
        List<TabItem> history = new ArrayList<TabItem>();
        try {
            history = new ArrayList<TabItem>(load());
        } catch (Exception ex) {
            Log.e(TAG, " Error getting run-in-background-history.", ex);
        }

        Collections.sort(history);

        return Collections.unmodifiableList(history);
    }

    /**
     * Acts as an upsert: an existing tab id has its url and title replaced, and an unknown one
     * gets a new entry.
     */
    public void updateItem(UUID tabId, String url, String title) {
        try {
            if (this.contains(tabId)) {
                this.update(tabId, url, title);
            } else {
                // The timestamp is in whole seconds since the epoch, since it is milliseconds
                // divided by 1000.
                TabItem item = new TabItem(url, title, System.currentTimeMillis() / 1000l, tabId);
                this.add(item);
            }
        } catch (Exception ex) {
            Log.e(TAG, " Error updating run-in-background-history.", ex);
        }
    }

    public void removeItem(UUID tabId) {
        try {
            this.delete(tabId);
        } catch (Exception ex) {
            Log.e(TAG, " Error updating run-in-background-history.", ex);
        }
    }

    public void clearHistory() {
        Log.d(TAG, "removing all history");
        try {
            this.clear(null);
        } catch (Exception ex) {
            Log.e(TAG, " Error clearing run-in-background-history.", ex);
        }
    }
}
