/*
 * Checks in the background whether Tor can be used and passes the answer to a callback, showing a
 * cancellable progress dialog meanwhile. From Android M on, a GET to the home domain's config page
 * is sent through a local HTTP proxy on port 8118, and only a 200 status counts as success. On
 * older versions the answer is whether a Tor process can be found. onPreExecute shows the dialog,
 * doInBackground decides, and onPostExecute reports and dismisses; cancelling from the dialog
 * reports false instead.
 */
package nu.draranor.inbrowser.lib.async;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.R;
import nu.draranor.inbrowser.util.Callback;
import nu.draranor.inbrowser.util.Network;
import nu.draranor.inbrowser.util.TorServiceUtils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CheckForTorAsyncTask extends AsyncTask<String, Void, Boolean> {

    private final Callback<Boolean> callback;
    private final Context context;
    /**
     * Created in onPreExecute, so it stays null until the task executes; onPostExecute dismisses
     * it.
     */
    private MaterialDialog dialog;

    public CheckForTorAsyncTask(Context context, Callback<Boolean> callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... strings) {

        String url;
        Boolean isTor = false;

        // The first argument is only checked for null; the request URL is always built from the
        // home domain.
        if (strings[0] == null || context == null) {
            return false;
        }

        /**
         * From Android M on, check whether a request through the local Tor HTTP proxy succeeds.
         * On older versions, look for a running Tor process.
         */
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            url = "https://" + Inbrowser.HOME_DOMAIN + "/config";
            // With no connection the proxy is never tried and the result stays false.
            if (Network.internetConnectionAvailable(1000)) {
                OkHttpClient client;
                Request request;
                Response response = null;

                Proxy proxyTest = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", 8118));
                // A connection not made within 3 seconds raises an IOException below, which leaves
                // response null and the result false.
                OkHttpClient.Builder builder = new OkHttpClient.Builder()
                        .proxy(proxyTest).connectTimeout(3, TimeUnit.SECONDS);

                client = builder.build();
                request = new Request.Builder().url(url).build();

                try {
                    response = client.newCall(request).execute();
                } catch (IOException e) {
                    Log.d("Tor", "Tor proxy error: " + e.getMessage());
                }

                // Closing releases the response; its status is checked on the next step.
                if (response != null) {
                    response.close();
                }

                isTor = response != null && response.code() == 200;
            }
        } else {
            // Any process id other than -1 counts as a running Tor.
            isTor = TorServiceUtils.findProcessId("/data/data/org.torproject.android/app_bin/tor") != -1;
        }

        return isTor;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        dialog = new MaterialDialog.Builder(context)
                .title(context.getString(R.string.tor_checking))
                .content(context.getString(R.string.tor_support_enabled))
                .progress(true, 0)
                .canceledOnTouchOutside(true)
                .negativeText(context.getString(R.string.cancel))
                .cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Touching outside or cancelling reports false to the callback straight
                        // away, and cancels the check so onPostExecute does not report again.
                        callback.call(false);
                        cancel(true);
                    }
                })
                .show();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);

        // Reached only when the task was not cancelled, since AsyncTask calls onCancelled instead
        // after cancel(), so the callback is not told twice.
        callback.call(success);

        // Any exception while dismissing the dialog is ignored.
        try {
            dialog.dismiss();
        } catch (Exception e) {

        }
    }
}
