/*
 * Wipes browsing data and ends the app process, keeping its state in static fields that all
 * callers share. initalize must run first so the data directory is known, and setWebView registers
 * the WebView to tear down. onActivityPause chooses between skipping once after an app install,
 * scheduling a delayed exit through an alarm, or clearing and killing at once. clearCache cancels
 * downloads and clears the WebView on the UI thread, and may kill. killBrowser finishes activities
 * and kills the process, at once for an Inbrowser activity or after a 2 second delay for any
 * other.
 */
package nu.draranor.inbrowser.lib;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Process;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;

import nu.draranor.inbrowser.lib.R;
import nu.draranor.inbrowser.lib.async.DownloadAsyncTask;
import nu.draranor.inbrowser.lib.broadcast.DelayedExitReciever;
import nu.draranor.inbrowser.lib.handler.PreferencesHandler;

public abstract class Terminator {
	/**
	 * Defaults to true; when false, clearCache's UI step only finishes the activity and does not
	 * wipe.
	 */
	private static boolean sEnabled = true;
	/**
	 * One-shot flag: the next onActivityPause sees it, resets it and does nothing else.
	 */
	private static boolean isAppInstallEnabled = false;
	/**
	 * Parent of the cache dir, set only by initalize; clearWebView deletes everything under it
	 * except shared_prefs.
	 */
	private static String appDataDirectory;
	private static PendingIntent pendingIntent;
	/**
	 * Null means clearWebView skips WebView teardown and only deletes files.
	 */
	private static WebView sWebView;

	public static void initalize(Inbrowser inBrowser) {
		Terminator.appDataDirectory = inBrowser.getCacheDir().getParent();
		Log.d("Terminator", "Initalized Terminator with App directory set to "
				+ appDataDirectory);
	}

	public static boolean AppInstallEnabled() {
		return isAppInstallEnabled;
	}

	public static void setAppInstallEnabled(boolean appInstallEnabled) {
		Terminator.isAppInstallEnabled = appInstallEnabled;
	}

	public static void setEnabled(boolean enabled) {
		Terminator.sEnabled = enabled;
	}

	public static boolean isEnabled() {
		return sEnabled;
	}

	public static void setWebView(WebView webView) {
		Terminator.sWebView = webView;
	}

