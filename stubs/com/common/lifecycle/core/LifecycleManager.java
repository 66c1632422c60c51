package com.common.lifecycle.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the lifecycle library: the app reports its pause and resume here, and the manager
 * passes them on to the registered listeners.
 */
public final class LifecycleManager {
    /** Told of each pause and resume. */
    public interface Listener {
        void onPause();

        void onResume();
    }

    private static final LifecycleManager INSTANCE = new LifecycleManager();
    private final List<Listener> listeners = new ArrayList<>();

    public static LifecycleManager getInstance() {
        return INSTANCE;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void onPause() {
        for (Listener listener : listeners) {
            listener.onPause();
        }
    }

    public void onResume() {
        for (Listener listener : listeners) {
            listener.onResume();
        }
    }
}
