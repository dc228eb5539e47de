/*
 * Feeds the tab drawer's list with one row per tab, showing a spinner or favicon, the title and a
 * shortened URL, and marking the focused tab. update() rebuilds the rows from the tab controller.
 * getView() binds each row and registers a callback that repaints that same row when the tab's
 * data changes. A click on a row refocuses that tab and closes the drawer. Each row view is tagged
 * with its tab's id, and both the callback and the highlight step compare against that tag to tell
 * whether a recycled row still shows the tab they were made for.
 */
package nu.draranor.inbrowser.lib.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.UUID;

import nu.draranor.inbrowser.lib.R;
import nu.draranor.inbrowser.lib.controller.TabController;
import nu.draranor.inbrowser.lib.model.Tab;
import nu.draranor.inbrowser.lib.model.TabData;
import nu.draranor.inbrowser.util.Callback;
import nu.draranor.inbrowser.util.DomainUtils;
import nu.draranor.inbrowser.util.Strings;
import nu.draranor.inbrowser.util.UrlUtils;

public class TabListAdapter extends ArrayAdapter<Tab> {

	/**
	 * The same list handed to the superclass, so the clear() and add() calls in update() change
	 * what getView() reads by position.
	 */
	private List<Tab> tabs;
	private Activity context;
	private TabController tabController;
	private DrawerLayout drawerLayout;
	/**
	 * Last animation picked up by startSpinner or stopSpinner; one field serves all rows, so it
	 * refers to the most recently touched spinner.
	 */
	private AnimationDrawable spinnerAnimation;
	/**
	 * Lock object only; update() and the highlight step synchronize on it so a row is not styled
	 * while the list is being rebuilt.
	 */
	private Object tabHighlight = new Object();

	public TabListAdapter(Activity context, DrawerLayout drawerLayout, List<Tab> tabs, TabController tabController) {
		super(context, R.layout.tab_list_layout, tabs);
		this.context = context;
		this.drawerLayout = drawerLayout;
		this.tabs = tabs;
		this.tabController = tabController;
	}

