package nu.draranor.inbrowser.lib.model;

import android.graphics.Bitmap;

/**
 * One entry of a tab's back/forward history.
 */
public class TabsHistoryItem {

	public String title;
	public String url;
	public Bitmap favicon;

	public TabsHistoryItem(String title, String url, Bitmap favicon) {
		this.title = title;
		this.url = url;
		this.favicon = favicon;
	}
}
