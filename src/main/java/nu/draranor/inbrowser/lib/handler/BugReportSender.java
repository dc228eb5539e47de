/*
 * Logs the request and hands the crash report to a background task, which is given the caller's
 * callback so it can report when sending finishes.
 */
package nu.draranor.inbrowser.lib.handler;

import android.util.Log;

import nu.draranor.inbrowser.lib.async.BugReportSenderAsyncTask;
import nu.draranor.inbrowser.lib.model.CrashInfo;
import nu.draranor.inbrowser.util.Callback;

public class BugReportSender {
    public static void send(CrashInfo crashInfo, Callback<Boolean> finishedSendingCallback) {
        Log.i(BugReportSender.class.getName(), "Sending bugreport");

        BugReportSenderAsyncTask bugReportSenderAsyncTask = new BugReportSenderAsyncTask(finishedSendingCallback);
        // Each call builds a new task, because an AsyncTask can run execute only once.
        bugReportSenderAsyncTask.execute(crashInfo);
    }
}
