/*
 * Shows TabsHistoryItem entries as rows of title, formatted URL and favicon, using the tab list
 * item layout with its overflow button hidden. getUrl returns the stored URL of the entry at a
 * position, not the formatted text shown in the row.
 */
package nu.draranor.inbrowser.lib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import nu.draranor.inbrowser.lib.R;
import nu.draranor.inbrowser.lib.model.TabsHistoryItem;
import nu.draranor.inbrowser.util.UrlUtils;

public class TabHistoryAdapter extends ArrayAdapter<TabsHistoryItem> {
    public TabHistoryAdapter(Context context, ArrayList<TabsHistoryItem> tabitems) {
        // A resource id of 0 is passed because getView inflates tab_list_item itself and does not
        // use the superclass's view.
        super(context, 0, tabitems);
    }

    public String getUrl(int position) {
        TabsHistoryItem tab = getItem(position);
        return tab.url;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TabsHistoryItem tab = getItem(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.tab_list_item, parent, false);
        }

        TextView tabTitle = (TextView) convertView.findViewById(R.id.tab_title);
        TextView tabUrl = (TextView) convertView.findViewById(R.id.tab_url);
        ImageView tabIcon = (ImageView) convertView.findViewById(R.id.tab_favicon);

        convertView.findViewById(R.id.tabsOverflowButtonHolder).setVisibility(View.GONE);

        // Set a fixed right margin on the title and URL
        ViewGroup.MarginLayoutParams tabTitleMargins = (ViewGroup.MarginLayoutParams) tabTitle.getLayoutParams();
        // setMargins takes pixels, so the right margin is 30 px at any screen density, while left,
        // top and bottom keep the layout's values.
        tabTitleMargins.setMargins(tabTitleMargins.leftMargin, tabTitleMargins.topMargin, 30, tabTitleMargins.bottomMargin);

        ViewGroup.MarginLayoutParams tabUrlMargins = (ViewGroup.MarginLayoutParams) tabUrl.getLayoutParams();
        tabUrlMargins.setMargins(tabUrlMargins.leftMargin, tabUrlMargins.topMargin, 30, tabUrlMargins.bottomMargin);

        // The URL text passes through UrlUtils before display, while getUrl returns it unchanged.
        tabUrl.setText(UrlUtils.formatUrlToHiddenOrGetKeyWordsFromSearch(tab.url));
        tabTitle.setText(tab.title);

        try {
            // A null favicon clears the icon of a recycled row, and errors while setting it are ignored.
            if (tab.favicon != null) {
                tabIcon.setImageBitmap(tab.favicon);
            } else {
                tabIcon.setImageDrawable(null);
            }
        } catch (Exception e) {

        }

        return convertView;
    }
}
