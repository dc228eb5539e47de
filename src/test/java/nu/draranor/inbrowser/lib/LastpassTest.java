package nu.draranor.inbrowser.lib;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LastpassTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Asks for the current URL as LastPass does: an ordered READ_URL broadcast; returns the answer. */
    private Bundle readUrl() {
        final Bundle[] answer = new Bundle[1];
        BroadcastReceiver lastpass = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answer[0] = getResultExtras(true);
            }
        };
        app.sendOrderedBroadcast(new Intent("nu.draranor.inbrowser.READ_URL"), null, lastpass, null, Activity.RESULT_OK, null, null);
        Browser.settle(50);
        return answer[0];
    }

    // The READ_URL broadcast is answered with the current URL, and the script sent back is loaded into the page
    @Test
    public void readUrlAnsweredAndScriptLoaded() {
        // background mode, so that leaving the browser below does not end it
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefLastpass", true).putBoolean("prefBackground", true).commit();
        ActivityController<Inbrowser> browser = Browser.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/login")));
        WebView page = Browser.tabs(browser.get()).getCurrentFocusedTabWebview();

        Bundle answer = readUrl();
        assertEquals("https://example.org/login", answer.getString("url"));
        assertTrue(answer.getBoolean("autofill"));
        String replyAction = answer.getString("i");
        assertTrue(replyAction, replyAction.startsWith("nu.draranor.inbrowser."));

        app.sendBroadcast(new Intent(replyAction).putExtra("script", "javascript:fill('user')"));
        Browser.settle(50);
        assertEquals("javascript:fill('user')", shadowOf(page).getLastLoadedUrl());

        // Rule: a reply is taken once, and nothing is answered while the browser is left running in the background
        app.sendBroadcast(new Intent(replyAction).putExtra("script", "javascript:again()"));
        Browser.settle(50);
        assertEquals("javascript:fill('user')", shadowOf(page).getLastLoadedUrl());
        browser.pause();
        assertNull(readUrl().getString("url"));
        browser.resume();
        assertNotNull(readUrl().getString("i"));
    }
}