	/**
	 * Empties the adapter and signals that the old data is invalid. It then re-adds every tab the
	 * controller currently holds, in the controller's order, and signals a change, all under the
	 * highlight lock.
	 */
	public void update() {
		synchronized (tabHighlight) {
			clear();
			notifyDataSetInvalidated();
			for (int i = 0; i < tabController.getTabs().size(); i++) {
				add(tabController.getTabs().get(i));
			}
			notifyDataSetChanged();
			return;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			v = context.getLayoutInflater().inflate(R.layout.tab_list_item, null);
		}

		// The position indexes the adapter's list, so this relies on update() having matched that
		// list to the controller's tabs.
		Tab tab = tabs.get(position);

		// A new callback is added on every bind, so one tab may collect several; each checks the
		// row's tag before painting, so one left on a row that now shows another tab does nothing.
		tab.addTitleUpdatedCallback(new CallbackImplementation(v, tab));

		ImageView favIcon = (ImageView) v.findViewById(R.id.tab_favicon);
		ImageView spinner = (ImageView) v.findViewById(R.id.tab_spinner);
		TextView title = (TextView) v.findViewById(R.id.tab_title);
		TextView url = (TextView) v.findViewById(R.id.tab_url);

		if (tab.isLoading()) {	
			spinner.setVisibility(View.VISIBLE);
			favIcon.setVisibility(View.GONE);
			startSpinner(spinner);
		} else {
			stopSpinner(spinner);
			spinner.setVisibility(View.GONE);
			favIcon.setVisibility(View.VISIBLE);
			favIcon.setImageBitmap(tab.getFavicon());
		}

		title.setText(tab.getTitle());

		url.setText(getUrl(tab.getUrl()));

		// The tag ties this row to its tab; CallbackImplementation and hightlightFocusedTab
		// compare it with the tab id.
		v.setTag(tab.getTabId());
		v.setOnClickListener(new TabSelectionClickListener(tab));
		// Returning true marks the long press as handled, so releasing it does not also fire the
		// row's click listener.
		v.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Consume long clicks on the tab.
				return true;
			}
		});

		hightlightFocusedTab(v, tab);

		return v;
	}

	/**
	 * Resets both text colours, then under the lock picks one of two styles. The row gets the
	 * highlight background, extra left padding and the selected round-button background only when
	 * the controller's focused id, this tab's id and the row tag all agree and more than one tab
	 * exists. Any other row gets a white background and no left padding, so with a single tab the
	 * row is never highlighted, even when focused.
	 */
	private void hightlightFocusedTab(View v, Tab tab) {
		TextView text = (TextView) v.findViewById(R.id.tab_title);
		text.setTextColor(context.getResources().getColor(R.color.black_text));

		TextView txtLink = (TextView) v.findViewById(R.id.tab_url);
		txtLink.setTextColor(context.getResources().getColor(R.color.link_shade));

		LinearLayout roundButton = (LinearLayout) v.findViewById(R.id.roundButtonBackground);

		synchronized (tabHighlight) {
			if (tabController.getFocusedTabId().equals(tab.getTabId()) && getTagAsUUID(v).equals(tab.getTabId()) && tabs.size() > 1) {
				v.setBackgroundResource(R.drawable.button_highlight);
				v.setPadding(v.getResources().getDimensionPixelOffset(R.dimen.tablist_padding),
						v.getResources().getDimensionPixelOffset(R.dimen.tablist_padding_topbottom),
						0,
						v.getResources().getDimensionPixelOffset(R.dimen.tablist_padding_topbottom));

				roundButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.roundbutton_tab_selected));
			} else {
				v.setBackgroundColor(Color.WHITE);
				v.setPadding(0, 
						v.getResources().getDimensionPixelOffset(R.dimen.tablist_padding_topbottom),
						0,
						v.getResources().getDimensionPixelOffset(R.dimen.tablist_padding_topbottom));

				roundButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.roundbutton_tab));
			}
		}
	}

	/**
	 * Returns the row tag when it is a UUID, otherwise a fixed constant UUID, so callers can use
	 * equals() without a null or type check.
	 */
	private UUID getTagAsUUID(View view) {
		return view.getTag() != null && view.getTag() instanceof UUID ? (UUID)view.getTag() :
			UUID.fromString("00000000-0000-0000-0000-000000000000");
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/**
	 * A null or empty URL shows as an empty line; any other URL has its punycode and IDN form
	 * handled before UrlUtils formats it for display.
	 */
	private String getUrl(String url) {
		if (Strings.isNullOrEmpty(url)) {
			return "";
		}
		return UrlUtils.formatUrlToHiddenOrGetKeyWordsFromSearch(DomainUtils.fixPunycodeAndIdnInUrl(url));
	}

	/**
	 * Sets the loading drawable and starts it through post(), so the start runs later from the
	 * view's UI queue rather than during this bind.
	 */
	private void startSpinner(ImageView spinner) {
		spinner.setImageResource(R.drawable.loading);
		spinnerAnimation = (AnimationDrawable)spinner.getDrawable();
		final AnimationDrawable animation = spinnerAnimation;

		spinner.post(new Runnable() {
			@Override
			public void run() {
				animation.start();
			}
		});
	}

	/**
	 * Stops the loading drawable just set on this spinner; both callers hide the spinner and show
	 * the favicon in the same step.
	 */
	private void stopSpinner(ImageView spinner) {
		spinner.setImageResource(R.drawable.loading);
		spinnerAnimation = (AnimationDrawable)spinner.getDrawable();
		spinnerAnimation.stop();
	}

	/**
	 * Repaints one row when its tab's data changes: title, spinner or favicon, URL and highlight.
	 * It keeps the row and tab from the bind that created it. When the data carries no favicon,
	 * the launcher icon is shown instead.
	 */
	private final class CallbackImplementation implements Callback<TabData> {

		private Tab tab;
		private View v;

		public CallbackImplementation(View v, Tab tab) {
			this.v = v;
			this.tab = tab;
		}

		@Override
		public void call(TabData tabData) {
			// A recycled row that now shows another tab is left to that tab.
			if (!getTagAsUUID(v).equals(tab.getTabId())) {
				return;
			}
			TextView title = (TextView) v.findViewById(R.id.tab_title);
			TextView url = (TextView) v.findViewById(R.id.tab_url);
			ImageView favIcon = (ImageView) v.findViewById(R.id.tab_favicon);
			ImageView spinner = (ImageView) v.findViewById(R.id.tab_spinner);

			title.setText(tabData.getTitle());

			// The loading state is read from the tab itself, while the title, favicon and URL come
			// from the TabData passed in.
			if (tab.isLoading()) {
				spinner.setVisibility(View.VISIBLE);
				favIcon.setVisibility(View.GONE);
				startSpinner(spinner);
			} else {
				spinner.setVisibility(View.GONE);
				favIcon.setVisibility(View.VISIBLE);
				stopSpinner(spinner);
				if (tabData.getFavicon() == null) {
					Bitmap defaultIcon = BitmapFactory.decodeResource(v.getResources(), R.mipmap.ic_launcher);
					favIcon.setImageBitmap(defaultIcon);
				} else {
					favIcon.setImageBitmap(tabData.getFavicon());
				}
			}

			url.setText(getUrl(tabData.getUrl()));

			hightlightFocusedTab(v, tab);
		}

	}

	/**
	 * A click rebuilds the list, focuses this row's tab and closes every open drawer, in that
	 * order.
	 */
	private final class TabSelectionClickListener implements View.OnClickListener {

		private final Tab tab;

		private TabSelectionClickListener(Tab tab) {
			this.tab = tab;
		}

		@Override
		public void onClick(View v) {
			TabListAdapter.this.update();
			tab.setFocus();
			drawerLayout.closeDrawers();
		}
	}
}
