/*
 * Shows a keyboard preview on a GL frame layout and feeds each touch both to the key press state
 * and to the current theme's GL effects. The constructor reads the style attributes into an icon
 * set, a key style, the preview manager, the gesture config and the trail view. onMeasure scales
 * the keyboard to the given width and keeps its height in proportion. When the keyboard or the
 * width changes, it refills the theme's per-key effect groups. onTouchEvent maps pointer down and
 * up to pressKey and releaseKey, tracked per pointer id in pressedKeys, and maps moves to trail
 * points tracked in lastPoints. typeKey fakes a tap through the same path, and release undoes all
 * of this state.
 */
package com.android.inputmethod.keyboard;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.android.inputmethod.keyboard.gesture.GestureConfig;
import com.android.inputmethod.keyboard.gesture.GestureTrailView;
import com.android.inputmethod.keyboard.gesture.KeyPreviewManager;
import com.android.inputmethod.keyboard.gesture.KeyPreviewStyle;
import com.android.inputmethod.keyboard.gesture.KeyboardIconSet;
import com.android.inputmethod.keyboard.gesture.KeyboardStyle;
import com.android.inputmethod.keyboard.glEffect.EffectGroup;
import com.android.inputmethod.keyboard.glEffect.GlEffectManager;
import com.android.inputmethod.keyboard.glEffect.effect.sprite.EffectSprite;
import com.android.inputmethod.common.view.ViewLayoutUtils;
import com.android.inputmethod.theme.ThemeAssets;
import com.android.inputmethod.theme.ThemeManager;
import com.android.inputmethod.theme.ThemeTypedArray;
import com.android.inputmethod.theme.impl.ThemeImpl;
import com.cmcm.gl.engine.texture.BitmapSource;
import com.cmcm.gl.engine.texture.atlas.AtlasRegion;
import com.cmcm.gl.engine.texture.atlas.PackingAtlasTexture;
import com.cmcm.gl.widget.GLFrameLayout;
import com.cmcm.keyboard.base.KeyboardEnvironment;
import com.cmcm.keyboard.base.R;

import java.util.ArrayList;

/**
 * The preview keyboard: draws a {@link Keyboard} laid out at the view's size, types its keys on
 * touch (or for the user, see {@link #typeKey(int, long)}), shows each pressed key's preview and draws
 * the gesture trail. Presses go to the {@link KeyboardActionListener} and to the theme's GL effects.
 */
public class BaseKeyboardView extends GLFrameLayout {
    /**
     * The overlay colour that onDraw paints over a pressed key's rectangle.
     */
    private static final int PRESSED_KEY_COLOR = 0x40FFFFFF;

    private final KeyboardIconSet iconSet;
    private final KeyboardStyle keyStyle;
    private final KeyPreviewManager previewManager;
    private final GestureConfig gestureConfig;
    private final GestureTrailView trailView;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Bound to the main looper so the taps from typeKey run on the UI thread, where onTouchEvent
     * normally runs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The key each pointer pressed, and the last trail point of each pointer. */
    private final SparseArray<Key> pressedKeys = new SparseArray<>();
    /**
     * Gesture spacing is measured against these points. An up, a cancel or release removes the
     * pointer's entry, so its next down starts a new stroke.
     */
    private final SparseArray<PointerEvent> lastPoints = new SparseArray<>();
    /**
     * Passed to the preview manager with every preview. No code in this class writes to it.
     */
    private final int[] previewOffsets = new int[2];

    private Keyboard keyboard;
    /** The keyboard and width the theme's key groups were filled for. */
    private Keyboard groupsKeyboard;
    private int groupsWidth;
    private KeyboardActionListener listener;
    private boolean previewEnabled;
    private boolean effectsEnabled;
    private boolean gestureEnabled;
    private boolean previewAnimated;
    /**
     * Set only around the synthetic down and up in typeKey. Code called from onTouchEvent can read
     * it through isTypingForUser to tell a typed key from a real touch.
     */
    private boolean typingForUser;

