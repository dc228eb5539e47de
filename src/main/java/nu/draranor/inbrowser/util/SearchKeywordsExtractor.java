/*
 * Pulls the search terms out of a URL's query string, looking only at the parameters p, q, query
 * and keyword. Calls are serialized on one lock because the parser they share keeps the parsed
 * parameters between calls.
 */
package nu.draranor.inbrowser.util;

import android.net.UrlQuerySanitizer;
import android.util.Log;

import java.net.URLDecoder;
import java.util.List;

public class SearchKeywordsExtractor {
    /**
     * The sanitizer is shared mutable state, so all use goes through syncObject. It decodes each
     * name and value once, as UTF-8.
     */
    private static final UrlQuerySanitizer sanitizer = new UrlQuerySanitizer() {
        @Override
        public String unescape(String string) {
            try {
                // URLDecoder also turns "+" into a space. Input it rejects, such as the lone "%"
                // in "100%", falls back to the sanitizer's own unescaping.
                return URLDecoder.decode(string, "UTF-8");
            } catch (Exception e) {
                return super.unescape(string);
            }
        }
    };

    private static final Object syncObject = new Object();

    public static String extractSearchKeywords(final String url) {
        String result;
        synchronized (syncObject) {
            try {
                result = "";
                // Look for common query params in url
                sanitizer.registerParameter("p", UrlQuerySanitizer.getUrlAndSpaceLegal());
                sanitizer.registerParameter("q", UrlQuerySanitizer.getUrlAndSpaceLegal());
                sanitizer.registerParameter("query", UrlQuerySanitizer.getUrlAndSpaceLegal());
                sanitizer.registerParameter("keyword", UrlQuerySanitizer.getUrlAndSpaceLegal());

                sanitizer.parseUrl(url);

                List<UrlQuerySanitizer.ParameterValuePair> parameters = sanitizer.getParameterList();

                // The last non-empty registered value wins. For "?q=cats&keyword=" the empty
                // keyword is skipped and "cats" is returned. With no match, the result stays
                // empty.
                for (UrlQuerySanitizer.ParameterValuePair param : parameters) {
                    if (!param.mValue.equals("")) {
                        result = param.mValue;
                    }
                }
            } catch (Exception e) {
                Log.e(SearchKeywordsExtractor.class.getName(), "Error extracting search keywords");
                result = "";
            }
        }

        return result;
    }

}
