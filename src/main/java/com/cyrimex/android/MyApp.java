package com.cyrimex.android;

import android.app.Application;
import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.cyrimex.android.model.DataModel;
import com.cyrimex.android.utils.L;

import io.fabric.sdk.android.Fabric;

/**
 * Sets up crash reporting, turns logging off and seeds DataModel once per process, before any
 * activity is created.
 */
public class MyApp extends Application {

    /**
     * Log or request TAG
     */

    public static final String LOG_TAG = "CyriMex";
    public static final boolean IS_DEBUG = false;

    /**
     * A singleton instance of the application class for easy access in other places
     */
    private static MyApp application;


    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());
        L.disableLogging();

        // initialize the singletons so their instances are bound to the application process.
        initSingletons();

        DataModel.countryCode = "ES";
        // Display density scale factor, e.g. 1.0 on mdpi screens and 2.0 on xhdpi.
        DataModel.scale = getResources().getDisplayMetrics().density;

    }

    protected void initSingletons() {
        DataModel.initialize(this);
    }

    public MyApp() {
        // The framework constructs the Application before onCreate, so getAppContext works as soon
        // as this instance exists.
        application = this;
    }

    /**
     * Only valid once MyApp has been constructed; before that, application is null.
     */
    public static final Context getAppContext() {
        return application.getApplicationContext();

    }
}