    public BaseKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        KeyboardEnvironment.getInstance().setContext(context);
        // The default style MainKeyboardView supplies any values that the layout's attributes
        // leave unset.
        final TypedArray attributes = context.obtainStyledAttributes(attrs,
                R.styleable.MainKeyboardView, 0, R.style.MainKeyboardView);
        final ThemeTypedArray keyboardAttr = new ThemeTypedArray(attributes);
        iconSet = new KeyboardIconSet(context);
        keyStyle = new KeyboardStyle(keyboardAttr);
        previewManager = new KeyPreviewManager(new KeyPreviewStyle(keyboardAttr, attributes));
        gestureConfig = new GestureConfig(keyboardAttr);
        trailView = new GestureTrailView(keyboardAttr);
        keyboardAttr.recycle();
        // The trail view starts at zero size, with params of the type this frame layout expects.
        // onMeasure later gives it its bounds.
        addView(trailView, ViewLayoutUtils.createLayoutParams(this, 0, 0));
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /** Shows the keyboard, laid out at this view's size. */
    public void setKeyboard(Keyboard keyboard) {
        this.keyboard = keyboard;
        // requestLayout re-runs onMeasure, which gives the keys their pixel bounds. invalidate
        // then redraws the view with them.
        requestLayout();
        invalidate();
    }

    /** The keyboard shown. */
    public Keyboard getKeyboard() {
        return keyboard;
    }

    public void setKeyboardActionListener(KeyboardActionListener listener) {
        this.listener = listener;
    }

    /** Whether a pressed key shows its preview. */
    public void setPreviewEnabled(boolean enabled) {
        previewEnabled = enabled;
    }

    /** Whether the theme's GL effects see the touches and keys. */
    public void setEffectsEnabled(boolean enabled) {
        effectsEnabled = enabled;
    }

    /**
     * @param gestureEnabled whether moving pointers leave gesture points
     * @param trailEnabled whether the gesture trail is drawn
     * @param previewAnimated whether previews show and go with their animators
     */
    public void setGestureOptions(boolean gestureEnabled, boolean trailEnabled, boolean previewAnimated) {
        this.gestureEnabled = gestureEnabled;
        this.previewAnimated = previewAnimated;
        trailView.setEnabled(trailEnabled);
    }

    /** True while the view types a key for the user (see {@link #typeKey(int, long)}). */
    public boolean isTypingForUser() {
        return typingForUser;
    }

