/*
 * Launches the app once under Robolectric with options read from system properties, in a fixed
 * order: the config file and preferences are written first so the starting activity reads them,
 * then the launch intent is built, the activity is set up and settle runs the main looper while
 * background work posts back. Optional typing into the address bar follows, then the report reads
 * the private tab controller by reflection and the picture is drawn from the decor view.
 */
package nu.draranor.inbrowser;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.lang.reflect.Field;

import nu.draranor.inbrowser.lib.R;
import nu.draranor.inbrowser.lib.controller.TabController;
import nu.draranor.inbrowser.lib.model.Tab;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric plays the Android host. It creates the application and the launcher
 * activity from the manifest, as Android would, lets the start-up tasks finish, prints what the
 * screen holds and writes a picture of the window to target/start.png.
 * Run: mvn -q test -Dtest=Start [-Durl=https://example.org/] [-Dconfig=http://127.0.0.1:8090/config] [-Dtype=wea]
 *      [-Dset=prefGoogleAutocomplete=true,prefLang=de,last_changelog_full=int:1] (settings saved before the start, as a user set them)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String config = System.getProperty("config");
        if (config != null && !config.isEmpty()) {
            // Mode 0 is MODE_PRIVATE, which replaces an existing file, so it holds only this
            // config path.
            try (FileOutputStream out = app.openFileOutput("main.properties", 0)) {
                out.write(("ib.config.path=" + config + "\n").getBytes("UTF-8"));
            }
        }
        String set = System.getProperty("set");
        if (set != null && !set.isEmpty()) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
            for (String pair : set.split(",")) {
                // Split at the first '=' only, so values may contain '='; a pair with no '='
                // throws ArrayIndexOutOfBoundsException.
                String[] keyValue = pair.split("=", 2);
                // The value's form picks the type: "int:1" stores int 1, "true" or "false" a
                // boolean, anything else a string, e.g. prefLang=de stores "de".
                if (keyValue[1].startsWith("int:")) {
                    editor.putInt(keyValue[0], Integer.parseInt(keyValue[1].substring(4)));
                } else if (keyValue[1].equals("true") || keyValue[1].equals("false")) {
                    editor.putBoolean(keyValue[0], Boolean.parseBoolean(keyValue[1]));
                } else {
                    editor.putString(keyValue[0], keyValue[1]);
                }
            }
            // commit writes synchronously, before the activity is built.
            editor.commit();
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String url = System.getProperty("url");
        if (url != null && !url.isEmpty()) {
            // The launcher's component is kept, so the VIEW intent opens that activity directly.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setComponent(intent.getComponent());
        }
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives create, start and resume and makes the activity visible, so the window is
        // laid out before it is drawn.
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        settle(3000);

        String type = System.getProperty("type");
        if (type != null && !type.isEmpty()) {
            TextView urlText = activity.findViewById(R.id.urltext);
            urlText.requestFocus();
            urlText.setText(type);
            settle(3000);
            ListView suggestions = activity.findViewById(R.id.suggestionView);
            System.out.println("Suggestions for \"" + type + "\" (" + (suggestions.isShown() ? "shown" : "hidden") + "):");
            // Lists the adapter's items even when the list is hidden; "shown" only reports
            // visibility.
            for (int i = 0; i < suggestions.getCount(); i++) {
                System.out.println("  " + suggestions.getItemAtPosition(i));
            }
        }

        // getDeclaredField looks only at the launcher class itself, so tabController must be
        // declared there, not in a superclass.
        Field field = activity.getClass().getDeclaredField("tabController");
        field.setAccessible(true);
        TabController tabs = (TabController) field.get(activity);
        System.out.println("Activity: " + activity.getClass().getName());
        for (Tab tab : tabs.getTabs()) {
            // "*" marks the focused tab; the shadow reports the last URL the WebView was asked to
            // load, as the page itself is not rendered.
            System.out.println((tab.getTabId().equals(tabs.getFocusedTabId()) ? "* " : "  ") + "tab \"" + tab.getTitle()
                    + "\" " + tab.getUrl() + " (WebView asked to load " + shadowOf(tab.getWebView()).getLastLoadedUrl() + ")");
        }
        System.out.println("Address bar: " + ((TextView) activity.findViewById(R.id.urltext)).getText());
        if (shadowOf(activity).peekNextStartedActivity() != null) {
            System.out.println("Screen started over it: " + shadowOf(activity).peekNextStartedActivity());
        }
        if (app.getFileStreamPath("main.properties").exists()) {
            System.out.println("files/main.properties: " + new String(java.nio.file.Files.readAllBytes(app.getFileStreamPath("main.properties").toPath()), "UTF-8").trim().replace("\n", " | "));
        }

        View decor = activity.getWindow().getDecorView();
        // Sized from the laid-out decor view; the qualifiers give 360x640 dp at xhdpi, 2 pixels
        // per dp.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory, so a target folder must exist
        // there.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/start.png");
    }

    /** Runs the main looper while the background tasks (config, suggestions) finish. */
    private static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // idle runs what is queued on the main looper; the sleep lets other threads post more,
            // and the loop always runs the full time.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
