/*
 * Loads the asset theme through the ThemeManager singleton and checks its main effect, shader
 * sources and a drawable. It then registers a listener while isLoading is still true. After the
 * listener fires once, the effects manager is started and isLoading is false. Finally, release
 * clears the current theme.
 */
package com.android.inputmethod.theme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.cmcm.gl.engine.GLEngine;
import com.cmcm.gl.engine.c3dengine.node.ImageNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** The theme comes from the app's assets, is ready once its effects start, and is dropped. */
@RunWith(RobolectricTestRunner.class)
public class ThemeManagerTest {

    @Test
    public void loadsTheAssetThemeAndTellsItsListenerWhenReady() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The engine singleton is created before the theme is loaded.
        GLEngine.getInstance(app, false);
        ThemeManager manager = ThemeManager.getInstance();
        manager.load(app);
        ThemeAssets theme = manager.getCurrentTheme();
        assertEquals(2, theme.getMainEffect().layers.lists.size());
        String[] shaders = theme.getShaderSources("effect.vert", "effect.frag");
        assertTrue(shaders[0].contains("gl_Position") && shaders[1].contains("gl_FragColor"));
        ImageNode sprite = (ImageNode) theme.getDrawable("sprite.png");
        assertEquals(16, sprite.width(), 0);
        assertNotNull(sprite.texture());

        // A one-slot array lets the listener lambda count its calls.
        int[] told = {0};
        manager.addListener(() -> told[0]++);
        assertSame(theme.getGlEffectManager(), theme.getGlEffectManager());
        assertTrue(manager.isLoading());
        // the glow scene loads in the background, then the effects start on the main thread
        for (int i = 0; i < 100 && told[0] == 0; i++) {
            // Gives up after 100 rounds of about 10 ms; each round runs whatever the background
            // load has posted to the main looper by then.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, told[0]);
        assertFalse(manager.isLoading());
        assertTrue(theme.getGlEffectManager().isStarted());
        manager.release();
        assertNull(manager.getCurrentTheme());
    }
}
