/*
 * Serializable snapshot of the open tabs and the id of the active one. getOpenTabs returns a
 * read-only view over the stored list, and hasActiveTab reports whether an active id was given.
 */
package nu.draranor.inbrowser.lib.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class RetainTabsModel implements Serializable {

	private ArrayList<TabItem> openTabs;
	private UUID activeTab;

	public RetainTabsModel(ArrayList<TabItem> openTabs, UUID activeTab) {
		this.openTabs = openTabs;
		this.activeTab = activeTab;
	}

	public UUID getActiveTab() {
		return activeTab;
	}

	public List<TabItem> getOpenTabs() {
		return Collections.unmodifiableList(openTabs);
	}

	public boolean hasTabs() {
		return !openTabs.isEmpty();
	}

	public boolean hasActiveTab() {
		return activeTab != null;
	}

}
