/*
 * Turns a string-array resource into plain text rows and reports taps by index: getView builds or
 * recycles a TextView and stores its position as the tag, and the adapter itself, registered as
 * every new row's click listener, reads that tag back in onClick and passes it to the callback
 * given through setCallback.
 */
package nu.draranor.inbrowser.lib.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Lists the entries of a string array, one clickable row each. A click hands the row's index to
 * the callback.
 */
public class ButtonItemAdapter extends BaseAdapter implements View.OnClickListener {

    public interface Callback {
        void onItemClicked(int index);
    }

    private final Context context;
    private final CharSequence[] items;
    private Callback callback;

    public ButtonItemAdapter(Context context, int arrayRes) {
        this.context = context;
        // Read once; getCount, getItem and getView all index this array, so positions run from 0
        // to length - 1.
        this.items = context.getResources().getTextArray(arrayRes);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public CharSequence getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) convertView;
        if (row == null) {
            // The row is built in code: a padded text line with the theme's pressed background.
            row = new TextView(context);
            // 16 dp in pixels, e.g. 32 at density 2.0.
            int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
            row.setPadding(padding, padding, padding, padding);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            TypedValue background = new TypedValue();
            if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true)) {
                row.setBackgroundResource(background.resourceId);
            }
            row.setOnClickListener(this);
        }
        row.setText(items[position]);
        // Set on every call, not only for new rows, since a recycled row still carries the index
        // of the row it showed before.
        row.setTag(position);
        return row;
    }

    @Override
    public void onClick(View v) {
        // Taps before setCallback are dropped.
        if (callback != null) {
            callback.onItemClicked((Integer) v.getTag());
        }
    }
}