	public static void onActivityPause(final Activity activity) {
		// Delay in milliseconds, because it is added to currentTimeMillis and divided by 1000 for
		// display; 30000 sets the alarm 30 s ahead and the toast shows 30.
		int ribDelay = PreferencesHandler.getInstance().getRibDelay();

		if (sEnabled || ribDelay != 0) {
			if (isAppInstallEnabled) {
				Log.v("IbAppInstall", "OnPause - Stopped from EXIT_FROM_APPINSTALL");
				setAppInstallEnabled(false);

			} else if (!activity.isFinishing() && ribDelay > 0 &&
					PreferencesHandler.getInstance().getprefBackground()) {

				// killing after the configured delay
				Intent alarmIntent = new Intent(activity, DelayedExitReciever.class);
				// Same intent, request code 0 and flags 0 give back a matching PendingIntent, so a
				// later pause replaces the earlier alarm.
				pendingIntent = PendingIntent.getBroadcast(activity, 0,
						alarmIntent, 0);

				// Passing refernece of activity inorder to
				// finish from broadcast
				DelayedExitReciever.setKillingActivity(activity);

				AlarmManager alarmManager = (AlarmManager) activity
						.getSystemService(Context.ALARM_SERVICE);

				// Start the pending intent alarm
				alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
						+ ribDelay, pendingIntent);

				Log.d(Terminator.class.getName(), "Delaying exit with " +
						ribDelay/1000 +	" seconds");
				Toast.makeText(activity,
						activity.getString(R.string.rib_delayed_exit, ribDelay / 1000),
						Toast.LENGTH_LONG).show();
			} else if (!activity.isFinishing()) {
				// Zero delay or background preference off: wipe and kill now; a finishing activity
				// is skipped.
				clearCache(activity, true);
			}
		}
	}

	public static void clearCache(final Activity activity, final boolean die) {

		// die forces the clear even when disabled with zero delay.
		if (isEnabled() || PreferencesHandler.getInstance().getRibDelay() != 0
				|| die) {

			// Downloads are cancelled before their files are deleted.
			DownloadAsyncTask.cancelAll();

			// do a hard nuek if we are exiting from a delay
			if (die && (PreferencesHandler.getInstance().getRibDelay() > 0) &&
					PreferencesHandler.getInstance().getprefBackground()) {
				// On the delayed-exit path, clearing and killing run on the caller's thread before
				// the UI runnable is posted, so the process may end before that runnable runs.
				Log.d("Terminator", "Exiting from RIB DELAY, do hard nuke as well after 2 seconds");
				clearWebView();
				Terminator.killBrowser(activity);
			}

			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// sEnabled is read when the runnable runs, not when it was posted.
					if (!sEnabled) {
						activity.finish();
					} else {
						// Errors are swallowed so the kill below still happens.
						try {
							clearWebView();
						} catch (Exception e) { }

						if (die) {
							killBrowser(activity);
						}
					}
				}
			});
		}
	}

	public static void killBrowser(final Activity activity) {
		// A null activity fails instanceof and takes this delayed branch, where finish is
		// null-guarded.
		if (!(activity instanceof Inbrowser)) {
			
			Log.d("Terminator", "Exiting from video, do hard nuke as well after 2 seconds");
			
			Inbrowser.finishActivity();
			if (activity != null)
				activity.finish();
			// Handler binds to the calling thread's Looper; the 2000 ms delay lets the finished
			// activities close before the process is killed.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						Log.d("Terminator", "Nuking!");
						// Three kill attempts in turn; once one succeeds, the later lines do not
						// run.
						Process.killProcess(Process.myPid());
						Process.sendSignal(Process.myPid(), Process.SIGNAL_KILL);
						System.exit(10);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 2000);

		} else {
			Log.d("Terminator", "Regular exit, finish gracefully");
			
			// This path exits immediately, so the wipe must come first.
			clearWebView();
			
			Inbrowser.finishActivity();
			if (activity != null)
				activity.finish();
			Process.killProcess(Process.myPid());
			Process.sendSignal(Process.myPid(), Process.SIGNAL_KILL);
			System.exit(10);
		}
	}

	/**
	 * Wipes out WebViews from memory and deletes the app data directory.
	 */
	private static void clearWebView() {
		// No WebView registered: only delete files, ignoring errors.
		if (sWebView == null) {
			try {
				Terminator.deleteDirectory(new File(appDataDirectory));
			} catch (Exception e) {
			}
			return;
		}

		try {
			sWebView.stopLoading();
		} catch (Exception e) { }

		Log.d("Terminator", "Nuking webviews");
		
		Inbrowser.removeWebViews(sWebView);
		
		// Pauses JavaScript timers and threads after the view has been removed, then files are
		// deleted.
		Terminator.stopWebViewThreads();
		Terminator.deleteDirectory(new File(appDataDirectory));
	}

	/**
	 * stop javascript timers, threads etc in the webview.
	 */
	private static void stopWebViewThreads() {
		try {
			// onPause is called by reflection; any failure is logged rather than thrown.
			Class.forName("android.webkit.WebView")
					.getMethod("onPause", (Class[]) null)
					.invoke(sWebView, (Object[]) null);

		} catch (Exception e) {
			Log.w("Terminator", "Error stopping WebView threads", e);
		}
	}

	/**
	 * Deletes a directory recursively, skipping shared_prefs.
	 * 
	 * @param directory
	 *            directory to delete
	 * @return number of deleted files and directories
	 */
	private static int deleteDirectory(File directory) {
		int deleted = 0;

		// shared_prefs is skipped both as the start directory and as an entry, so preferences
		// survive a wipe.
		if (directory != null && directory.isDirectory()
				&& !directory.getName().equals("shared_prefs")) {
			try {
				// If listFiles returns null for an unreadable directory, the loop fails, the catch
				// logs it and the count so far is returned.
				for (File file : directory.listFiles()) {
					if (file.isDirectory()) {
						// Recursion empties a subdirectory before it is deleted, since File.delete
						// fails on a non-empty directory. For x under b and p under shared_prefs,
						// x and b are deleted and the result is 2.
						deleted += Terminator.deleteDirectory(file);
					}
					if (!file.getName().equals("shared_prefs")) {
						if (file.delete()) {
							deleted++;
						}
					}
				}
			} catch (Exception e) {
				Log.e("Terminator", "Failed to clean the cache in folder "
						+ directory, e);
			}
		}
		return deleted;
	}
}
