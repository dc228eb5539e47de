/*
 * Two connectivity checks: isNetworkAvailable asks the platform whether an active network is
 * connected, and internetConnectionAvailable resolves the home host on a worker thread and waits
 * at most the timeout.
 */
package nu.draranor.inbrowser.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import nu.draranor.inbrowser.lib.Inbrowser;

public class Network {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * True when the home host resolves within timeoutMs milliseconds.
     */
    public static boolean internetConnectionAvailable(int timeoutMs) {
        // The lookup gets its own thread because getByName can block well past the timeout; only
        // the wait is bounded.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<InetAddress> future = executor.submit(new Callable<InetAddress>() {
            @Override
            public InetAddress call() throws Exception {
                return InetAddress.getByName(Inbrowser.HOME_DOMAIN);
            }
        });
        try {
            return future.get(timeoutMs, TimeUnit.MILLISECONDS) != null;
        } catch (Exception e) {
            // A timeout, an interruption or a failed lookup all end here as false.
            return false;
        } finally {
            future.cancel(true);
            // Frees the thread whether or not the lookup finished.
            executor.shutdownNow();
        }
    }
}
