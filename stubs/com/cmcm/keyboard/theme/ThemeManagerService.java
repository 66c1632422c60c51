package com.cmcm.keyboard.theme;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.cmcm.keyboard.aidl.ApplyCallback;
import com.cmcm.keyboard.aidl.IThemeManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the keyboard app's theme service (package panda.keyboard.emoji.theme). A JSON
 * request naming a package applies that theme, which the keyboard keeps as its current theme, and
 * answers 0; one without a package answers 1; a bare package name, the request of the old
 * protocol this keyboard no longer reads, answers 2 (install or update the keyboard).
 */
public class ThemeManagerService extends Service {
    /** Preference key of the applied theme's package name. */
    public static final String KEY_CURRENT_THEME = "current_theme";

    private final IThemeManager.Stub binder = new IThemeManager.Stub() {
        @Override
        public String getToken() {
            return Integer.toHexString(System.identityHashCode(this));
        }

        @Override
        public void applyTheme(String params, ApplyCallback callback) throws RemoteException {
            String pkgName;
            try {
                pkgName = new JSONObject(params).optString("PACKAGE_NAME");
            } catch (JSONException e) {
                callback.onResult(2);
                return;
            }
            if (TextUtils.isEmpty(pkgName)) {
                callback.onResult(1);
                return;
            }
            PreferenceManager.getDefaultSharedPreferences(ThemeManagerService.this).edit()
                    .putString(KEY_CURRENT_THEME, pkgName).apply();
            callback.onResult(0);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
