package com.common.lifecycle.core;

/**
 * Stand-in for the lifecycle library: the app reports its pause and resume here.
 */
public final class LifecycleManager {
    private static final LifecycleManager INSTANCE = new LifecycleManager();

    public static LifecycleManager getInstance() {
        return INSTANCE;
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
