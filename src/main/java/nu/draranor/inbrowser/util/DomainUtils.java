/*
 * Turns ASCII-compatible (punycode) host names into their Unicode form for display, both for a
 * bare domain and for the host inside a full URL.
 */
package nu.draranor.inbrowser.util;

import android.os.Build;

import java.net.IDN;
import java.net.MalformedURLException;
import java.net.URL;

public class DomainUtils {
    public static String punycodeAndIdnConverter(String domain) {
        String finalDomain = domain;
        // Try to check and decode punycode and International Domainnames (For example bücher.de, vs xn--bcher-kva.de)
        try {
            // Below Gingerbread, or on any conversion failure, the domain is returned unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                finalDomain = IDN.toUnicode(domain);
            }
        } catch (Exception ex) {
        }
        return finalDomain;
    }

    public static String fixPunycodeAndIdnInUrl(String url) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            try {
                URL uri = new URL(url);

                String domain = uri.getHost();
                String fixedDomain = punycodeAndIdnConverter(domain);

                // String.replace swaps every occurrence of the host text, so the same text
                // elsewhere in the URL changes too. A malformed URL comes back as given.
                return url.replace(domain, fixedDomain);
            } catch (MalformedURLException e) {
            }
        }
        return url;
    }
}
