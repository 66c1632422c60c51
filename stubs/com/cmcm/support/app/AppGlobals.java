package com.cmcm.support.app;

import android.app.Application;
import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the support library's app globals: the application, its screen density, and one
 * background thread.
 */
public class AppGlobals {

    private static final AppGlobals instance = new AppGlobals();

    private final ExecutorService background = Executors.newSingleThreadExecutor();

    public static AppGlobals getInstance() {
        return instance;
    }

    /**
     * The running application, as the framework's ActivityThread knows it.
     */
    public Context getContext() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public float getDensity() {
        return getContext().getResources().getDisplayMetrics().density;
    }

    public void runInBackground(Runnable task) {
        background.execute(task);
    }
}
