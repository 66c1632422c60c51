/*
 * Declares the services a host provides: theme attribute resolution, a Context, drawable tinting,
 * handlers chosen by an int, input method subtype lookup by locale and mode, file descriptions,
 * bitmap recycling, task posting, and event reporting with optional string parameters. It also
 * declares getters for scale values, flags, counts, mode and version. Further getters report state
 * such as ready, active, visible, paused, attached and debug.
 */
package com.cmcm.ui.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.inputmethod.InputMethodSubtype;

import java.io.File;

public interface EngineHost {
   int resolveThemeAttr(Resources resources, TypedArray typedArray, Context context, int attr);

   Context getContext();

   Drawable tintDrawable(Drawable drawable, ColorStateList tint);

   Handler getHandler(int which);

   InputMethodSubtype findSubtype(String locale, String mode);

   String describeFile(File file);

   void recycleBitmap(Bitmap bitmap);

   void postTask(Runnable task);

   void reportEvent(String event);

   void logEvent(boolean flag, String event, String... params);

   float scaleDimension(float value);

   boolean isSupported();

   boolean hasFlag(int flag);

   int getVersion();

   float getDensity();

   float getScale();

   float getRatio();

   boolean isReady();

   void onRelease();

   int getCount();

   boolean isActive();

   boolean isVisible();

   String getTag();

   int getMode();

   boolean isPaused();

   boolean isAttached();

   float getAlpha();

   boolean isDebug();
}