    /**
     * Presses and releases the key of the code after the delay, as a tap on its center.
     */
    public void typeKey(final int code, long delayMs) {
        // The key is looked up only when the tap runs, so the keyboard shown at that moment is the
        // one typed on. With no keyboard, or no key with that code, nothing happens.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final Key key = keyboard == null ? null : keyboard.getKey(code);
                if (key == null) {
                    return;
                }
                // The tap lands on the key's center: a key at x 100 with width 50 is tapped at x
                // 125.
                final float x = key.getX() + key.getWidth() / 2f;
                final float y = key.getY() + key.getHeight() / 2f;
                final long now = SystemClock.uptimeMillis();
                // The flag is set before either event is dispatched and cleared after both, so the
                // press and release callbacks both see it as true.
                typingForUser = true;
                // One MotionEvent serves both calls: setAction turns the down into an up at the
                // same point and time, and recycle returns the event only after both dispatches.
                final MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
                onTouchEvent(down);
                down.setAction(MotionEvent.ACTION_UP);
                onTouchEvent(down);
                down.recycle();
                typingForUser = false;
            }
        }, delayMs);
    }

    /** Stops typing for the user and frees the previews, trail bitmap and keyboard. */
    public void release() {
        // Removing all callbacks drops pending typeKey taps, so none fire after release.
        handler.removeCallbacksAndMessages(null);
        for (int i = 0; i < pressedKeys.size(); i++) {
            // Previews are dismissed without animation because the view is being torn down.
            previewManager.dismissPreview(pressedKeys.valueAt(i), false);
        }
        pressedKeys.clear();
        lastPoints.clear();
        trailView.onRelease();
        final ThemeAssets theme = ThemeManager.getInstance().getCurrentTheme();
        if (theme != null) {
            // The key groups filled in onMeasure are recycled and removed from the current theme's
            // key layout.
            releaseKeyGroups(theme.getGlEffectManager().getRenderer().getKeyLayout().getGroups());
        }
        // This also removes the trail view, which is added only in the constructor.
        removeAllViews();
        keyboard = null;
        // Clearing groupsKeyboard makes the next measure refill the key groups, even for the same
        // keyboard and width.
        groupsKeyboard = null;
    }

    /**
     * The keyboard keeps its aspect at the width given; its keys and the trail view are laid out
     * at that size before the children are measured.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (keyboard == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // getDefaultSize takes the spec's size for AT_MOST and EXACTLY, and the keyboard's own
        // width when the spec is UNSPECIFIED.
        final int width = getDefaultSize(keyboard.getWidth(), widthMeasureSpec);
        // The height keeps the keyboard's aspect ratio: a 1080×600 keyboard measured at 540 gets
        // 540 × 600 / 1080 = 300. Multiplying before the integer division keeps the precision, and
        // the result is truncated.
        final int height = keyboard.getHeight() * width / keyboard.getWidth();
        keyboard.layout(width, height);
        // The scale is the laid-out width over the natural width: 540 / 1080 = 0.5 in the example
        // above.
        KeyboardEnvironment.getInstance().setScale(width / (float) keyboard.getWidth());
        trailView.setBounds(new int[] {0, 0, width, height}, width, height);
        final ThemeAssets theme = ThemeManager.getInstance().getCurrentTheme();
        // Filling builds a new label atlas and new bitmaps, so it happens only when the keyboard
        // or the width has changed. Repeated measures at the same size keep the existing groups.
        if (theme != null && (keyboard != groupsKeyboard || width != groupsWidth)) {
            groupsKeyboard = keyboard;
            groupsWidth = width;
            fillKeyGroups(theme.getGlEffectManager().getRenderer().getKeyLayout().getGroups());
        }
        // Children are measured at exactly the computed size, and the super call sets that size as
        // this view's measured dimensions.
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (keyboard == null) {
            return;
        }
        for (Key key : keyboard.getKeys()) {
            // The pressed overlay is drawn first, so the key's label or icon lies on top of it.
            if (key.isPressed()) {
                paint.setColor(PRESSED_KEY_COLOR);
                canvas.drawRect(key.getX(), key.getY(), key.getX() + key.getWidth(),
                        key.getY() + key.getHeight(), paint);
            }
            final int centerX = key.getX() + key.getWidth() / 2;
            final int centerY = key.getY() + key.getHeight() / 2;
            // An icon id of 0 marks a label key. When a key has both an icon and a label, only the
            // icon is drawn.
            if (key.getIconId() != 0) {
                final Drawable icon = key.getIcon(iconSet);
                canvas.save();
                canvas.translate(centerX - icon.getIntrinsicWidth() / 2f,
                        centerY - icon.getIntrinsicHeight() / 2f);
                icon.draw(canvas);
                canvas.restore();
            } else if (key.getLabel() != null) {
                paint.setColor(keyStyle.textColor);
                paint.setTextSize(key.getLabelSize(keyStyle));
                // Subtracting half of ascent plus descent centers the glyphs vertically. Ascent is
                // negative, so with ascent -30 and descent 8 the baseline sits 11 px below the
                // key's center.
                canvas.drawText(key.getLabel(), centerX,
                        centerY - (paint.ascent() + paint.descent()) / 2, paint);
            }
        }
    }

    /**
     * A pointer going down presses the key under it; going up releases it. Moving pointers leave
     * gesture points at least the sampling distance apart.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (keyboard == null) {
            return false;
        }
        // The effects see every event before the keys are handled, with moves flagged. The manager
        // is null when effects are off or no theme is current.
        final GlEffectManager effects = getEffects();
        if (effects != null) {
            // This tests the masked action, so a move with several pointers still counts as a
            // move.
            effects.onTouchEvent(event, event.getActionMasked() == MotionEvent.ACTION_MOVE);
        }
        final int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                // getActionIndex picks the pointer that went down or up. The other pointers in the
                // event are ignored for these actions.
                final int index = event.getActionIndex();
                final int pointerId = event.getPointerId(index);
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
                    addGesturePoint(pointerId, event.getX(index), event.getY(index), true);
                    // singlePointer is true only when the event holds one pointer, that is, for
                    // the first finger down. The coordinates are cast to int, which truncates
                    // them, before hit-testing.
                    pressKey(pointerId, (int) event.getX(index), (int) event.getY(index), action,
                            event.getPointerCount() == 1, effects);
                } else {
                    // Up clears the pointer's last trail point, so a later down with the same id
                    // starts a new stroke.
                    lastPoints.remove(pointerId);
                    releaseKey(pointerId, effects);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
                // A move event carries every active pointer, so each pointer gets its own gesture
                // point.
                for (int i = 0; i < event.getPointerCount(); i++) {
                    addGesturePoint(event.getPointerId(i), event.getX(i), event.getY(i), false);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                lastPoints.clear();
                // releaseKey removes the entry at index 0 each time, so the loop ends once every
                // pressed pointer has been released. Entries are only ever stored with a non-null
                // key.
                while (pressedKeys.size() > 0) {
                    releaseKey(pressedKeys.keyAt(0), effects);
                }
                break;
        }
        // Returning true for every event keeps the moves and ups that follow a down coming to this
        // view.
        return true;
    }

    private void pressKey(int pointerId, int x, int y, int action, boolean singlePointer,
            GlEffectManager effects) {
        // A touch outside every key presses nothing and records no pointer, so its later up does
        // nothing in releaseKey.
        final Key key = keyboard.getKeyAt(x, y);
        if (key == null) {
            return;
        }
        pressedKeys.put(pointerId, key);
        key.setPressed(true);
        invalidate();
        if (previewEnabled) {
            // The preview is sized and placed relative to this view's current width.
            previewManager.showPreview(key, iconSet, keyStyle, getWidth(), previewOffsets, this,
                    previewAnimated);
        }
        if (effects != null) {
            effects.pressKey(key);
        }
        if (listener != null) {
            // The listener gets the raw action, so a first down can be told apart from a later
            // pointer down. It is called only on a press, never on a release.
            listener.onPressKey(key.getIndex(), key.getCode(), action, singlePointer);
        }
    }

    private void releaseKey(int pointerId, GlEffectManager effects) {
        final Key key = pressedKeys.get(pointerId);
        if (key == null) {
            return;
        }
        pressedKeys.remove(pointerId);
        key.setPressed(false);
        invalidate();
        // The dismissal uses the same animation flag as showPreview. It runs even when previews
        // are disabled.
        previewManager.dismissPreview(key, previewAnimated);
        if (effects != null) {
            // Effects get the release first and then the key event, always in that order.
            effects.releaseKey(key);
            effects.handleKeyEvent(key);
        }
    }

    /** A point closer to the pointer's last one than the sampling distance is skipped. */
    private void addGesturePoint(int pointerId, float x, float y, boolean start) {
        if (!gestureEnabled) {
            return;
        }
        final PointerEvent last = lastPoints.get(pointerId);
        // The sampling distance is in tenths of the view's width: a value of 2 on a 1080 px view
        // gives 2 × 1080 / 10 = 216 px.
        final float minDistance = gestureConfig.samplingMinimumDistance * getWidth() / 10;
        // A start point is always kept, and so is the first move of a pointer that has no previous
        // point.
        if (!start && last != null
                && Math.hypot(x - last.getX(), y - last.getY()) < minDistance) {
            return;
        }
        // The stored point's coordinates are truncated to ints, and spacing for later points is
        // measured from them.
        final PointerEvent point = new PointerEvent(pointerId, (int) x, (int) y, start);
        lastPoints.put(pointerId, point);
        trailView.addPoint(point);
    }

    /**
     * Gives the theme's key effects one group per key, at the key's center (y up). A key with a
     * label gets a visible group with one sprite from one atlas of label bitmaps: the label, and
     * pressed, the label in the theme's text colour on its preview background. A key without one
     * gets an empty group.
     */
    private void fillKeyGroups(ArrayList<EffectGroup> groups) {
        // The old groups are recycled first, so the groups list always ends with one group per
        // key, in the keyboard's key order.
        releaseKeyGroups(groups);
        // This one atlas holds both the normal and the pressed label of every key for this fill.
        final PackingAtlasTexture labels = new PackingAtlasTexture(1024, 1024, 1, false);
        final ThemeImpl theme = ThemeManager.getInstance().getThemeImpl();
        for (Key key : keyboard.getKeys()) {
            final EffectGroup group = EffectGroup.obtain();
            group.setKey(key);
            // A key without a label gets an empty name and stays in the list, keeping the groups
            // aligned with the keys.
            group.setName(key.getLabel() == null ? "" : key.getLabel());
            group.setWidth(key.getWidth());
            group.setHeight(key.getHeight());
            if (key.getLabel() != null) {
                final AtlasRegion label = labels.getRegion(labelBitmap(key, keyStyle.textColor, null));
                final EffectSprite sprite = new EffectSprite(key.getWidth(), key.getHeight(), label);
                sprite.texture(labels);
                group.addSprite(sprite);
                group.addNormalTexture(label);
                group.addPressedTexture(labels.getRegion(
                        labelBitmap(key, theme.getTextColor(), theme.getPreviewBackground())));
                group.setVisible(true);
            }
            // Negating y turns the view's downward y into the effect space's upward y: a key at y
            // 0 with height 100 is centered at -50.
            group.getTranslation().set(key.getX() + key.getWidth() / 2f,
                    -(key.getY() + key.getHeight() / 2f), 0);
            groups.add(group);
        }
    }

    private static void releaseKeyGroups(ArrayList<EffectGroup> groups) {
        for (EffectGroup group : groups) {
            EffectGroup.recycle(group);
        }
        groups.clear();
    }

    /** The key's label drawn in the colour at its label size, over the background if one is given. */
    private BitmapSource labelBitmap(Key key, int color, final Drawable background) {
        final String label = key.getLabel();
        final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(color);
        labelPaint.setTextSize(key.getLabelSize(keyStyle));
        final Paint.FontMetrics metrics = labelPaint.getFontMetrics();
        final int width = Math.max(1, (int) Math.ceil(labelPaint.measureText(label)));
        // Width comes from the measured text and height from the font's ascent and descent, each
        // at least 1 px so Bitmap.createBitmap never gets a zero size.
        final int height = Math.max(1, (int) Math.ceil(metrics.descent - metrics.ascent));
        return new BitmapSource() {
            @Override
            public Bitmap getBitmap() {
                // The bitmap is drawn only when the atlas asks for it. shouldRecycle returns true
                // for every source made here.
                final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                final Canvas canvas = new Canvas(bitmap);
                if (background != null) {
                    // The background is stretched to the label bitmap's size before the text is
                    // drawn over it.
                    background.setBounds(0, 0, width, height);
                    background.draw(canvas);
                }
                // Drawing at y = -ascent places the baseline so the font's ascent reaches exactly
                // the top edge of the bitmap.
                canvas.drawText(label, 0, -metrics.ascent, labelPaint);
                return bitmap;
            }

            @Override
            public int getWidth() {
                return width;
            }

            @Override
            public int getHeight() {
                return height;
            }

            @Override
            public boolean shouldRecycle() {
                return true;
            }
        };
    }

    private GlEffectManager getEffects() {
        final ThemeAssets theme = ThemeManager.getInstance().getCurrentTheme();
        // The manager is returned only when effects are enabled and a theme is current; otherwise
        // callers get null and skip the effects.
        return effectsEnabled && theme != null ? theme.getGlEffectManager() : null;
    }
}
