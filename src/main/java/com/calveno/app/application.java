/*
 * Application subclass that installs MultiDex when its base context attaches, starts Sugar ORM in
 * onCreate and stops it in onTerminate. It keeps itself in a static field for getInstance, which
 * returns null until onCreate has run.
 */
package com.calveno.app;

import android.content.Context;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.orm.SugarContext;

public class application extends MultiDexApplication {

    private static application INSTANCE;

    public static application getInstance() {
        return INSTANCE;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SugarContext.init(this);

        INSTANCE = this;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        SugarContext.terminate();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
