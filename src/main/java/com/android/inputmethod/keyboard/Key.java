/*
 * Holds a key's fixed identity (index, code, label or icon, more keys) along with its mutable
 * pixel bounds and pressed flag. relativeX, relativeWidth and row are the inputs from which the
 * package-private setBounds receives pixel bounds. BaseKeyboardView then reads those bounds to
 * draw, hit-test and center effects, and toggles the pressed state as pointers go down and up.
 */
package com.android.inputmethod.keyboard;

import android.graphics.drawable.Drawable;

import com.android.inputmethod.keyboard.gesture.KeyboardIconSet;
import com.android.inputmethod.keyboard.gesture.KeyboardStyle;

/**
 * One key of a keyboard: its code, label or icon, more keys, and its bounds in the keyboard view.
 * The bounds are set from the key's share of the keyboard width by {@link Keyboard#layout}.
 */
public class Key {
    private final int index;
    private final int code;
    private final String label;
    private final int iconId;
    private final String[] moreKeys;
    /** Left edge and width as fractions of the keyboard width, and the row index. */
    float relativeX, relativeWidth;
    final int row;
    private int x, y, width, height;
    private boolean pressed;

    public Key(int index, int code, String label, int iconId, String[] moreKeys,
            float relativeWidth, int row) {
        this.index = index;
        this.code = code;
        this.label = label;
        this.iconId = iconId;
        this.moreKeys = moreKeys;
        this.relativeWidth = relativeWidth;
        this.row = row;
    }

    /**
     * Package-private, so only code in this package can place a key.
     */
    void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getIndex() {
        return index;
    }

    public int getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    /** The drawable resource id of the key's icon, 0 for a label key. */
    public int getIconId() {
        return iconId;
    }

    public Drawable getIcon(KeyboardIconSet iconSet) {
        return iconSet.getIconDrawable(iconId);
    }

    /** Single letters are drawn at the letter size, longer labels at the label size. */
    public float getLabelSize(KeyboardStyle style) {
        // The size scales with the key's height: at height 100 with a letterRatio of 0.5, a single
        // letter is 50 px. Counting code points treats a surrogate pair as one letter.
        return height * (label != null && label.codePointCount(0, label.length()) == 1
                ? style.letterRatio : style.labelRatio);
    }

    public String[] getMoreKeys() {
        return moreKeys;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean contains(int px, int py) {
        // Bounds are half-open, so two keys sharing an edge never both contain a point. A key at x
        // 0 with width 50 contains x 49 but not x 50.
        return px >= x && px < x + width && py >= y && py < y + height;
    }

    public boolean isPressed() {
        return pressed;
    }

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }
}
