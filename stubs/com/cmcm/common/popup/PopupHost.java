package com.cmcm.common.popup;

/**
 * Stand-in for the popup library's host: holds the one manager that shows the app's popups.
 */
public final class PopupHost {
    /** What the host hands popups to. */
    public interface Manager {
    }

    private static Manager manager;

    private PopupHost() {
    }

    public static void setManager(Manager popupManager) {
        manager = popupManager;
    }
}
