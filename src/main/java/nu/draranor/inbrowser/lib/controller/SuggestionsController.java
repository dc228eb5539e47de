package nu.draranor.inbrowser.lib.controller;

import android.os.Build;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import nu.draranor.inbrowser.lib.R;
import nu.draranor.inbrowser.lib.adapter.SuggestionAdapter;
import nu.draranor.inbrowser.lib.async.SuggestionsAsyncTask;
import nu.draranor.inbrowser.lib.widget.SuggestionView;
import nu.draranor.inbrowser.util.Callback;
import nu.draranor.inbrowser.util.SuggestionsCallback;

/**
 * Swaps the webview holder for the suggestion list; the code keeps only one of the two visible at
 * a time.
 */
public class SuggestionsController {
    // The Result-array holding the displayed search-results.
    private List<String> currentResults;
    private boolean suggestionSelected;
    public boolean isSuggestionsShowing = false;
    public boolean isAsyncTaskCanceled = true;
    private SuggestionView suggestionView;
    private RelativeLayout webviewholder;
    private ArrayAdapter arrayAdapter;
    private TopbarController topbarController;
    private SuggestionsAsyncTask suggestionsAsyncTask;

    /**
     * Constructor for the SuggestionsController.
     * just inits fields.
     */

    public SuggestionsController(RelativeLayout webviewholder, SuggestionView suggestionView, final TopbarController topbarController) {
        this.webviewholder = webviewholder;
        this.suggestionView = suggestionView;
        this.topbarController = topbarController;
        currentResults = new LinkedList<>();
        // Create ArrayAdapter which contains Suggestions
        arrayAdapter = new SuggestionAdapter(suggestionView.getContext(), R.layout.suggestions_layout, currentResults, new Callback<String>() {
            @Override
            public void call(String t) {
                suggestionSelected = true;
                isSuggestionsShowing = true;
                //Set current ArrayAdapter selected Suggestion to Topbar-EditText
                topbarController.setTextWithoutTriggerSuggestions(t + " ");
                sendSuggestion(t);
            }
        }, new Callback<String>() {
            @Override
            public void call(String t) {
                suggestionSelected = true;
                isSuggestionsShowing = false;
                //Set current ArrayAdapter selected Suggestion to Topbar-EditText
                topbarController.setTextWithoutTriggerSuggestions(t);
                hideSuggestions();
                topbarController.search();
            }
        });
        // Assign adapter to ListView
        suggestionView.setAdapter(arrayAdapter);
    }


    /**
     * Creates a suggestions task for the input string.
     * Its results are handled by the updateResult callback method.
     *
     * @param query The query to start the search.
     */

    public void sendSuggestion(final String query) {
        suggestionSelected = false;
        isSuggestionsShowing = true;
        // A task is only created above API 8 and while canSuggestionsStartAsyncTasks(true) is in
        // effect; otherwise no new results arrive.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO && !isAsyncTaskCanceled) {
            suggestionsAsyncTask = new SuggestionsAsyncTask(query, new SuggestionsCallback<Collection<String>>() {
                @Override
                public void call(Collection<String> t) {
                    updateResult(t);
                }
            });
        }
    }

    /**
     * Callback to the updateSuggestions method.
     * The countent will be shown in the ListView
     */
    public void updateResult(Collection<String> t) {
        // An empty result clears the list and brings the webview back.
        if (t.isEmpty()) {
            currentResults.clear();
            arrayAdapter.notifyDataSetChanged();
            hideSuggestions();
        } else {
            // Results that arrive after a suggestion was picked or the list was hidden are
            // dropped, so a late response cannot reopen the list.
            if (!suggestionSelected) {
                currentResults.clear();
                currentResults.addAll(t);
                //Notfiy the ArrayAdapter that He new Data is in CurrentResults
                arrayAdapter.notifyDataSetChanged();
                suggestionView.setVisibility(View.VISIBLE);
                // INVISIBLE keeps the webview's layout space while the list covers it.
                webviewholder.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Sets whether suggestions are allowed to start async tasks.
     */

    public void canSuggestionsStartAsyncTasks(boolean choice) {
        if (choice) {
            isAsyncTaskCanceled = false;
        } else {
            isAsyncTaskCanceled = true;
        }
    }

    /**
     * Hides the Suggestions and displays the Webview again
     */
    public void hideSuggestions() {
        webviewholder.setVisibility(View.VISIBLE);
        suggestionView.setVisibility(View.GONE);
        // Also makes updateResult ignore any results still pending.
        suggestionSelected = true;
        isSuggestionsShowing = false;
    }


    /**
     * Hides the suggestions Listview.
     * <p/>
     * Should be called when switching to immersive mode.
     */
    public void hideImmersive() {
        hideSuggestions();
    }
}
