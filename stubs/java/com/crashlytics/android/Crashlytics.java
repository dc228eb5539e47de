// Stand-in for the Crashlytics crash-reporting kit, a service that can't be had here.
// It only lets IB hand a kit to Fabric.with; no crash is reported.
package com.crashlytics.android;

public class Crashlytics {
}
