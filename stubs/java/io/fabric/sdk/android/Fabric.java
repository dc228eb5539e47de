// Stand-in for Fabric, the crash-reporting and analytics service that starts the kits.
// It only keeps the application context and the kits that IB hands in.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Object[] kits = new Object[0];

    public static void with(Context context, Object... startedKits) {
        kits = startedKits;
    }
}
