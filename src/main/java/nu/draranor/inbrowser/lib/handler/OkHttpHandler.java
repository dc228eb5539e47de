/*
 * Holds one shared OkHttpClient for the process. init builds it once, only on SDK versions above
 * FROYO, and fixes the proxy choice at that moment. With the Tor preference "forced", or "enabled"
 * while Tor.isOrbotRunning() is true, requests go through an HTTP proxy on localhost port 8118
 * with a one-second connect timeout. getInstance throws until init has built a client, which on
 * FROYO and below never happens.
 */
package nu.draranor.inbrowser.lib.handler;

import android.os.Build;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import nu.draranor.inbrowser.util.Tor;

import okhttp3.OkHttpClient;

public class OkHttpHandler {

    private static OkHttpClient client;
    private static File httpCacheDir;

    public static void init(File cacheDir) {
        if (client == null && Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            httpCacheDir = cacheDir;
            OkHttpClient.Builder builder;
            if (PreferencesHandler.getInstance().getprefTor().equals("forced") ||
                    (PreferencesHandler.getInstance().getprefTor().equals("enabled") &&
                    Tor.isOrbotRunning())) {
                // route requests through the local Orbot HTTP proxy
                Proxy orbotProxy = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("localhost", 8118));
                builder = new OkHttpClient.Builder().proxy(orbotProxy)
                        .connectTimeout(1, TimeUnit.SECONDS);
            } else {
                builder = new OkHttpClient.Builder();
            }
            client = builder.build();
        }
    }

    public static OkHttpClient getInstance() {
        if (client == null) {
            throw new NullPointerException("Please initialize "
                    + OkHttpClient.class.getSimpleName());
        }

        return client;
    }
}
