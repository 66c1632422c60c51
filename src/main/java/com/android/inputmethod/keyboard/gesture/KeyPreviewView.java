package com.android.inputmethod.keyboard.gesture;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import com.android.inputmethod.keyboard.Key;
import com.android.inputmethod.theme.ThemeManager;
import com.android.inputmethod.theme.ThemeStates;
import com.android.inputmethod.theme.impl.ThemeImpl;
import com.cmcm.gl.widget.GLTextView;
import com.cmcm.keyboard.base.R;

import java.util.HashSet;

/**
 * Centered key preview text or icon. Labels too wide for the background are squeezed horizontally.
 */
public class KeyPreviewView extends GLTextView {
    /**
     * The static array that records the labels whose font width could be fitted to the background
     * width with the unit scale.
     */
    private static final HashSet<String> fittedTexts = new HashSet<>();

    /**
     * Background states indexed by the edge type (normal, left edge, right edge) and by whether
     * the key has more keys.
     */
    private final static int[][][] BACKGROUND_STATES = {
            { {}, { R.attr.state_has_morekeys } },
            { { R.attr.state_left_edge },
              { R.attr.state_left_edge, R.attr.state_has_morekeys } },
            { { R.attr.state_right_edge },
              { R.attr.state_right_edge, R.attr.state_has_morekeys } } };

    /**
     * The caching object that help shared the padding and bound for the constructed preview
     * background.
     */
    private final Rect paddingRect = new Rect();

    /**
     * The basic constructor for building the key preview drawing. from the basic GLTextView
     *
     * @param context
     *            the {@link android.content.Context} that memorize the application resources.
     * @param attrs
     *            the base attributes for mapping the keydrawing to the correct preview.
     */
    public KeyPreviewView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KeyPreviewView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        setGravity(Gravity.CENTER);
    }

    /**
     * Measure the text width as the sum of the widths of its characters.
     *
     * @param text
     *            the current text to check the width.
     * @param paint
     *            the current TextPaint that would be used to measure the font width.
     * @return the width of the text combined by the single letter.
     */
    private static float measureTextWidth(final String text, final TextPaint paint) {
        // Sums the per-character widths. A null or empty text measures 0.
        float textWidth = 0;
        if (!TextUtils.isEmpty(text)) {
            final int textLength = text.length();
            final float[] widths = new float[textLength];
            final int count = paint.getTextWidths(text, 0, textLength, widths);
            for (int i = 0; i < count; i++) {
                textWidth += widths[i];
            }
        }
        return textWidth;
    }

    /**
     * For a particular text, calculate a scaleX to maximize the coverage on the background and
     * apply the fitter scaleX on it. Texts that fit with the unit scale are recorded into a
     * HashSet so they are not measured again.
     *
     * @param text
     *            The character that would be rendered on this preview.
     * @param previewStyle
     *            The previewStyle that stored the preview style attributes.
     */
    private void fitText(final String text, final KeyPreviewStyle previewStyle) {
        // The reset comes before setText, so a scale fitted for an earlier label never carries
        // over to a reused view.
        setTextScaleX(1.0f);
        setText(text);

        // bottom padding adjustment
        if (previewStyle.previewPaddingBottom > 0) {
            // Only a positive value is applied. Otherwise the current padding is kept.
            setPadding(0, 0, 0, previewStyle.previewPaddingBottom);
        }

        // Texts that already fit need no scaling.
        if (fittedTexts.contains(text)) return;
        final Drawable background = getBackground();
        // Without a background there is no width to fit against, so the text stays at unit scale.
        if (background == null) return;
        background.getPadding(paddingRect);
        int paddingH = paddingRect.left + paddingRect.right;

        int backgroundWidth = 0;
        // Under a theme the measured width is used as is. When it is 0, the intrinsic width minus
        // horizontal padding is used instead.
        if (ThemeManager.getInstance().isThemeEnabled()) {
            backgroundWidth = getMeasuredWidth();
        }
        if (backgroundWidth == 0) {
            backgroundWidth = background.getIntrinsicWidth() - paddingH;
        }
        final TextPaint textPaint = getPaint();
        final float textWidth = measureTextWidth(text, textPaint);
        if (textWidth <= backgroundWidth) {
            // The set is static and keyed only by text, so every preview later skips measuring
            // this label, even against a different background width.
            fittedTexts.add(text);
        } else {
            // For example, a background width of 80 and a text width of 100 give scaleX 0.8.
            final float scaleX = backgroundWidth / textWidth;
            setTextScaleX(scaleX);
        }
    }

    /**
     * Update the content to be drawn. Shows the key's icon if it has one, otherwise its label.
     *
     * @param key the key that holds the text or drawable to draw the preview.
     * @param iconSet the keyboard icons reference.
     * @param keyStyle the key style that records the text size.
     * @param previewStyle the previewStyle that can update the draw content bound to the preview.
     */
    public void updateContent(final Key key, final KeyboardIconSet iconSet,
            final KeyboardStyle keyStyle, final KeyPreviewStyle previewStyle) {
        // Icon keys show the icon at the bottom with no text. Label keys clear any icon left by a
        // previous key.
        if (key.getIconId() != 0) {
            final Drawable icon = key.getIcon(iconSet);
            setCompoundDrawables(null, null, null, icon);
            setText(null);
        } else {
            setCompoundDrawables(null, null, null, null);
            if (ThemeManager.getInstance().isThemeEnabled()) {
                ThemeImpl themeImpl = ThemeManager.getInstance().getThemeImpl();
                setTextColor(themeImpl.getTextColor());
            } else {
                setTextColor(keyStyle.textColor);
            }
            // The typeface is reset because views are reused across keys.
            setTypeface(Typeface.DEFAULT);
            setTextSize(TypedValue.COMPLEX_UNIT_PX, key.getLabelSize(keyStyle));
            fitText(key.getLabel(), previewStyle);
        }
    }

    /**
     * Update the state of the background attached to the view, chosen by the edge type of the
     * preview and whether the key has more keys. Theme states are used when available.
     *
     * @param hasMoreKeys
     *            indicate the key preview has more keys.
     * @param backgroundType
     *            the edge type that the interested background has.
     */
    public void updateBackgroundState(final boolean hasMoreKeys, final int backgroundType) {
        final Drawable background = getBackground();
        if (background != null) {
            final int[][][] states = ThemeStates.getInstance().getBackgroundStates();
            // backgroundType (0 to 2) and hasMoreKeys select one of six state sets. Theme states,
            // when present, replace the built-in table with the same indexing.
            final int[] state = BACKGROUND_STATES[backgroundType][hasMoreKeys ? 1 : 0];
            background.setState(states != null ? states[backgroundType][hasMoreKeys ? 1 : 0]
                    : state);
        }
    }
}
