// Stand-in for Fabric, the crash-reporting and analytics service that starts the kits.
// It takes the application context and the kits that IB hands in, and starts nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
