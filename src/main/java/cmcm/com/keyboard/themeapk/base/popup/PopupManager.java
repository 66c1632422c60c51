/*
 * Keeps the activity that popups open in and a scale factor. The factor starts at 1, meaning
 * unscaled, and the preview updates it through setScale as it is resized.
 */
package cmcm.com.keyboard.themeapk.base.popup;

import android.app.Activity;

import com.cmcm.common.popup.PopupHost;

/**
 * The popup manager of the keyboard preview: popups open in its activity, scaled like the
 * preview.
 */
public class PopupManager implements PopupHost.Manager {
    private final Activity activity;
    private float scale = 1f;

    public PopupManager(Activity activity) {
        this.activity = activity;
    }

    /** The preview's width over the display's: 0.5 shows popups at half size. */
    public void setScale(float scale) {
        this.scale = scale;
    }
}
