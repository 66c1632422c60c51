/*
 * Pools the floating views that preview a pressed key, reusing the view already showing that key,
 * else a hidden one from a queue, else a new one added to the container. showPreview fills the
 * view and positions it above the key, then shows it either at once or through a show animator
 * whose start registers it as active. A dismiss either hides and recycles the view at once, or
 * runs a dismiss animator whose end performs that immediate dismiss; if the show animator is still
 * running, the dismiss animator waits for it to end.
 */
package com.android.inputmethod.keyboard.gesture;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.android.inputmethod.common.utils.CoordinateUtils;
import com.android.inputmethod.common.view.ViewLayoutUtils;
import com.android.inputmethod.keyboard.Key;
import com.android.inputmethod.theme.ThemeManager;
import com.cmcm.gl.view.GLViewGroup;
import com.cmcm.keyboard.base.KeyboardEnvironment;

import java.util.ArrayDeque;
import java.util.HashMap;

public final class KeyPreviewManager {
    private final KeyPreviewStyle previewStyle;
    /**
     * Hidden views ready for reuse; only the immediate dismiss path adds to it and obtainPreview
     * takes from its head. Recycled views stay in their container and are only made invisible.
     */
    private final ArrayDeque<KeyPreviewView> unusedPreviews = new ArrayDeque<>();
    /**
     * Views currently shown, at most one per key; only presentPreview without animation adds
     * entries, so dismissPreview ignores a key whose show animator has not started yet.
     */
    private final HashMap<Key, KeyPreviewView> activePreviews = new HashMap<>();

    public KeyPreviewManager(final KeyPreviewStyle previewStyle) {
        this.previewStyle = previewStyle;
    }

    public KeyPreviewView obtainPreview(final Key key, final GLViewGroup container) {
        // Removing the entry means a key that is shown again counts as not active until
        // presentPreview puts it back.
        KeyPreviewView preview = activePreviews.remove(key);

        if (preview == null) {
            preview = unusedPreviews.poll();
            if (preview != null) {
                // A recycled view gets the theme background again on each reuse; without a theme
                // it keeps the background it already has.
                if (ThemeManager.getInstance().isThemeEnabled()) {
                    StateListDrawable bg = ThemeManager.getInstance()
                            .getThemeImpl().getPreviewBackground();
                    ThemeManager.getInstance().applyBackground(preview, bg);
                }
            } else {
                preview = new KeyPreviewView(container.getContext(), null);
                if (ThemeManager.getInstance().isThemeEnabled()) {
                    StateListDrawable bg = ThemeManager.getInstance()
                            .getThemeImpl().getPreviewBackground();
                    ThemeManager.getInstance().applyBackground(preview, bg);
                } else {
                    ThemeManager.getInstance().applyBackgroundResource(preview,
                            previewStyle.previewBackground);
                }

                // Added at zero size; layoutPreview sets the real bounds before the view is shown.
                container.addView(preview, ViewLayoutUtils.createLayoutParams(container, 0, 0));
            }
        }
        return preview;
    }

    public void showPreview(final Key key, final KeyboardIconSet iconsSet, final KeyboardStyle style,
            final int width, final int[] offset, final GLViewGroup container,
            final boolean withAnimation) {
        final KeyPreviewView preview = obtainPreview(key, container);
        // Layout comes before presenting, so the size and pivot are already set when the show
        // animator starts.
        layoutPreview(key, preview, iconsSet, style, width, offset);
        presentPreview(key, preview, withAnimation);
    }

    void presentPreview(final Key key, final KeyPreviewView preview, final boolean withAnimation) {
        if (withAnimation) {
            final Animator showAnimator = createShowAnimator(key, preview);
            final Animator dismissAnimator = createDismissAnimator(key, preview);
            final PreviewAnimators animator = new PreviewAnimators(showAnimator, dismissAnimator);
            // The tag lets dismissPreview find these animators later.
            preview.setTag(animator);
            animator.startShow();
        } else {
            preview.setVisibility(View.VISIBLE);
            activePreviews.put(key, preview);
        }
    }

    public void dismissPreview(final Key key, final boolean withAnimation) {
        if (key == null) return;

        final KeyPreviewView preview = activePreviews.get(key);
        if (preview == null) return;

        final Object animatorObj = preview.getTag();
        // An animated dismiss keeps the view active; the end listener from createDismissAnimator
        // calls back here without animation to recycle it.
        if (withAnimation && animatorObj instanceof PreviewAnimators) {
            final PreviewAnimators animator = (PreviewAnimators)animatorObj;
            animator.startDismiss();
        } else {
            // The key is removed before cancelling, so any end callback that Animator.cancel
            // delivers to the dismiss listener comes back here, finds no active preview and
            // returns.
            activePreviews.remove(key);
            if (animatorObj instanceof PreviewAnimators) {
                final PreviewAnimators animator = (PreviewAnimators)animatorObj;
                animator.cancel();
            }
            preview.setTag(null);
            preview.setVisibility(View.INVISIBLE);
            unusedPreviews.add(preview);
        }
    }

