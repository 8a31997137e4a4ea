// Stand-in for the crash-reporting/analytics SDK (Fabric), which is not served: accepts the kits and logs them.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static void with(Context context, Kit... kits) {
        Log.i("Fabric", "with " + kits.length + " kit(s)");
    }
}
