/*
 * Builds the keyboard's effect layers from theme assets and fans out input, drawing and lifecycle
 * calls to them. The key and overlay layers always exist, falling back to defaults; the main,
 * ripple and extra layers exist only when the theme supplies them. Touch events go to each layer
 * and then to TouchInput. Canvas drawing is split per layer, while GL rendering covers the main
 * and overlay layers. prepare, start and onRelease bracket an effect run, and onRelease ends by
 * clearing the texture cache and stopping the animator.
 */
package com.android.inputmethod.keyboard.glEffect;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.android.inputmethod.keyboard.Key;
import com.android.inputmethod.keyboard.glEffect.effect.EffectConfig;
import com.android.inputmethod.keyboard.glEffect.effect.EffectLayer;
import com.android.inputmethod.keyboard.glEffect.effect.impl.ClipEffect;
import com.android.inputmethod.keyboard.glEffect.layer.DefaultLayers;
import com.android.inputmethod.keyboard.glEffect.view.GlEffectView;
import com.android.inputmethod.theme.Layer;
import com.android.inputmethod.theme.ThemeAssets;
import com.android.inputmethod.theme.ThemeManager;
import com.cmcm.gl.drawable.GLDrawable;
import com.cmcm.gl.engine.GLEngine;
import com.cmcm.gl.engine.render.node.DrawNode;
import com.cmcm.theme.adapter.ThemeManagerAdapter;
import com.device.sensor.api.ShaderCallbacks;
import com.touchfx.gl.core.input.TouchInput;
import com.touchfx.gl.core.texture.TextureCache;

import java.util.ArrayList;

public class GlEffectManager {

    /**
     * When run, it turns TouchInput off.
     */
    private Runnable resetTask;

    private KeyEffectRenderer renderer;
    private MainEffectLayer mainGroup;
    private EffectLayer keyLayerGroup;

    private EffectLayer rippleGroup;
    private ClipEffect effect;
    private EffectLayer extraGroup;

    private OverlayEffectLayer overlay;

    private TextureCache textureCache;
    private TouchTracker touchTracker;

    private EffectAnimator animator;
    private boolean started = false;
    private boolean enabled;
    private EffectState effectState;
    /**
     * Gates the notifyEffectStart call in start. It is set by a type-28 ripple layer, by adding a
     * ClipEffect, or by the auto-start at the end of the constructor.
     */
    private boolean specialLayerFound = false;

    /**
     * Holds the layers in creation order (main, key, overlay, ripple, extra) for update, pause and
     * resume.
     */
    private ArrayList<EffectLayer> effectLayers;
    private ShaderCallbacks sensors;

