package com.lanraren.lanraren;

import android.app.Application;
import android.content.Context;

/**
 * Application class. Keeps the application context for the helpers that have no other.
 */
public class LanraRenApp extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
