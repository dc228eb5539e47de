/*
 * Sends one crash report to a remote error-collection endpoint in the background. doInBackground
 * takes the first CrashInfo and turns it with buildJson into a JSON document whose exception
 * section is parsed from the stack trace's first two lines. It then posts the document URL-encoded
 * as the form field "data" with an API key header, prints the response body and tells the callback
 * whether the send worked. readStringFromStream is a public helper that reads the reply.
 */
package nu.draranor.inbrowser.lib.async;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import nu.draranor.inbrowser.lib.model.CrashInfo;
import nu.draranor.inbrowser.util.Callback;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class BugReportSenderAsyncTask extends AsyncTask<CrashInfo, Void, Boolean> {

    /**
     * Sent as the API key header with every report; being public and non-final, it can be assigned
     * before a task runs.
     */
    public static String KEY = "YOUR_BUGSENSE_API_KEY";

    /**
     * Called from doInBackground, so it runs on the worker thread rather than the UI thread.
     */
    private Callback<Boolean> callback;

    public BugReportSenderAsyncTask(Callback<Boolean> callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(CrashInfo... params) {
        try {
            // Only the first argument is used; any further CrashInfo values passed to execute are
            // ignored.
            CrashInfo crash = params[0];
            if (crash == null) {
                callback.call(false);
            }
            try {
                String json = buildJson(crash);
                DefaultHttpClient httpclient = new DefaultHttpClient();

                HttpPost httppost = new HttpPost("https://www.bugsense.com/api/errors");

                httppost.addHeader("X-BugSense-Api-Key", KEY);


                // Add your data
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("data", json));
                // Form-encodes the JSON as UTF-8 under the single key "data".
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                // Execute HTTP Post Request
                HttpResponse response = httpclient.execute(httppost);

                HttpEntity httpEntity = response.getEntity();
                if (httpEntity == null) {
                    callback.call(false);
                }

                // Reading the body also closes its stream.
                printResultBackFromBugsense(httpEntity);
                callback.call(true);
            } catch (JSONException e) {
                e.printStackTrace();
                callback.call(false);
            } catch (IOException e) {
                e.printStackTrace();
                callback.call(false);
            }
        } catch (Exception e) {
            Log.i(getClass().getName(), "Error sending bugreport");
            return false;
        }
        return true;
    }

    private void printResultBackFromBugsense(HttpEntity httpEntity) throws IOException {
        String json = readStringFromStream(httpEntity.getContent());
        System.out.println(json);
    }

    private String buildJson(CrashInfo crash) throws JSONException, IOException {
        String stackTrace = crash.getStacktrace();
        System.out.println(stackTrace);
        JSONObject root = new JSONObject();

        JSONObject request = new JSONObject();

        JSONObject client = new JSONObject();
        JSONObject exceptionData = new JSONObject();
        JSONObject application = new JSONObject();

        JSONObject feedback = new JSONObject();


        BufferedReader bufferedReader = new BufferedReader(new StringReader(stackTrace));

        // The first stack trace line is taken as the exception message.
        String message = bufferedReader.readLine();
        exceptionData.put("message", message);

        String whereString = bufferedReader.readLine();
        // Takes the text between the first "(" and the first ")" of the second line, e.g. "at
        // a.B.c(B.java:42)" gives "B.java:42"; a missing or parenthesis-free second line throws,
        // and the outer catch turns that into a false result.
        String where = whereString.subSequence(whereString.indexOf("(") + 1, whereString.indexOf(")")).toString();
        exceptionData.put("where", where);

        String klass = message;
        if (message.contains(" ")) {
            // Everything before the first space, e.g. "java.lang.IllegalStateException: boom"
            // gives "java.lang.IllegalStateException:" with its colon; a message without spaces is
            // used whole.
            klass = message.substring(0, message.indexOf(" "));
        }
        exceptionData.put("klass", klass);

        // HTML-escapes the whole trace, then turns each newline-tab pair into CRLF, so frame lines
        // lose their leading tab.
        String backTrace = TextUtils.htmlEncode(stackTrace) + "\n";
        backTrace = backTrace.replaceAll("\n\t", "\r\n");
        exceptionData.put("backtrace", backTrace);

        bufferedReader.close();


        application.put("phone", crash.getPhoneModel());
        application.put("appver", crash.getAppVersion());
        application.put("appname", crash.getAppName());
        application.put("osver", crash.getAndroidVersion());

        client.put("name", "bugsense-android");
        client.put("version", "0.6");

        feedback.put("email", "crash-reports@mail.example");
        feedback.put("description", "I just had a crash :(");



        root.put("client", client);
        // The request section is sent as an empty object.
        root.put("request", request);
        root.put("exception", exceptionData);
        root.put("application_environment", application);
        root.put("feedback", feedback);

        return root.toString();
    }


    /**
     * Joins lines with no separator, so the result has no line breaks; the finally block closes
     * the stream even when reading fails.
     */
    public static String readStringFromStream(InputStream inputStream) throws IOException {

        try {
            BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder result = new StringBuilder();
            String line = "";
            while ((line = rd.readLine()) != null) {
                result.append(line);
            }
            return result.toString();
        } finally {
            inputStream.close();
        }

    }


}
