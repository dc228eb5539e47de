package nu.draranor.inbrowser.lib;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import nu.draranor.inbrowser.lib.controller.TabController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: starts the browser as the launcher does, runs the main looper while background
 * tasks finish, and blocks System.exit so that code which ends the process can be tested.
 */
public class Browser {

    /** Exit statuses asked for since blockExit. */
    public static final List<Integer> exits = new ArrayList<>();

    /** Starts the launcher activity; the changelog counts as seen, so the home URL opens. */
    public static ActivityController<Inbrowser> start(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("last_changelog_full", 1).commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent != null) {
            launch = intent.setComponent(launch.getComponent());
        }
        ActivityController<Inbrowser> controller = Robolectric.buildActivity(Inbrowser.class, launch).setup();
        settle(300);
        return controller;
    }

    public static TabController tabs(Inbrowser inbrowser) {
        try {
            Field field = Inbrowser.class.getDeclaredField("tabController");
            field.setAccessible(true);
            return (TabController) field.get(inbrowser);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper for the given time, while background threads finish. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** System.exit throws SecurityException instead of ending the JVM; the status goes to exits. */
    @SuppressWarnings("removal")
    public static void blockExit() {
        exits.clear();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("exit " + status);
            }
        });
    }
}
