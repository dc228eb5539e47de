/*
 * Lists search suggestion strings in rows that hold a text and an add button, sending a tap on the
 * text to searchCallback and a tap on the button to addSuggestionCallback. Each row's two
 * listeners are created once, when the row is inflated, and read the row's current position from
 * the view tag that every getView call rewrites, so recycled rows report the suggestion they now
 * show.
 */
package nu.draranor.inbrowser.lib.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

import nu.draranor.inbrowser.lib.R;
import nu.draranor.inbrowser.util.Callback;

public class SuggestionAdapter extends ArrayAdapter<String> {
    private Callback<String> addSuggestionCallback;
    private Callback<String> searchCallback;
    private int resourceId;
    private Context context;
    private List<String> results;

    public SuggestionAdapter(Context context, int resource, List<String> suggestions,
                             Callback<String> addSuggestionCallback, Callback<String> searchCallback) {
        super(context, resource, suggestions);

        this.resourceId = resource;
        this.context = context;
        this.results = suggestions;
        this.addSuggestionCallback = addSuggestionCallback;
        this.searchCallback = searchCallback;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        SuggestionHolder holder;
        if(row == null) {
            // Casting the context to Activity requires the adapter to be built with an Activity
            // context.
            LayoutInflater layoutInflater = ((Activity) context).getLayoutInflater();
            row = layoutInflater.inflate(resourceId, parent, false);
            holder = new SuggestionHolder();
            holder.textView = (TextView) row.findViewById(R.id.searchtext);
            holder.button = (ImageButton) row.findViewById(R.id.addsuggestionbutton);

            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view instanceof ImageButton) {
                        // The tag holds the position set by the last getView, and the suggestion
                        // is looked up in the same list the adapter was built with.
                        int pos = (Integer) view.getTag();
                        String suggestion =  results.get(pos);

                        addSuggestionCallback.call(suggestion);
                    }
                }
            });

            holder.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view instanceof TextView) {
                        int pos = (Integer) view.getTag();
                        String suggestion =  results.get(pos);

                        searchCallback.call(suggestion);
                    }
                }
            });

            row.setTag(holder);
        } else {
            holder = (SuggestionHolder) row.getTag();
        }

        String suggestion = results.get(position);
        holder.textView.setText(suggestion);
        // Tags are set on every bind, recycled rows included, so the listeners made at inflation
        // read the position of the suggestion the row shows now.
        holder.textView.setTag(position);
        holder.button.setTag(position);

        return row;
    }

    static private class SuggestionHolder {
        private TextView textView;
        private ImageButton button;
    }
}
