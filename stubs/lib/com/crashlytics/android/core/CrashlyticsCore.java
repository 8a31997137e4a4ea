// Stand-in for the crash-reporting/analytics SDK (Crashlytics core), which is not served: accepts the calls and logs them.
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {

    private static final String TAG = "Crashlytics";

    public void setUserIdentifier(String id) {
        Log.i(TAG, "user id=" + id);
    }

    public void setUserName(String name) {
        Log.i(TAG, "user name=" + name);
    }

    public void setUserEmail(String email) {
        Log.i(TAG, "user email=" + email);
    }

    public void setInt(String key, int value) {
        Log.i(TAG, key + "=" + value);
    }
}
