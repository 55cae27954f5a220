/*
 * Initialises xUtils once per process, before any activity or service of the app is created.
 */
package com.tallarex.ssknife.ruler;

import android.app.Application;

import org.xutils.x;

public class MyApplicatioin extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // SplashActivity's x.http() needs xUtils set up first.
        x.Ext.init(this);
    }
}
