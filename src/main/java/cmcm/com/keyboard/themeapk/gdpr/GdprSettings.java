/*
 * Stores the user's answer to the privacy policy in the default shared preferences. Whether the
 * key exists means the user has answered; its value is the answer itself. Whether to ask depends
 * on the country of the first locale being in a fixed list. Every method gets its context from
 * ThemeDetailActivity's static getter, so that context must be set before any call.
 */
package cmcm.com.keyboard.themeapk.gdpr;

import android.content.Context;
import android.preference.PreferenceManager;

import cmcm.com.keyboard.themeapk.base.ThemeDetailActivity;

import java.util.Arrays;
import java.util.List;

/**
 * The user's answer to the privacy policy, kept in the app's default preferences, and whether
 * the user is one the policy is shown to: the device's country is in the EU, the EEA or the UK.
 */
public final class GdprSettings {
    private static final String KEY_POLICY_ACCEPTED = "gdpr_policy_accepted";
    /**
     * Two-letter country codes, compared with List.contains, so a code matches only when it is
     * exactly equal.
     */
    private static final List<String> EUROPE = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ",
            "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL",
            "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB");

    private GdprSettings() {
    }

    /** True once the user has accepted or rejected the policy. */
    public static boolean isPolicyHandled() {
        // contains is used instead of getBoolean because a stored false (a rejection) must also
        // count as handled.
        return PreferenceManager.getDefaultSharedPreferences(context()).contains(KEY_POLICY_ACCEPTED);
    }

    public static void setPolicyAccepted(boolean accepted) {
        // apply writes to disk in the background. The in-memory preferences already hold the new
        // value when this returns, so isPolicyHandled sees it at once.
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putBoolean(KEY_POLICY_ACCEPTED, accepted).apply();
    }

    /** By the country of the app's current locale. */
    public static boolean isEuropeUser() {
        // Only the first locale in the configuration's list is checked. Configuration.getLocales
        // needs API level 24 or higher.
        return EUROPE.contains(context().getResources().getConfiguration().getLocales().get(0).getCountry());
    }

    private static Context context() {
        return ThemeDetailActivity.getAppContext();
    }
}
