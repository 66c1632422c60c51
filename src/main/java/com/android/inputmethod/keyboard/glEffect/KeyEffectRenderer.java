/*
 * Owns three parts that share state. KeyLayout lists the effect groups, one per key. KeyHandler
 * swaps a group's textures on press and release and makes the pressed group's first sprite the
 * scene drawable. drawCommander renders them: draw records it into a recording canvas, and when it
 * runs, prepare calls the manager's pre-render hook and prepares each visible group's sprite and
 * the scene. Its draw then sets the node matrix and draws the visible groups, then the scene.
 * attach must come before the first render, because prepare calls the manager.
 */
package com.android.inputmethod.keyboard.glEffect;

import android.graphics.Canvas;

import com.android.inputmethod.keyboard.Key;
import com.android.inputmethod.keyboard.glEffect.effect.drawable.DrawableRegistry;
import com.android.inputmethod.theme.ThemeAssets;
import com.cmcm.gl.drawable.GLDrawable;
import com.cmcm.gl.engine.render.node.DrawNode;
import com.cmcm.gl.engine.state.GlState;
import com.cmcm.gl.view.GLES20RecordingCanvas;

import java.util.ArrayList;

/**
 * Draws the keys' effect groups and the key scene through one draw command, and shows a key's
 * pressed textures while it is held.
 */
public class KeyEffectRenderer {

    /**
     * The keys' effect groups, laid out in a keyboard of the given size.
     */
    public static class KeyLayout {
        private final ArrayList<EffectGroup> groups = new ArrayList<EffectGroup>();
        private float width;
        private float height;

        public ArrayList<EffectGroup> getGroups() {
            return groups;
        }

        public float getWidth() {
            return width;
        }

        public float getHeight() {
            return height;
        }

        public void setSize(float width, float height) {
            this.width = width;
            this.height = height;
        }

        /**
         * Matches by identity, so it needs the very Key instance the group was made for. It
         * returns null when none matches, and the handler then does nothing.
         */
        EffectGroup findGroup(Key key) {
            for (EffectGroup group : groups) {
                if (group.getKey() == key) {
                    return group;
                }
            }
            return null;
        }
    }

    /**
     * The scene drawn over the keys: the drawable of the last pressed key.
     */
    public static class KeyScene {
        private final DrawableRegistry drawableRegistry = new DrawableRegistry();

        public DrawableRegistry getDrawableRegistry() {
            return drawableRegistry;
        }
    }

    /**
     * A pressed key shows its pressed textures and becomes the scene's drawable; a released one
     * shows its normal textures.
     */
    public class KeyHandler {
        public void onKeyPressed(Key key) {
            EffectGroup group = keyLayout.findGroup(key);
            if (group != null) {
                group.applyPressedTextures();
                // The scene keeps this sprite after release until another key is pressed; only the
                // textures go back.
                scene.getDrawableRegistry().setDrawable(group.getFirstSprite());
            }
        }

        public void onKeyReleased(Key key) {
            EffectGroup group = keyLayout.findGroup(key);
            if (group != null) {
                group.applyNormalTextures();
            }
        }
    }

    private final KeyLayout keyLayout = new KeyLayout();
    private final KeyScene scene = new KeyScene();
    private final KeyHandler keyHandler = new KeyHandler();
    /**
     * Set by attach; null until then.
     */
    private GlEffectManager manager;

    private final GLDrawable drawCommander = new GLDrawable() {
        @Override
        public void prepare(DrawNode node) {
            // Called every frame, before any group or the scene is prepared.
            manager.onPreRender(this, node);
            for (EffectGroup group : keyLayout.getGroups()) {
                if (group.isVisible()) {
                    group.getFirstSprite().prepare(this);
                }
            }
            scene.getDrawableRegistry().prepare(this);
        }

        @Override
        public void draw(DrawNode node) {
            // Sets the node's matrix and alpha once for all the groups and the scene drawn below.
            GlState.setMatrix(node.matrix, node.alpha * 255f);
            for (EffectGroup group : keyLayout.getGroups()) {
                if (group.isVisible()) {
                    group.draw();
                }
            }
            // The scene is drawn last, over the groups, so the pressed key's drawable is on top.
            scene.getDrawableRegistry().dispatchDraw();
        }
    };

    /**
     * Starts with an empty key layout; the theme's key textures go on the sprites of the groups
     * added to it.
     */
    public KeyEffectRenderer(ThemeAssets themeAssets) {
    }

    public void attach(GlEffectManager manager) {
        this.manager = manager;
    }

    /**
     * Only a GLES20RecordingCanvas records the command.
     */
    public void draw(Canvas canvas) {
        // Any other canvas records nothing, so drawing there shows no key effects.
        if (canvas instanceof GLES20RecordingCanvas) {
            ((GLES20RecordingCanvas) canvas).drawCommander(drawCommander);
        }
    }

    public KeyHandler getKeyHandler() {
        return keyHandler;
    }

    public KeyLayout getKeyLayout() {
        return keyLayout;
    }

    public KeyScene getScene() {
        return scene;
    }
}
