/*
 * A single, eagerly created instance formats each report as one log line: the table name, then the
 * realtime flag, then name=value pairs.
 */
package cmcm.com.keyboard.themeapk.base.userbehavior;

import android.util.Log;

/**
 * Records user-behaviour reports. The analytics server is not part of this app, so a report is
 * written to the log under the tag "UserBehavior" rather than sent.
 */
public class UserBehaviorReporter {
    public static final String TAG = "UserBehavior";
    private static final UserBehaviorReporter INSTANCE = new UserBehaviorReporter();

    public static UserBehaviorReporter getInstance() {
        return INSTANCE;
    }

    /**
     * Records one row of the table. keyValues alternate names and values, so ("action", "1")
     * records "table realtime=true action=1".
     */
    public void report(boolean realtime, String table, String... keyValues) {
        StringBuilder record = new StringBuilder(table).append(" realtime=").append(realtime);
        // Arguments are read two at a time. With an odd count the last name has no value and is
        // dropped, so ("a", "1", "b") logs only a=1. With no arguments the line holds just the
        // table and the flag.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            record.append(' ').append(keyValues[i]).append('=').append(keyValues[i + 1]);
        }
        Log.i(TAG, record.toString());
    }
}
