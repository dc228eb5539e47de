package nu.draranor.inbrowser.lib.model;

import android.graphics.Bitmap;

/**
 * Title, URL and favicon of a tab, handed to the listeners when they change.
 */
public class TabData {

	private final String title;
	private final String url;
	private final Bitmap favicon;

	public TabData(String title, String url, Bitmap favicon) {
		this.title = title;
		this.url = url;
		this.favicon = favicon;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public Bitmap getFavicon() {
		return favicon;
	}
}
