/*
 * Decides what to show for a URL: the search terms for known search pages, a fixed cloaked
 * placeholder for home domains, or the URL itself. Domain matching looks only at the URL's host.
 */
package nu.draranor.inbrowser.util;

import android.net.Uri;

import java.util.Collections;
import java.util.List;

import nu.draranor.inbrowser.lib.Inbrowser;

public class UrlUtils {
    public static String formatUrlToHiddenOrGetKeyWordsFromSearch(String url) {
        if (url == null) {
            url = "";
        } else if (findDomainInList(url, Collections.singletonList(Inbrowser.HOME_DOMAIN)) && url.contains("q=")) {
            url = SearchKeywordsExtractor.extractSearchKeywords(url);
        } else if (findDomainInList(url, Inbrowser.HOME_DOMAINS)) {
            url = hideUrls(url);
        } else if (findDomainInList(url, Inbrowser.SEARCH_DOMAINS)) {
            url = SearchKeywordsExtractor.extractSearchKeywords(url);
        }
        return url;
    }

    public static String hideUrls(String url) {
        if (url == null) {
            url = "";
        } else if (findDomainInList(url, Inbrowser.HOME_DOMAINS)) {
            url = Inbrowser.urlcloaking + "://" + "startpage";
        }

        return url;
    }

    public static boolean findDomainInList(String url, List<String> list) {
        boolean result = false;
        String host = url == null ? null : Uri.parse(url).getHost();
        if (host != null) {
            for (String domain : list) {
                // Only the host counts: the domain itself or one of its subdomains.
                if (host.equals(domain) || host.endsWith("." + domain)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
}
