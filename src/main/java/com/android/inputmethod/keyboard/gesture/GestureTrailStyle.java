/*
 * Reads the gesture trail drawing settings once from the keyboard attributes into fields, turning
 * percentage ratios into fractions and deriving the fade-out end time; the trail color comes from
 * the active theme when a theme is enabled.
 */
package com.android.inputmethod.keyboard.gesture;

import com.android.inputmethod.theme.ThemeManager;
import com.android.inputmethod.theme.ThemeTypedArray;
import com.cmcm.keyboard.base.R;

/** GestureTrailView 的繪製參數 */
final class GestureTrailStyle {
    /** 手勢軌跡的顏色 */
    public final int color;
    /** 開始觸碰的寬度 */
    public final float startWidth;
    /** 結束觸碰的寬度 */
    public final float endWidth;
    /** 繪圖區主體比率 */
    public final float bodyRatio;
    /** 是否有陰影 */
    public boolean hasShadow;
    /** 繪圖區陰影比率 */
    public final float shadowRatio;
    /** 開始淡出的延遲 */
    public final int fadeoutStartDelay;
    /** 淡出持續時間 */
    public final int fadeoutDuration;
    /** 淡出結束的時間 */
    public final int fadeoutEndTime;
    /** 更新間隔 */
    public final int updateInterval;

    public GestureTrailStyle(final ThemeTypedArray keyboardAttr) {
        // do check theme
        if (ThemeManager.getInstance().isThemeEnabled()) {
            // With a theme enabled the trail color attribute is not read at all.
            this.color = ThemeManager.getInstance().getTrailColor();
        } else {
            this.color = keyboardAttr.getColor(
                    R.styleable.MainKeyboardView_gestureTrailColor, 0);
        }
        this.startWidth = keyboardAttr.getFloat(
                R.styleable.MainKeyboardView_gestureTrailStartWidth, 0f);
        this.endWidth = keyboardAttr.getFloat(
                R.styleable.MainKeyboardView_gestureTrailEndWidth, 0f);
        final int bodyRatioInt = keyboardAttr.getInt(
                R.styleable.MainKeyboardView_gestureTrailBodyRatio, 100);
        // The attribute holds a percentage, and the float cast avoids integer division: the
        // default 100 gives 1.0f, and 35 gives 0.35f.
        this.bodyRatio = (float) bodyRatioInt / 100;
        final int shadowRatioInt = keyboardAttr.getInt(
                R.styleable.MainKeyboardView_gestureTrailShadowRatio, 0);
        // Only a positive shadow percentage turns the shadow on; the default 0 gives no shadow and
        // a shadowRatio of 0.
        this.hasShadow = shadowRatioInt > 0;
        this.shadowRatio = (float) shadowRatioInt / 100;
        this.fadeoutStartDelay = keyboardAttr.getInt(
                R.styleable.MainKeyboardView_gestureTrailFadeoutStartDelay, 0);
        this.fadeoutDuration = keyboardAttr.getInt(
                R.styleable.MainKeyboardView_gestureTrailFadeoutDuration, 0);
        // Sum of the delay and the duration, e.g. 200 and 300 give 500; with both attributes
        // undefined it is 0.
        this.fadeoutEndTime = fadeoutStartDelay + fadeoutDuration;
        this.updateInterval = keyboardAttr.getInt(
                R.styleable.MainKeyboardView_gestureTrailUpdateInterval, 0);
    }
}
