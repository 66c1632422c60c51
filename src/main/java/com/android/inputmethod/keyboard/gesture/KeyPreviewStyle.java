/*
 * Holds the key preview geometry and background read from the keyboard attributes, the text bounds
 * worked out from a preview view's padding, and factories for the show and dismiss animators. With
 * useScaleAnimation set, the animators scale the view on both axes together. Otherwise they are
 * inflated from the attribute resources, falling back to built-in animations when loading throws.
 */
package com.android.inputmethod.keyboard.gesture;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.res.TypedArray;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.android.inputmethod.theme.ThemeTypedArray;
import com.cmcm.gl.view.GLView;
import com.cmcm.keyboard.base.KeyboardEnvironment;
import com.cmcm.keyboard.base.R;

public final class KeyPreviewStyle {
    private static final AccelerateInterpolator ACCELERATE = new AccelerateInterpolator();
    private static final DecelerateInterpolator DECELERATE = new DecelerateInterpolator();

    private boolean enabled = true;
    private boolean useScaleAnimation;
    private int showDuration;
    private int dismissDuration;
    /**
     * Filled by updateTextBounds; 0 before its first call.
     */
    private int textWidth, textHeight;
    private int lingerTimeout;
    /**
     * Set by updateTextBounds to previewOffset minus the view's bottom padding.
     */
    private int verticalOffset;
    private float showScaleX, showScaleY;
    private float dismissScaleX, dismissScaleY;

    public final int previewBackground;
    public final int previewOffset;
    public final int previewHeight;
    /**
     * In pixels; a previewWidth of 0 means the width follows the measured view.
     */
    public final int previewWidth;
    /** The key preview bottom padding height. */
    public final int previewPaddingBottom;
    /** The additional left horizontal gap between the preview view and the left edge. */
    public final int leftHorizontalOffset;
    /** The additional right horizontal gap between the preview view and the right edge. */
    public final int rightHorizontalOffset;

    /**
     * Resource ids for the inflated animators, read only when useScaleAnimation is false.
     */
    private final int showAnimatorResId;
    private final int dismissAnimatorResId;

    public KeyPreviewStyle(final ThemeTypedArray keyboardAttr, final TypedArray keyAttr) {
        previewOffset = keyboardAttr.getDimensionPixelOffset(
                R.styleable.MainKeyboardView_keyPreviewOffset, 0);
        previewHeight = keyboardAttr.getDimensionPixelSize(
                R.styleable.MainKeyboardView_keyPreviewHeight, 0);
        previewWidth = keyboardAttr.getDimensionPixelSize(
                R.styleable.MainKeyboardView_keyPreviewWidth, 0);
        // Defaults to -1 when undefined; KeyPreviewView sets its bottom padding only when this
        // value is positive.
        previewPaddingBottom = keyboardAttr.getDimensionPixelSize(
                R.styleable.MainKeyboardView_keyPreviePaddingBottom, -1);
        leftHorizontalOffset = keyboardAttr.getDimensionPixelOffset(
                R.styleable.MainKeyboardView_leftkeyPreviewHorizontalOffset, 0);
        rightHorizontalOffset = keyboardAttr.getDimensionPixelOffset(
                R.styleable.MainKeyboardView_rightkeyPreviewHorizontalOffset, 0);
        previewBackground = keyboardAttr.getResourceId(
                R.styleable.MainKeyboardView_keyPreviewBackground, 0);
        // Also caps the duration of the scale dismiss animation.
        lingerTimeout = keyboardAttr.getInt(R.styleable.MainKeyboardView_keyPreviewLingerTimeout,
                0);
        // An undefined attribute gives 0, and loading 0 fails and falls back to the built-in
        // animator.
        showAnimatorResId = keyboardAttr.getResourceId(
                R.styleable.MainKeyboardView_keyPreviewShowUpAnimator, 0);
        dismissAnimatorResId = keyboardAttr.getResourceId(
                R.styleable.MainKeyboardView_keyPreviewDismissAnimator, 0);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getLingerTimeout() {
        return lingerTimeout;
    }

    public int getVerticalOffset() {
        return verticalOffset;
    }

    public void setVerticalOffset(final int verticalOffset) {
        this.verticalOffset = verticalOffset;
    }

    public void updateTextBounds(final GLView view) {
        // E.g. with previewWidth 0, a measured width of 80 and side paddings of 10 each give a
        // text width of 60; a height of 120 with top padding 8 and bottom padding 12 gives 100 and
        // a vertical offset of previewOffset - 12.
        final int width = (previewWidth == 0) ? view.getMeasuredWidth() : previewWidth;
        final int height = previewHeight;
        textWidth = width - view.getPaddingLeft() - view.getPaddingRight();
        textHeight = height - view.getPaddingTop() - view.getPaddingBottom();
        setVerticalOffset(previewOffset - view.getPaddingBottom());
    }

    public int getTextWidth() {
        return textWidth;
    }

    public int getTextHeight() {
        return textHeight;
    }

    public Animator createShowAnimator(final GLView view) {
        if (useScaleAnimation) {
            // Both axes grow from the show scales to full size in one set that shares the duration
            // and interpolator.
            final ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(view, GLView.SCALE_X,
                    showScaleX, 1.0f);
            final ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(view, GLView.SCALE_Y,
                    showScaleY, 1.0f);
            final AnimatorSet showAnimator = new AnimatorSet();
            showAnimator.play(scaleXAnimator).with(scaleYAnimator);
            showAnimator.setDuration(showDuration);
            showAnimator.setInterpolator(DECELERATE);
            return showAnimator;
        } else {
            Animator showAnimator;
            try {
                // Inflated with the view's own context from the attribute resource id.
                showAnimator = AnimatorInflater.loadAnimator(view.getContext(), showAnimatorResId);
            } catch (final Exception e) {
                // The fallback loads with the keyboard environment context rather than the view's.
                showAnimator = AnimatorInflater.loadAnimator(KeyboardEnvironment.getInstance().getContext(),
                        R.anim.key_preview_show_up);
            }
            // An inflated animator has no target until one is set here.
            showAnimator.setTarget(view);
            showAnimator.setInterpolator(DECELERATE);
            return showAnimator;
        }
    }

    public Animator createDismissAnimator(final GLView view) {
        if (useScaleAnimation) {
            // With a single value, each animator runs from the view's current scale to the dismiss
            // scale.
            final ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(view, GLView.SCALE_X,
                    dismissScaleX);
            final ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(view, GLView.SCALE_Y,
                    dismissScaleY);
            final AnimatorSet dismissAnimator = new AnimatorSet();
            dismissAnimator.play(scaleXAnimator).with(scaleYAnimator);
            // The shorter of the two wins: a 200 dismiss duration with a 100 linger timeout runs
            // for 100, and a 0 linger timeout makes it 0.
            dismissAnimator.setDuration(Math.min(dismissDuration, lingerTimeout));
            dismissAnimator.setInterpolator(ACCELERATE);
            return dismissAnimator;
        } else {
            Animator dismissAnimator;
            try {
                dismissAnimator = AnimatorInflater.loadAnimator(view.getContext(),
                        dismissAnimatorResId);
            } catch (final Exception e) {
                dismissAnimator = AnimatorInflater.loadAnimator(KeyboardEnvironment.getInstance().getContext(),
                        R.anim.key_preview_dismiss);
            }
            dismissAnimator.setTarget(view);
            dismissAnimator.setInterpolator(ACCELERATE);
            return dismissAnimator;
        }
    }
}
