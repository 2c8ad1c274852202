/*
 * Keeps the running Application in a static field, set when its onCreate runs.
 */
package com.pritelin.base.base;

import android.app.Application;

public class BaseApplication extends Application {

    public static BaseApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
