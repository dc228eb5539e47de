/*
 * Fetches search suggestions for a query through the OkHttp client and delivers them on the main
 * thread. The constructor does all the work. It builds the endpoint URL from the
 * ib.suggestions.endpoint property and the user's locale, cancels running calls that carry the
 * suggestion tag, and enqueues a new tagged request. The response handler parses a JSON array,
 * reads the nested array at index 1 as the suggestions, fills the results list and posts that list
 * to the callback.
 */
package nu.draranor.inbrowser.lib.async;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.LinkedList;

import nu.draranor.inbrowser.lib.handler.OkHttpHandler;
import nu.draranor.inbrowser.lib.handler.PreferencesHandler;
import nu.draranor.inbrowser.lib.handler.PropertiesHandler;
import nu.draranor.inbrowser.util.Strings;
import nu.draranor.inbrowser.util.SuggestionsCallback;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

public class SuggestionsAsyncTask {
    /**
     * Filled on the OkHttp worker thread and read by the main-thread callback. The same list
     * instance is handed to the callback every time.
     */
    private LinkedList<String> results = new LinkedList<>();
    // Tags used for OkHttp
    private String suggestionCallTag = "ibsuggestion";

    private SuggestionsCallback<Collection<String>> resultCallback;

    private String suggestionBaseUrl;

    public SuggestionsAsyncTask(String q, SuggestionsCallback<Collection<String>> resultCallback) {
        this.resultCallback = resultCallback;
        // A null or empty query makes the constructor do nothing, so the callback is never called.
        if (!Strings.isNullOrEmpty(q)) {
            suggestionBaseUrl = PropertiesHandler.getProperty("ib.suggestions.endpoint");
            String customLocale = PreferencesHandler.getInstance().getCustomUserLocale();
            // The hl=en part of the endpoint is replaced with the custom locale, and gl is
            // appended. For example, locale "sv" gives ...hl=sv...&gl=sv. The endpoint must also
            // contain the format placeholder filled in below.
            suggestionBaseUrl = suggestionBaseUrl.replace("hl=en", "hl=" + customLocale);
            suggestionBaseUrl = suggestionBaseUrl + "&gl=" + customLocale;
            try {
                OkHttpClient httpClient = OkHttpHandler.getInstance();
                // These limits change the dispatcher of the client returned by
                // OkHttpHandler.getInstance(). They allow one concurrent request in total and per
                // host, and they remain in effect after this task.
                httpClient.dispatcher().setMaxRequests(1);
                httpClient.dispatcher().setMaxRequestsPerHost(1);

                try {
                    for (Call call : httpClient.dispatcher().runningCalls()) {
                        if (call.request().tag().equals(suggestionCallTag)) {
                            call.cancel();
                        }
                    }
                } catch (Exception e) {
                    // This is not important. In worst case a couple extra requests will not be stopped.
                }

                // The query is URL-encoded as UTF-8 before substitution, so a space becomes + and
                // reserved characters are percent-escaped.
                String encodedQ = URLEncoder.encode(q, "UTF-8");
                String urlString = String.format(suggestionBaseUrl, encodedQ);
                URL url = new URL(urlString);

                Request request = new Request.Builder().tag(suggestionCallTag).url(url).build();
                okhttp3.Callback suggestionCallback = new okhttp3.Callback() {
                    @Override
                    public void onFailure(final Call call, final IOException e) {

                    }

                    @Override
                    public void onResponse(final Call call, final Response response) throws IOException {
                        // Only HTTP 200 responses are parsed. Any other response is closed and
                        // produces no callback.
                        if (response != null && response.code() == 200) {
                            // The list is cleared before parsing, so each successful response
                            // replaces the previous suggestions rather than adding to them.
                            results.clear();
                            String jsonString = response.body().string();
                            JSONArray suggestions = null;
                            try {
                                suggestions = new JSONArray(jsonString);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // If the body is not valid JSON, the handler returns without
                                // calling back.
                                return;
                            }
                            try {
                                // Suggestions are read from the array at index 1 of the outer
                                // array. For example, ["q", ["a", "b"]] yields a and b.
                                suggestions = suggestions.getJSONArray(1);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            for (int i = 0; i < suggestions.length(); i++) {
                                String element = null;
                                try {
                                    element = suggestions.getString(i);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // An element that cannot be read as a string is added as null, so
                                // positions stay aligned with the JSON array.
                                results.add(element);
                            }
                            // onResponse runs on an OkHttp worker thread, so the callback is
                            // posted to the main looper.
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    resultCallback.call(results);
                                }
                            });
                        } else if (response != null) {
                            response.close();
                        }
                    }
                };
                httpClient.newCall(request).enqueue(suggestionCallback);
            } catch (Exception e) {
                Log.e(SuggestionsAsyncTask.class.getName(), "Error getting suggestions", e);
            }
        }
    }
}