    private void layoutPreview(final Key key, final KeyPreviewView preview, final KeyboardIconSet iconsSet,
            final KeyboardStyle style, final int width, final int[] offsets) {
        preview.updateContent(key, iconsSet, style, previewStyle);
        preview.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        previewStyle.updateTextBounds(preview);

        // Both preview sides are scaled to the screen; a previewWidth of 0 takes the measured
        // content width instead, e.g. a measured 60 at scale 1.5 gives 90.
        final float scaleToScreen = KeyboardEnvironment.getInstance().getScale();
        // calculate the original preview's width and height.
        final int selfWidth = (int)(((previewStyle.previewWidth == 0) ? preview.getMeasuredWidth()
                : previewStyle.previewWidth) * scaleToScreen);
        final int selfHeight = (int)(previewStyle.previewHeight * scaleToScreen);

        // extract the offsets..
        final int previewLeftOffset = previewStyle.leftHorizontalOffset;
        final int previewRightOffset = previewStyle.rightHorizontalOffset;
        final int keyDrawX = key.getX();
        final int keyDrawWidth = key.getWidth();
        // Centers the preview over the key: a key at x 100 and 60 wide with a 90 wide preview
        // gives 100 - 15 = 85, before the x offset.
        final int adjustedKeyDrawX = keyDrawX - (selfWidth - keyDrawWidth) / 2
                + CoordinateUtils.getOffsetX(offsets);
        final boolean hasMoreKeys = (key.getMoreKeys() != null);
        // 0: normal, 1: left edge, 2: right edge
        int backgroundType = 0;

        int selfOriginX;
        // A preview past the left side is pinned at the left offset, and one past the right side
        // is aligned to the right edge plus the right offset; e.g. with width 1080 and a 90 wide
        // preview, 1000 exceeds 990 and gives 990 plus the offset.
        if (adjustedKeyDrawX < 0) {
            selfOriginX = previewLeftOffset;
            backgroundType = 1;
        } else if (adjustedKeyDrawX > width - selfWidth) {
            selfOriginX = width - selfWidth + previewRightOffset;
            backgroundType = 2;
        } else {
            selfOriginX = adjustedKeyDrawX;
        }

        // setup background state
        preview.updateBackgroundState(hasMoreKeys, backgroundType);
        // Puts the preview bottom on the key top, then shifts it by previewOffset and the y
        // offset.
        final int selfOriginY = key.getY() - selfHeight + previewStyle.previewOffset
                + CoordinateUtils.getOffsetY(offsets);
        ViewLayoutUtils.layoutView(preview, selfOriginX, selfOriginY, selfWidth, selfHeight);
        // A bottom-center pivot makes scale animations grow out of the key.
        preview.setPivotX(selfWidth / 2.0f);
        preview.setPivotY(selfHeight);
    }

    public Animator createShowAnimator(final Key key, final KeyPreviewView preview) {
        final Animator animator = previewStyle.createShowAnimator(preview);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(final Animator animation) {
                // The view becomes active, and so can be dismissed, only once the show animator
                // starts.
                presentPreview(key, preview, false);
            }
        });
        return animator;
    }

    private Animator createDismissAnimator(final Key key, final KeyPreviewView preview) {
        final Animator animator = previewStyle.createDismissAnimator(preview);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                dismissPreview(key, false);
            }
        });
        return animator;
    }

    /**
     * Holds both animators of one preview and also acts as the listener that starts the dismiss
     * animator when a running show animator ends.
     */
    private static class PreviewAnimators extends AnimatorListenerAdapter {
        private final Animator showAnimator;
        private final Animator dismissAnimator;

        public PreviewAnimators(final Animator showAnimator, final Animator dismissAnimator) {
            this.showAnimator = showAnimator;
            this.dismissAnimator = dismissAnimator;
        }

        @Override
        public void onAnimationEnd(final Animator animation) {
            dismissAnimator.start();
        }

        public void startShow() {
            try {
                showAnimator.start();
            } catch (Exception e) {}
        }

        /** Stops both animators; a dismiss waiting on the show animator no longer starts. */
        public void cancel() {
            // Removing this listener first keeps the cancelled show animator's end callback from
            // starting the dismiss animator.
            showAnimator.removeListener(this);
            showAnimator.cancel();
            dismissAnimator.cancel();
        }

        public void startDismiss() {
            // A dismiss during the show waits for the show to end instead of cutting it off.
            if (showAnimator.isRunning()) {
                showAnimator.addListener(this);
            } else {
                dismissAnimator.start();
            }
        }
    }
}
