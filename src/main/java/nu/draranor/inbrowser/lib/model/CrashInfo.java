/*
 * Carries the details of one crash, filled in by a single constructor call and passed to
 * BugReportSender.send, which gives it to the background task. The five strings are public fields
 * and also have getters. The exception and context are stored but have no getter.
 */
package nu.draranor.inbrowser.lib.model;

import android.content.Context;

public class CrashInfo {
    private Exception throwable;
    public String stacktrace;
    public String appVersion;
    public String appName;
    public String phoneModel;
    public String androidVersion;
    private Context context;

    /**
     * No argument is checked, so any of them may be null.
     */
    public CrashInfo(Exception throwable, String stacktrace, String appVersion, String appName, String phoneModel, String androidVersion, Context context) {
        this.throwable = throwable;
        this.stacktrace = stacktrace;
        this.appVersion = appVersion;
        this.appName = appName;
        this.phoneModel = phoneModel;
        this.androidVersion = androidVersion;
        this.context = context;
    }

    public String getAndroidVersion() {
        return androidVersion;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getPhoneModel() {
        return phoneModel;
    }

    public String getStacktrace() {
        return stacktrace;
    }
}
