package nu.draranor.inbrowser.util;

import android.net.UrlQuerySanitizer;
import android.util.Log;

import java.net.URLDecoder;
import java.util.List;

public class SearchKeywordsExtractor {
    /**
     * The sanitizer is shared mutable state, so all use goes through syncObject.
     */
    private static final UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();

    private static final Object syncObject = new Object();

    public static String extractSearchKeywords(final String url) {
        String result;
        synchronized (syncObject) {
            try {
                result = "";
                // The URL is percent-decoded before the sanitizer parses it.
                String dUrl = URLDecoder.decode(url, "UTF-8");
                // Look for common query params in url
                sanitizer.registerParameter("p", UrlQuerySanitizer.getUrlAndSpaceLegal());
                sanitizer.registerParameter("q", UrlQuerySanitizer.getUrlAndSpaceLegal());
                sanitizer.registerParameter("query", UrlQuerySanitizer.getUrlAndSpaceLegal());
                sanitizer.registerParameter("keyword", UrlQuerySanitizer.getUrlAndSpaceLegal());

                sanitizer.parseUrl(dUrl);

                List<UrlQuerySanitizer.ParameterValuePair> parameters = sanitizer.getParameterList();

                // Among p, q, query and keyword, the last non-empty value in the list wins. If
                // none is found the result is "".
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