    /**
     * GLEngine.peekInstance() must already return an engine, because its context is read for the
     * texture cache.
     */
    public GlEffectManager(Context context, ThemeAssets themeAssets) {
        resetTask = new Runnable() {
            @Override
            public void run() {
                TouchInput.setActive(false);
            }
        };
        enabled = true;

        animator = new EffectAnimator(this);
        effectLayers = new ArrayList<EffectLayer>();
        effectState = new EffectState(this);
        renderer = new KeyEffectRenderer(themeAssets);
        renderer.attach(this);

        textureCache = new TextureCache(GLEngine.peekInstance().getContext());

        boolean hasInline = false;
        if (themeAssets.hasInlineEffect()) {
            hasInline = true;
        }

        // The main layer is built only when the theme lists at least one layer for it.
        if (themeAssets.getMainEffect() != null && themeAssets.getMainEffect().layers.lists.size() > 0) {
            mainGroup = new MainEffectLayer(this, themeAssets, themeAssets.getMainEffect().layers.lists);
            addLayer(mainGroup);
        }

        if (themeAssets.getKeyEffect() != null && themeAssets.getKeyEffect().layers.lists.size() > 0) {
            keyLayerGroup = new EffectLayer(this, themeAssets, themeAssets.getKeyEffect().layers.lists);
            addLayer(keyLayerGroup);
        } else {
            // Without key-effect layers, a key layer is still built from DefaultLayers, so
            // keyLayerGroup is never null after construction.
            keyLayerGroup = new EffectLayer(this, themeAssets, new DefaultLayers());
            addLayer(keyLayerGroup);
        }

        if (themeAssets.getOverlayEffect() != null && themeAssets.getOverlayEffect().layers.lists.size() > 0) {
            overlay = new OverlayEffectLayer(this, themeAssets, themeAssets.getOverlayEffect().layers.lists);
            addLayer(overlay);
        } else {
            // The overlay likewise always exists, which lets renderLayers and prepare call it
            // without a null check.
            overlay = new OverlayEffectLayer(this, themeAssets);
            addLayer(overlay);
        }

        // A theme without a ripple effect has no ripple layers. The block runs when there are
        // ripple layers, or whenever hasInline is already true.
        ArrayList<Layer> rippleLayers = themeAssets.getRippleEffect() != null
                ? themeAssets.getRippleEffect().layers.lists : new DefaultLayers();
        if (rippleLayers.size() > 0 || hasInline){

            ArrayList<Layer> removeWaitList = new ArrayList<Layer>();
            boolean hasFound = false;

            // only the first layer of type 28 is kept
            for (int i = 0; i < rippleLayers.size(); i++) {
                // Any type-28 layer sets hasInline. For types [28, 5, 28], the first two layers
                // stay and the third is queued for removal.
                Layer layer = rippleLayers.get(i);
                if (layer.getEoinfo().effectType == 28) {
                    this.specialLayerFound = true;
                    if (hasFound) {
                        removeWaitList.add(layer);
                        hasInline = true;
                    } else {
                        hasFound = true;
                        hasInline = true;
                    }
                }
            }

            // Removal happens after the scan so the indexed loop never sees the list shift under
            // it.
            for (int i = 0; i < removeWaitList.size(); i++) {
                rippleLayers.remove(removeWaitList.get(i));
            }

            removeWaitList.clear();

            rippleGroup = new EffectLayer(this, themeAssets, rippleLayers);
            addLayer(rippleGroup);
            // A ClipEffect is added only when inline drawing was requested but no type-28 layer
            // exists to provide it.
            if (!hasFound && hasInline) {
                effect = new ClipEffect(rippleGroup, new EffectConfig());
                rippleGroup.addEffect(effect);
                specialLayerFound = true;
            }
        }

        if (themeAssets.getExtraEffect() != null && themeAssets.getExtraEffect().layers.lists.size() > 0) {
            extraGroup = new EffectLayer(this, themeAssets, themeAssets.getExtraEffect().layers.lists);
            addLayer(extraGroup);
        }

        // Created before start so touches can be tracked from the first event.
        touchTracker = new TouchTracker(this);
        // Auto-starts only when a ripple layer exists without inline drawing; any type-28 layer
        // sets hasInline and so skips this.
        if (rippleGroup != null && !hasInline) {
            specialLayerFound = true;
            start();
        }
    }

    private void addLayer(EffectLayer layer) {
        effectLayers.add(layer);
    }

    /**
     * The gravity sensor and other sensors that effects follow.
     */
    public ShaderCallbacks getSensors() {
        // Built on first use and then reused; needs a live GLEngine instance.
        if (sensors == null) {
            sensors = new ShaderCallbacks(GLEngine.peekInstance().getContext());
        }
        return sensors;
    }

    public ClipEffect getEffect() {
        return effect;
    }

    public void drawKeyLayers(Canvas canvas) {
        if (keyLayerGroup != null) {
            keyLayerGroup.drawOnCanvas(canvas);
        }
    }

    /**
     * Layers receive the event in this order: key, main, ripple, extra, overlay. TouchInput gets x
     * relative to the view but y from raw screen coordinates. Actions other than down, up, cancel
     * and move skip the switch.
     */
    public void onTouchEvent(MotionEvent motionEvent, boolean lockTracking) {
        touchTracker.track(motionEvent);
        if (keyLayerGroup != null) {
            keyLayerGroup.dispatchTouch(motionEvent, lockTracking);
        }

        if (mainGroup != null) {
            mainGroup.dispatchTouch(motionEvent, lockTracking);
        }

        if (rippleGroup != null) {
            rippleGroup.dispatchTouch(motionEvent, lockTracking);
        }

        if (extraGroup != null) {
            extraGroup.dispatchTouch(motionEvent, lockTracking);
        }

        if (overlay != null) {
            overlay.dispatchTouch(motionEvent, lockTracking);
        }

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                TouchInput.setPressed(true);
                TouchInput.onDown((int) motionEvent.getX(),
                        (int) motionEvent.getRawY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                TouchInput.setPressed(false);
                TouchInput.onUp((int) motionEvent.getX(),
                        (int) motionEvent.getRawY());
                break;

            case MotionEvent.ACTION_MOVE:
                TouchInput.onMove((int) motionEvent.getX(),
                        (int) motionEvent.getRawY());
                break;
        }
    }

