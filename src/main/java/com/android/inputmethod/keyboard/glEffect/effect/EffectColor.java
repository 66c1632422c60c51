/*
 * Holds a touch filter's mode and accepted MotionEvent actions. accepts checks only the action
 * list, by linear search: true for any action when the list is null, false for every action when
 * it is empty.
 */
package com.android.inputmethod.keyboard.glEffect.effect;

/**
 * The touch filter of an effect config: mode 0 takes every event, 1 only those after a move,
 * 2 only those before; actions lists the MotionEvent actions taken, all when null.
 */
public class EffectColor {

    public int mode;
    public int[] actions;

    public boolean accepts(int action) {
        if (actions == null) {
            return true;
        }
        for (int accepted : actions) {
            if (accepted == action) {
                return true;
            }
        }
        return false;
    }
}
