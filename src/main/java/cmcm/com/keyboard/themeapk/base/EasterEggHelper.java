/*
 * Activating the switch sets a static flag that the whole process shares. It also shows a long
 * toast built from a format string resource, filled with the theme id read statically from
 * ThemeDetailActivity and the channel from ChannelUtils.
 */
package cmcm.com.keyboard.themeapk.base;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import cmcm.com.keyboard.themeapk.base.utils.ChannelUtils;

/**
 * The hidden switch for testers: once activated, for the rest of the process, it shows the
 * package's theme id and channel.
 */
public class EasterEggHelper {
    /**
     * The flag is static and nothing here resets it, so once set it stays true until the process
     * ends.
     */
    public static boolean activated = false;

    private final Context context;

    public EasterEggHelper(Context context) {
        this.context = context;
    }

    public void activate(Activity activity) {
        activated = true;
        // The format string is read through the stored context, but the toast is shown in the
        // activity passed in.
        Toast.makeText(activity, context.getString(R.string.easter_egg_info,
                ThemeDetailActivity.getThemeId(), ChannelUtils.getChannel(context)),
                Toast.LENGTH_LONG).show();
    }
}
