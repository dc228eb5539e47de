/*
 * Checks crash handling. The browser's default uncaught-exception handler starts CrashActivity
 * with the exception and a RetainTabsModel of the open tabs, then exits with status 0. The crash
 * screen's buttons restart the browser with or without those tabs, optionally after sending a bug
 * report. After Browser.blockExit an exit throws SecurityException and its status is recorded in
 * Browser.exits, which the helpers check and clear. Teardown restores the original handler and
 * removes the security manager, so later tests run with neither.
 */
package nu.draranor.inbrowser.lib;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import nu.draranor.inbrowser.lib.activity.CrashActivity;
import nu.draranor.inbrowser.lib.controller.TabController;
import nu.draranor.inbrowser.lib.handler.BugReportSender;
import nu.draranor.inbrowser.lib.model.RetainTabsModel;
import nu.draranor.inbrowser.lib.model.Tab;
import nu.draranor.inbrowser.lib.model.TabItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CrashTest {

    /**
     * Captured when the test instance is built, before any browser start installs its own handler.
     */
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();

    @After
    @SuppressWarnings("removal")
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(original);
        // Clears the security manager that the blocked exit depends on.
        System.setSecurityManager(null);
    }

    /** An uncaught exception on the main thread, handed to the handler the browser installed. */
    private static Intent crash(Inbrowser inbrowser) {
        // Exits must be blocked first, or the handler's exit would end the test run.
        Browser.blockExit();
        try {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            // Reached only if the handler returns without exiting.
            fail("the process goes on");
        } catch (SecurityException expected) {
        }
        // Exactly one exit, with status 0; the list is cleared so the next check starts empty.
        assertEquals(Collections.singletonList(0), Browser.exits);
        Browser.exits.clear();
        // The crash screen is started from the browser activity that was running.
        Intent intent = shadowOf(inbrowser).getNextStartedActivity();
        assertEquals(CrashActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The restart ends the process; the crash screen's own catch takes the blocked exit. */
    private static void click(CrashActivity screen, int button) {
        screen.findViewById(button).performClick();
        // The whole list is compared, so callers must clear Browser.exits before clicking.
        assertEquals(Collections.singletonList(0), Browser.exits);
    }

    // A crash opens the crash screen with the open tabs; "restart, keep tabs" starts the browser with them
    @Test
    public void crashScreenRestartKeepsTheTabs() {
        // The VIEW intent opens /a as the first tab; addTab adds /b, so two tabs are open at the
        // crash.
        Inbrowser inbrowser = Browser.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/a"))).get();
        TabController tabs = Browser.tabs(inbrowser);
        tabs.addTab("https://example.org/b", true, false);
        // The focused tab is recorded before the crash and must come back as the model's active
        // tab.
        UUID focused = tabs.getFocusedTabId();

        Intent crashed = crash(inbrowser);
        // The crash intent carries the model under "retainTabsModel" and the exception under
        // "exception".
        RetainTabsModel retained = (RetainTabsModel) crashed.getSerializableExtra("retainTabsModel");
        assertEquals("boom", ((Exception) crashed.getSerializableExtra("exception")).getMessage());
        assertEquals(focused, retained.getActiveTab());
        List<String> urls = new ArrayList<>();
        for (TabItem item : retained.getOpenTabs()) {
            urls.add(item.getUrl());
        }
        assertEquals(2, urls.size());
        // Only membership is checked, because the model's tab order is not asserted.
        assertTrue(urls.containsAll(List.of("https://example.org/a", "https://example.org/b")));

        CrashActivity screen = Robolectric.buildActivity(CrashActivity.class, crashed).setup().get();
        ((CheckBox) screen.findViewById(R.id.sendBugReport)).setChecked(false);
        click(screen, R.id.retaintabs_button);
        Intent restart = shadowOf(screen).getNextStartedActivity();
        assertEquals(Inbrowser.class.getName(), restart.getComponent().getClassName());
        // The restart intent carries the launcher category.
        assertTrue(restart.hasCategory(Intent.CATEGORY_LAUNCHER));

        Inbrowser restarted = Browser.start(restart).get();
        List<String> restored = new ArrayList<>();
        for (Tab tab : Browser.tabs(restarted).getTabs()) {
            // Each tab is keyed as "id url", so a restored tab must match on both id and URL.
            restored.add(tab.getTabId() + " " + tab.getUrl());
        }
        for (TabItem item : retained.getOpenTabs()) {
            assertTrue(restored.toString(), restored.contains(item.getTabId() + " " + item.getUrl()));
        }
    }

    // A clean restart first sends the bug report when it is ticked (restart once it is sent or fails), else restarts at once
    @Test
    public void cleanRestartWithOrWithoutReport() {
        List<Runnable> queued = new ArrayList<>();
        // AsyncTasks are collected instead of run, so the test decides when the report task runs
        // and finishes.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        Inbrowser inbrowser = Browser.start(null).get();
        // Drops tasks queued while the browser started, so only the report task is counted below.
        queued.clear();
        CrashActivity screen = Robolectric.buildActivity(CrashActivity.class, crash(inbrowser)).setup().get();
        // The report box is ticked by default.
        assertTrue(((CheckBox) screen.findViewById(R.id.sendBugReport)).isChecked());

        // With the box ticked, the click queues one task and logs; it neither restarts nor exits
        // until that task ends.
        screen.findViewById(R.id.cleanrestart_button).performClick();
        assertEquals(1, queued.size());
        assertEquals("Sending bugreport", ShadowLog.getLogsForTag(BugReportSender.class.getName()).get(0).msg);
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(Browser.exits.isEmpty());
        // The send fails, and the restart and exit follow the failure just as they would follow a
        // success.
        queued.get(0).run(); // the report server can't be reached here
        assertEquals(Collections.singletonList(0), Browser.exits);
        assertEquals(Inbrowser.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        Browser.exits.clear();
        // The click toggles the box off, so this clean restart skips the report.
        screen.findViewById(R.id.sendBugReport).performClick();
        click(screen, R.id.cleanrestart_button);
        // The queue still holds only the first task, so no second report was queued.
        assertEquals(1, queued.size());
        Intent restart = shadowOf(screen).getNextStartedActivity();
        assertEquals(Inbrowser.class.getName(), restart.getComponent().getClassName());
        // A clean restart drops the retained tabs.
        assertFalse(restart.hasExtra("retainTabsModel"));
    }

    // The crash screen resumes through the framework's own onResume
    @Test
    public void crashScreenResumes() {
        List<String> calls = new ArrayList<>();
        // A dynamic proxy implements the callback interface and records each called method's name.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[]{Application.ActivityLifecycleCallbacks.class}, (proxy, method, args) -> calls.add(method.getName())));
        Robolectric.buildActivity(CrashActivity.class).setup();
        // A full setup resumes the activity, so exactly one onActivityResumed means the resume is
        // not reported twice.
        assertEquals(1, Collections.frequency(calls, "onActivityResumed"));
    }
}
