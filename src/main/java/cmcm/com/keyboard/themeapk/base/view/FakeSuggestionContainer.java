/*
 * A GL frame layout that takes the suggestion strip's place in the keyboard preview. Its height
 * follows the preview's scale, and release drops its background.
 */
package cmcm.com.keyboard.themeapk.base.view;

import android.content.Context;
import android.util.AttributeSet;

import com.cmcm.gl.view.GLViewGroup;
import com.cmcm.gl.widget.GLFrameLayout;

/**
 * The suggestion strip of the keyboard preview: a GL view that only holds the strip's place and
 * background, with no suggestions.
 */
public class FakeSuggestionContainer extends GLFrameLayout {
    public FakeSuggestionContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Scales the strip's layout height, as the preview is scaled: 0.5 halves it. */
    public void setScale(float scale) {
        // The view must already have layout params, such as those set when it is inflated into a
        // parent.
        GLViewGroup.LayoutParams params = getLayoutParams();
        // This scales the current height, not an original one, so calls compound. A 100 px strip
        // becomes 50 px after one call at 0.5 and 25 px after two. 75 × 0.5 = 37.5 rounds to 38.
        params.height = Math.round(params.height * scale);
        setLayoutParams(params);
    }

    /** Drops the background, so its texture can go with the preview. */
    public void release() {
        setBackground(null);
    }
}