    public void attachTo(GlEffectView view) {
        view.setEffectManager(this);
    }

    public void renderLayers(GLDrawable drawable, DrawNode node) {
        if (getMainGroup() != null) {
            getMainGroup().render(drawable, node);
        }

        getOverlay().render(drawable, node);
    }

    /**
     * Returns true only when a main layer exists to take the key.
     */
    public boolean handleKeyEvent(Key key) {
        boolean isHandled = false;
        if (mainGroup != null) {
            isHandled = true;
            mainGroup.onKey(key);
        }
        return isHandled;
    }

    /**
     * started is set in every case, but the theme manager is notified only when a special layer
     * exists.
     */
    public void start() {
        this.started = true;

        if (specialLayerFound) {
            ThemeManager.getInstance().notifyEffectStart();
        }
    }

    /**
     * The setting defaults to 0 when no adapter instance exists. Its negation is passed as
     * y offset, e.g. a setting of 30 gives setYOffset(-30).
     */
    public void drawRippleLayer(Canvas canvas) {
        int setting = 0;
        if (ThemeManagerAdapter.getInstance() != null) {
            setting = ThemeManagerAdapter.getInstance().getSetting();
        }
        if (rippleGroup != null) {
            // The setting is negated into the y offset before every draw, so the offset tracks the
            // current setting.
            rippleGroup.setYOffset(-setting);
            rippleGroup.drawOnCanvas(canvas);
        }
    }

    public void onPreRender(GLDrawable drawable, DrawNode node) {
    }

    public void drawExtraLayer(Canvas canvas) {
        if (extraGroup != null) {
            extraGroup.drawOnCanvas(canvas);
        }
    }

    /**
     * Does nothing when there is no renderer or key handler; releaseKey follows the same rule.
     */
    public void pressKey(Key key) {
        if (renderer != null && renderer.getKeyHandler() != null) {
            renderer.getKeyHandler().onKeyPressed(key);
        }
    }

    public void drawRenderer(Canvas canvas) {
        if (renderer != null) {
            renderer.draw(canvas);
        }
    }

    public void releaseKey(Key key) {
        if (renderer != null && renderer.getKeyHandler() != null) {
            renderer.getKeyHandler().onKeyReleased(key);
        }
    }

    public boolean isStarted() {
        return started;
    }

    public boolean hasSpecialLayer() {
        return this.specialLayerFound;
    }

    public void onDetach() {

    }

    /**
     * Each layer gets onTouchRelease before the texture cache refreshes.
     */
    public void update() {
        for (int i = 0; i < effectLayers.size(); i++) {
            EffectLayer layer = effectLayers.get(i);
            layer.onTouchRelease();
        }
        textureCache.refresh();
    }

    public void startAnimator() {
        animator.start();
    }

    public void pause() {
        for (int i = 0; i < effectLayers.size(); i++) {
            effectLayers.get(i).pause();
        }
    }

    public void resume() {
        for (int i = 0; i < effectLayers.size(); i++) {
            effectLayers.get(i).resume();
        }
    }

    /**
     * Leaves the layers in place; only cached textures and the animator are cleared.
     */
    public void reset() {
        textureCache.clear();
        animator.stop();
    }

    public MainEffectLayer getMainGroup() {
        return mainGroup;
    }

    public OverlayEffectLayer getOverlay() {
        return overlay;
    }

    public KeyEffectRenderer getRenderer() {
        return renderer;
    }

    public EffectState getEffectState() {
        return effectState;
    }

    public EffectLayer getKeyLayerGroup() {
        return keyLayerGroup;
    }

    public TextureCache getTextureCache() {
        return textureCache;
    }

    public EffectAnimator getAnimator() {
        return animator;
    }

    /**
     * Counterpart of prepare: ends the main layer and the extra layer, then runs reset.
     */
    public void onRelease() {

        if (getMainGroup() != null) {
            getMainGroup().onEffectEnd();
        }

        if (extraGroup != null) {
            extraGroup.endLayer();
        }

        reset();
    }

    /**
     * The main layer starts before the overlay prepares; the overlay needs no null check because
     * the constructor always creates it.
     */
    public void prepare() {

        if (getMainGroup() != null) {
            getMainGroup().onEffectStart();
        }

        getOverlay().onPrepare();
    }
}
