package com.fx.engine.core.util;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for the glow effect player library's file lookup: where a package's glow scene lives.
 */
public class EffectFiles {

    public static File resolve(File filesDir, Context context) {
        return new File(filesDir, "fx/" + context.getPackageName());
    }
}
