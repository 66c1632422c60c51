package com.android.inputmethod.keyboard.glEffect.layer;

import com.android.inputmethod.theme.Layer;

import java.util.ArrayList;

/**
 * The key effect layers of a theme that lists none: no effects.
 */
public class DefaultLayers extends ArrayList<Layer> {
}
