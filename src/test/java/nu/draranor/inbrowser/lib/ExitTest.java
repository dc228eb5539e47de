/*
 * Robolectric tests of how the browser ends: the exit button, the back key on the last tab, the
 * delayed-exit alarm in background mode, the crash screen's pause and Terminator's data wipe. Each
 * test starts the browser through the Browser helper and calls Browser.blockExit before anything
 * that could exit. Tests that expect an exit then require the attempt to throw, Browser.exits to
 * hold exactly the code 10, and the process to be marked killed. Files and preferences written
 * beforehand show what the wipe removes and what it keeps.
 */
package nu.draranor.inbrowser.lib;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Collections;

import nu.draranor.inbrowser.lib.activity.CrashActivity;
import nu.draranor.inbrowser.lib.broadcast.DelayedExitReciever;
import nu.draranor.inbrowser.lib.model.Tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExitTest {

    /**
     * Both belong to the Robolectric application; preferences are written with commit(), so the
     * XML file is on disk before the file checks run.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Removes any security manager the test left installed before the next test runs.
     */
    @After
    @SuppressWarnings("removal")
    public void allowExit() {
        System.setSecurityManager(null);
    }

    /**
     * Creates missing parent folders, then writes one byte, so the file exists and is non-empty
     * for later exists() checks.
     */
    private static File write(File dir, String path) throws IOException {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        return file;
    }

    /**
     * The app data folder is taken as the parent of the cache folder, and the name follows
     * Android's default-preferences naming: the package name plus _preferences.xml under
     * shared_prefs.
     */
    private static File sharedPrefsFile(Context context) {
        return new File(context.getCacheDir().getParentFile(), "shared_prefs/" + context.getPackageName() + "_preferences.xml");
    }

    // The exit button wipes the app data, keeps the settings, and ends the process
    @Test
    public void exitButtonWipesDataKeepsSettingsAndEnds() throws Exception {
        Inbrowser inbrowser = Browser.start(null).get();
        File page = write(inbrowser.getFilesDir(), "page.html");
        File image = write(inbrowser.getCacheDir(), "image.png");
        prefs.edit().putString("prefAgent", "chrome").commit();
        // Checking first proves that the later check shows the wipe kept the file, not that it was
        // never written.
        assertTrue(sharedPrefsFile(app).exists());

        Browser.blockExit();
        try {
            inbrowser.findViewById(R.id.exitbutton).performClick();
            fail("the process goes on");
        } catch (SecurityException expected) {
        }
        // Exactly one exit code, 10, must be recorded: an empty list means exit was never tried,
        // and two entries mean it was tried twice.
        assertEquals(Collections.singletonList(10), Browser.exits);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(inbrowser.isFinishing());
        // Files in both the files and cache folders are gone, while the preferences file and its
        // prefAgent value survive.
        assertFalse(page.exists());
        assertFalse(image.exists());
        assertTrue(sharedPrefsFile(app).exists());
        assertEquals("chrome", prefs.getString("prefAgent", null));
    }

    // The back key on the last tab asks first; cancel keeps the browser, OK exits
    @Test
    public void backKeyOnLastTabAsksThenExits() {
        Inbrowser inbrowser = Browser.start(null).get();
        Browser.blockExit();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // onKeyDown must consume the key and leave a dialog open rather than exit at once.
        assertTrue(inbrowser.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(inbrowser.isFinishing());
        assertTrue(Browser.exits.isEmpty());

        // A second press builds a new dialog, so getLatestDialog returns it and not the cancelled
        // first one.
        inbrowser.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        try {
            ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
            fail("the process goes on");
        } catch (SecurityException expected) {
        }
        assertEquals(Collections.singletonList(10), Browser.exits);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    // In background mode the open tabs are kept in SQLite and come back at the next start
    @Test
    public void backgroundModeRestoresTabsAtNextStart() {
        prefs.edit().putBoolean("prefBackground", true).commit();
        ActivityController<Inbrowser> first = Browser.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/news")));
        Tab tab = Browser.tabs(first.get()).getTabs().get(0);
        WebView webView = tab.getWebView();
        // Robolectric's WebView loads nothing, so the client's onPageFinished is called directly
        // to report the finished URL.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://example.org/news");
        first.pause().stop().destroy();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        Inbrowser next = Browser.start(null).get();
        Tab restored = null;
        // Tabs are matched by id rather than position, since the restored tab need not be first.
        for (Tab t : Browser.tabs(next).getTabs()) {
            if (t.getTabId().equals(tab.getTabId())) {
                restored = t;
            }
        }
        assertNotNull(restored);
        assertEquals("https://example.org/news", restored.getUrl());
        // Two tabs are expected, the restored one and another, and the current URL is the home
        // page rather than the restored news page.
        assertEquals(2, Browser.tabs(next).getTabs().size());
        assertEquals(Inbrowser.HOME_URL, Browser.tabs(next).getCurrentURL());
    }

    // Leaving in background mode with a delay sets the exit alarm; returning in time cancels it, else it exits
    @Test
    public void delayedExitAlarmAndItsCancel() throws Exception {
        // prefRibDelay holds milliseconds as a string, so 5000 means five seconds.
        prefs.edit().putBoolean("prefBackground", true).putString("prefRibDelay", "5000").commit();
        ActivityController<Inbrowser> browser = Browser.start(null);
        Browser.blockExit();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        browser.pause();
        // Pausing must schedule an alarm whose PendingIntent targets DelayedExitReciever.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(DelayedExitReciever.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The gap from now to the trigger is over 4000 and at most 5000 ms, leaving room for time
        // spent since scheduling; scheduling at t and reading at t+30 gives 4970.
        long delay = alarm.triggerAtTime - System.currentTimeMillis();
        assertTrue(String.valueOf(delay), delay > 4000 && delay <= 5000);
        // The toast shows the delay in seconds: 5000 / 1000 = 5.
        assertEquals(app.getString(R.string.rib_delayed_exit, 5), ShadowToast.getTextOfLatestToast());

        // The alarm is fired after resuming, to check that a late firing with the browser back in
        // front shows the canceled snackbar and does not exit.
        browser.resume();
        alarms.fireAlarm(alarm);
        Browser.settle(50);
        assertNotNull(Storage.snackbar(browser.get(), app.getString(R.string.rib_delayed_exit_canceled)));
        assertTrue(Browser.exits.isEmpty());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // This new file checks that the delayed exit wipes data just as the button does.
        File page = write(browser.get().getFilesDir(), "page.html");
        browser.pause();
        try {
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            Browser.settle(50);
            fail("the process goes on");
        } catch (RuntimeException expected) {
        }
        assertEquals(Collections.singletonList(10), Browser.exits);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(page.exists());
    }

    // Rule: with a delayed exit set in background mode, the crash screen's pause (a wipe that is
    // asked not to end the process) leaves the process running
    @Test
    public void crashScreenPauseWithDelaySetKeepsTheProcess() {
        prefs.edit().putBoolean("prefBackground", true).putString("prefRibDelay", "5000").commit();
        Browser.start(null);
        Browser.blockExit();
        Robolectric.buildActivity(CrashActivity.class).setup().pause();
        // Three seconds of idling lets posted work run while staying short of the five-second exit
        // delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(Browser.exits.isEmpty());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    // Rule: Terminator's wipe deletes the app data at every depth but never a shared_prefs folder
    @Test
    public void wipeKeepsSharedPrefsAtAnyDepth() throws Exception {
        Inbrowser inbrowser = Browser.start(null).get();
        File data = inbrowser.getCacheDir().getParentFile();
        File cookies = write(data, "app_webview/Default/Cookies");
        // A shared_prefs folder nested under app_webview must be kept too, not only the top-level
        // one.
        File webviewPrefs = write(data, "app_webview/shared_prefs/WebViewChromiumPrefs.xml");
        File database = write(data, "databases/inbrowser");
        Browser.blockExit();

        // false is passed and no exit or kill is then expected, so this argument keeps the process
        // alive.
        Terminator.clearCache(inbrowser, false);
        assertFalse(cookies.exists());
        // The emptied Default folder is removed too, not only the file inside it.
        assertFalse(cookies.getParentFile().exists());
        assertFalse(database.exists());
        assertTrue(webviewPrefs.exists());
        assertTrue(sharedPrefsFile(app).exists());
        assertTrue(Browser.exits.isEmpty());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }
}
