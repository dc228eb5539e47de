/*
 * Downloads a properties file from a URL on a background thread, writes it to the app-private file
 * main.properties, and reports on the main thread whether the whole copy finished. doInBackground
 * chooses a direct connection or a local HTTP proxy based on the Tor preference, then streams the
 * response body into the file. It closes every resource in a finally block. onPostExecute passes
 * the resulting boolean to the callback supplied at construction.
 */
package nu.draranor.inbrowser.lib.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;

import nu.draranor.inbrowser.lib.handler.PreferencesHandler;
import nu.draranor.inbrowser.util.Callback;
import nu.draranor.inbrowser.util.Tor;

public class DownloadPropertiesAsyncTask extends AsyncTask<String, Void, Boolean> {
    private final Context context;
    private final Callback<Boolean> callback;

    public DownloadPropertiesAsyncTask(final Context context, final Callback<Boolean> callback) {
        super();
        this.context = context;
        this.callback = callback;
    }

    /**
     * Only urls[0] is used. If the URL or the context is null, all work is skipped and false is
     * returned. success becomes true only after the last chunk is written, so any exception along
     * the way leaves it false.
     */
    protected Boolean doInBackground(final String... urls) {
        boolean success = false;
        if (urls[0] != null && context != null) {
            HttpURLConnection connection = null;
            URL downloadURL = null;
            FileOutputStream output = null;
            InputStream input = null;
            try {
                try {
                    downloadURL = new URL(urls[0]);
                    Proxy proxy = Proxy.NO_PROXY;
                    // Because && binds tighter than ||, the proxy is used when the preference is
                    // "forced", or when it is "enabled" and Tor.isOrbotRunning() returns true. Any
                    // other value connects directly.
                    if (PreferencesHandler.getInstance().getprefTor().equals("forced") || PreferencesHandler.getInstance().getprefTor().equals("enabled") && Tor.isOrbotRunning()) {
                        Log.d("IB", "Setting up TOR proxy");
                        proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 8118));
                    }
                    connection = (HttpURLConnection) downloadURL.openConnection(proxy);
                    connection.setDoOutput(false);
                    connection.setRequestMethod("GET");
                    connection.connect();

                    input = connection.getInputStream();
                    // Opening with MODE_PRIVATE and no append flag truncates any existing
                    // main.properties before the first byte of the new download is written.
                    output = context.openFileOutput("main.properties", Context.MODE_PRIVATE);

                    // Copies in 1024-byte chunks until read returns -1. Exactly count bytes are
                    // written on each pass, so a short final read of 300 bytes writes 300 bytes.
                    byte data[] = new byte[1024];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }
                    success = true;
                } catch (MalformedURLException e) {
                    Log.e(DownloadPropertiesAsyncTask.class.getName(), "Error formatting downloadURL");
                } catch (IOException e) {
                    Log.e(DownloadPropertiesAsyncTask.class.getName(), "Error downloading settings");
                }
            } finally {
                // Errors while closing are only logged and do not change success. The output file
                // is closed before the input stream and the connection.
                try {
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    Log.e(DownloadPropertiesAsyncTask.class.getName(), "Error finalizing downloading of settings");
                }
            }
        }

        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        // Runs on the main thread with the value returned by doInBackground. The callback is
        // called without a null check.
        callback.call(success);
    }
}
