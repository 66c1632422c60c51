package com.android.inputmethod.keyboard.gesture;

import com.android.inputmethod.keyboard.utils.AttributeUtils;
import com.android.inputmethod.theme.ThemeTypedArray;
import com.cmcm.keyboard.base.R;

/**
 * Gesture recognition thresholds, read from the keyboard attributes with built-in defaults.
 */
public final class GestureConfig {
    /**
     * Built by the private constructor during class initialization, so its fields are ready before
     * any attribute-based instance reads them as fallbacks.
     */
    public static final GestureConfig DEFAULT = new GestureConfig();

    // Time for considering the next key is typed with immediate succession.
    public final int staticTimeThreshold;
    // Speed for considering the finger gesture is moving fast.
    public final float fastMoveSpeedThreshold;
    // Duration for decaying dynamic threshold values.
    public final int dynamicThresholdDecayDuration;
    // Time for triggering presumable gesture handling from key-typing handling.
    public final int dynamicTimeThresholdFrom;
    // Adjusted time for triggering gesture handling just after key-typing start.
    public final int dynamicTimeThresholdTo;
    // Distance for triggering presumable gesture handling from key-typing handling.
    public final float dynamicDistanceThresholdFrom;
    // Adjusted distance for triggering gesture handling just after key-typing start.
    public final float dynamicDistanceThresholdTo;
    // Minimum distance from the previous sampled point for creating intermediate points.
    public final float samplingMinimumDistance;
    // Minimum time for recognizing as a gesture.
    public final int recognitionMinimumTime;
    // Speed for recognizing as a gesture.
    public final float recognitionSpeedThreshold;

    /**
     * Holds the built-in defaults and is reached only through DEFAULT.
     */
    private GestureConfig() {
        // Default values used when the attributes do not define them.
        staticTimeThreshold = 350;
        fastMoveSpeedThreshold = 1.5f;
        dynamicThresholdDecayDuration = 450;
        dynamicTimeThresholdFrom = 300;
        // Each dynamic pair goes from a larger "From" value to a smaller "To" value, for example
        // 300 to 20 for time and 6.0 to 0.35 for distance.
        dynamicTimeThresholdTo = 20;
        dynamicDistanceThresholdFrom = 6.0f;
        dynamicDistanceThresholdTo = 0.35f;
        // One sixth.
        samplingMinimumDistance = 0.16666667f;
        recognitionMinimumTime = 100;
        recognitionSpeedThreshold = 5.5f;
    }

    /**
     * Each value the attributes leave undefined takes the matching DEFAULT value. Integers are
     * read with getInt and floats through AttributeUtils.getFloat.
     */
    public GestureConfig(final ThemeTypedArray keyboardAttr) {
        staticTimeThreshold = keyboardAttr.getInt(R.styleable.MainKeyboardView_gestureStaticTimeThresholdAfterFastTyping,
                        DEFAULT.staticTimeThreshold);
        fastMoveSpeedThreshold = AttributeUtils.getFloat(
                keyboardAttr, R.styleable.MainKeyboardView_gestureDetectFastMoveSpeedThreshold,
                        DEFAULT.fastMoveSpeedThreshold);
        dynamicThresholdDecayDuration = keyboardAttr.getInt(R.styleable.MainKeyboardView_gestureDynamicThresholdDecayDuration,
                        DEFAULT.dynamicThresholdDecayDuration);
        dynamicTimeThresholdFrom = keyboardAttr.getInt(R.styleable.MainKeyboardView_gestureDynamicTimeThresholdFrom,
                        DEFAULT.dynamicTimeThresholdFrom);
        dynamicTimeThresholdTo = keyboardAttr.getInt(R.styleable.MainKeyboardView_gestureDynamicTimeThresholdTo,
                        DEFAULT.dynamicTimeThresholdTo);
        dynamicDistanceThresholdFrom = AttributeUtils.getFloat(
                keyboardAttr, R.styleable.MainKeyboardView_gestureDynamicDistanceThresholdFrom,
                        DEFAULT.dynamicDistanceThresholdFrom);
        dynamicDistanceThresholdTo = AttributeUtils.getFloat(
                keyboardAttr, R.styleable.MainKeyboardView_gestureDynamicDistanceThresholdTo,
                        DEFAULT.dynamicDistanceThresholdTo);
        samplingMinimumDistance = AttributeUtils.getFloat(
                keyboardAttr, R.styleable.MainKeyboardView_gestureSamplingMinimumDistance,
                        DEFAULT.samplingMinimumDistance);
        recognitionMinimumTime = keyboardAttr.getInt(R.styleable.MainKeyboardView_gestureRecognitionMinimumTime,
                        DEFAULT.recognitionMinimumTime);
        recognitionSpeedThreshold = AttributeUtils.getFloat(
                keyboardAttr, R.styleable.MainKeyboardView_gestureRecognitionSpeedThreshold,
                        DEFAULT.recognitionSpeedThreshold);
    }
}
