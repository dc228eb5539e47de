/*
 * Serializable record of a saved tab: URL, title, creation time and tab id. equals and hashCode
 * compare all four fields, treating two nulls as equal. compareTo orders by creation time alone,
 * so two items can compare as 0 yet be unequal.
 */
package nu.draranor.inbrowser.lib.model;

import java.io.Serializable;
import java.util.UUID;

public class TabItem implements Serializable, Comparable<TabItem>{

	private String url;
	private String title;
	private final long dateCreated;
	private final UUID tabId;
	
	public TabItem(String url, String title, long date, UUID tabId) {
		this.url = url;
		this.title = title;
		this.dateCreated = date;
		this.tabId = tabId;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getUrl() {
		return url;
	}	
	public long getDateCreated() {
		return dateCreated;
	}
	public UUID getTabId() {
		return tabId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit time into an int by XOR of its high and low halves; for example, 2^32 +
		// 5 gives 1 ^ 5 = 4.
		result = prime * result + (int) (dateCreated ^ (dateCreated >>> 32));
		result = prime * result + ((tabId == null) ? 0 : tabId.hashCode());
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		result = prime * result + ((url == null) ? 0 : url.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TabItem other = (TabItem) obj;
		if (dateCreated != other.dateCreated)
			return false;
		if (tabId == null) {
			if (other.tabId != null)
				return false;
		} else if (!tabId.equals(other.tabId))
			return false;
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		if (url == null) {
			if (other.url != null)
				return false;
		} else if (!url.equals(other.url))
			return false;
		return true;
	}

	@Override
	public int compareTo(TabItem another) {
		// Long.compare avoids the overflow that subtracting two timestamps could cause; earlier
		// items sort first.
		return Long.compare(this.getDateCreated(), another.getDateCreated());
	}

	@Override
	public String toString() {
		return "TabItem [url=" + url + ", title=" + title + ", dateCreated="
				+ dateCreated + ", tabId=" + tabId + "]";
	}
	
}
