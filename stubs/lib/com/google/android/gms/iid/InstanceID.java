// A stand-in for Google Play services, which is not served in a usable form.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

/** One instance per app; its token is made here from the app's package and a random UUID. */
public class InstanceID {
    private static InstanceID sInstance;
    private final String mToken;

    private InstanceID(Context context) {
        mToken = context.getPackageName() + ":" + UUID.randomUUID();
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (sInstance == null) sInstance = new InstanceID(context);
        return sInstance;
    }

    public String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
        return mToken;
    }
}
