/*
 * Reads the channel name from this package's string resources. The private constructor keeps the
 * class static-only.
 */
package cmcm.com.keyboard.themeapk.base.utils;

import android.content.Context;

import cmcm.com.keyboard.themeapk.base.R;

/** The distribution channel this package was built for, from the string resource "channel". */
public final class ChannelUtils {
    private ChannelUtils() {
    }

    public static String getChannel(Context context) {
        return context.getString(R.string.channel);
    }
}
