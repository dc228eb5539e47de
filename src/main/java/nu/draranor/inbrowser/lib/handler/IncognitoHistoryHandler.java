/*
 * Replaces the history behaviour inherited from TabHistoryHandler with no-ops: getHistory always
 * returns an empty, immutable list, and updateItem, removeItem and clearHistory do nothing, so
 * callers see no tab history.
 */
package nu.draranor.inbrowser.lib.handler;

import android.content.Context;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import nu.draranor.inbrowser.lib.model.TabItem;

public class IncognitoHistoryHandler extends TabHistoryHandler {

    public IncognitoHistoryHandler(Context context) {
        super(context);
    }

    @Override
    public List<TabItem> getHistory() {
        return Collections.emptyList();
    }

    @Override
    public void updateItem(UUID tabId, String url, String title) { }

    @Override
    public void removeItem(UUID tabId) { }

    @Override
    public void clearHistory() { }
}
