/*
 * Flashes by running a view alpha animation that dims to half opacity and then reverses once.
 */
package cmcm.com.keyboard.themeapk.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

/** A text view that can flash once to draw the eye. */
public class HighlightTextView extends TextView {
    public HighlightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Fades to half and back in 300 ms. */
    public void highlight() {
        Animation flash = new AlphaAnimation(1f, 0.5f);
        // 150 ms down plus one reversed repeat of 150 ms back up gives the 300 ms round trip.
        // Starting a new flash replaces one that is still running.
        flash.setDuration(150);
        flash.setRepeatMode(Animation.REVERSE);
        flash.setRepeatCount(1);
        startAnimation(flash);
    }
}
