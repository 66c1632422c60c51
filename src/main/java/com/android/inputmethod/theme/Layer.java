/*
 * Plain holder that Gson fills from one entry of a group's lists array.
 */
package com.android.inputmethod.theme;

import com.android.inputmethod.keyboard.glEffect.effect.EffectConfig;

/**
 * One layer of a theme effect group, as the theme's effects config lists it.
 */
public class Layer {

    public EffectConfig eoinfo;

    public EffectConfig getEoinfo() {
        return eoinfo;
    }
}
