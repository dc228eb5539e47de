/*
 * Keeps the app's configuration in one static Properties table, filled with built-in defaults and
 * then overlaid with keys from the private file "main.properties". The overlay happens at init
 * when the file exists, and again after the background download reports success. Properties.load
 * only adds or replaces keys, so any key missing from the file keeps its default. init must run
 * before getProperty returns anything other than "".
 */
package nu.draranor.inbrowser.lib.handler;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import nu.draranor.inbrowser.lib.async.DownloadPropertiesAsyncTask;
import nu.draranor.inbrowser.util.Callback;

public class PropertiesHandler {

    private static Properties properties;

    public static void init(Context context) {
        properties = new Properties();

        // Default source for the remote download; a local file that sets this key overrides it,
        // because the download is started after the local file has been read.
        properties.setProperty("ib.config.path","http://config-service.example/config");

        //Google
        properties.setProperty("ib.suggestions.endpoint","http://www.google.com/complete/search?hl=en&client=android&q=%s");

        //Yahoo!
        properties.setProperty("ib.search.yahoo","http://config-service.example/?engine=yahoo");

        if(doesLocalFileExist(context))
            initProperties(context);

        loadAndInitRemoteProperties(context);
    }

    /**
     * Never returns null: both an uninitialised table and a missing key give "".
     */
    public static String getProperty(String property) {
        if(properties == null)
            return "";
        String value = properties.getProperty(property);
        return value != null ? value : "";
    }

    /**
     * The download runs asynchronously, so values from it reach getProperty only once the callback
     * has re-read the local file, and only when the callback receives true.
     */
    private static void loadAndInitRemoteProperties(final Context context) {
        DownloadPropertiesAsyncTask downloadPropertiesAsyncTask = new DownloadPropertiesAsyncTask(context, new Callback<Boolean>() {
            @Override
            public void call(final Boolean handled) {
                if (handled)
                    initProperties(context);
            }
        });
        downloadPropertiesAsyncTask.execute(properties.getProperty("ib.config.path"));
    }

    /**
     * On an IOException the error is logged and the table keeps whatever values it already held.
     */
    private static void initProperties(Context context){
        try {
            FileInputStream input = context.openFileInput("main.properties");
            properties.load(input);
            input.close();
        } catch (IOException e) {
            Log.e(PropertiesHandler.class.getName(), "Error init properties");
        }
    }

    /**
     * Detects the file by opening and closing it; any IOException, such as the file being absent,
     * is taken as "does not exist".
     */
    private static boolean doesLocalFileExist(Context context) {
        boolean exists = false;
        try {
            context.openFileInput("main.properties").close();
            exists = true;
        } catch (IOException e) {
        }
        return exists;
    }
}
