/*
 * Menu entry pairing a styled title and an icon resource id with the listener to run when the
 * entry is clicked.
 */
package nu.draranor.inbrowser.lib.model;

import android.text.SpannableString;

public class MenuModel {

	/**
	 * Callback taking no arguments, run when the entry is chosen.
	 */
	public interface ClickListerner {
		void onClick();
	}

	private SpannableString title;
	private int iconResource;
	private ClickListerner clickListerner;

	public MenuModel(SpannableString title, int iconResource, ClickListerner clickListerner) {
		this.title = title;
		this.iconResource = iconResource;
		this.clickListerner = clickListerner;
	}

	public ClickListerner getClickListerner() {
		return clickListerner;
	}

	public int getIconResource() {
		return iconResource;
	}

	public SpannableString getTitle() {
		return title;
	}

}
