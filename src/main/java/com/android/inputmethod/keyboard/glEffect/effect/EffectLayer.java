/*
 * Holds the effects of one theme layer and draws them through a GLDrawable handed to a
 * GLES20RecordingCanvas. On the drawable's prepare pass, the layer records its size and prepares
 * each effect. On its draw pass, it notifies the LayerListener, sets the GL matrix and renders
 * each effect. The visible flag is copied into active at every prepare, and active gates touch
 * dispatch and drawing. start and stop, called directly or through the listener, show or hide all
 * effects once per change of the running flag.
 */
package com.android.inputmethod.keyboard.glEffect.effect;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.android.inputmethod.keyboard.glEffect.GlEffectManager;
import com.android.inputmethod.keyboard.glEffect.listener.LayerListener;
import com.android.inputmethod.theme.Layer;
import com.android.inputmethod.theme.ThemeAssets;
import com.cmcm.gl.drawable.GLDrawable;
import com.cmcm.gl.engine.render.node.DrawNode;
import com.cmcm.gl.engine.state.GlState;
import com.cmcm.gl.view.GLES20RecordingCanvas;
import com.device.sensor.api.ShaderCallbacks;

import java.util.ArrayList;

public class EffectLayer {

    private ArrayList<BaseEffect> effects;
    private ThemeAssets theme;
    private boolean needsRefresh = false;
    private boolean visible = true;
    private boolean active = true;
    private boolean running = false;
    private GlEffectManager host;
    private  GLDrawable drawCommander;
    private float width;
    private float height;
    private float yOffset;
    private LayerListener listener;

    public EffectLayer(GlEffectManager host, ThemeAssets theme) {
        this(host, theme, null);
    }
    public EffectLayer(GlEffectManager host, ThemeAssets theme, ArrayList<Layer> layers) {
        this.host = host;
        this.theme = theme;
        // Must run before loadLayers, since it creates the effects list that addEffect appends to.
        setupCallbacks();

        if(layers != null) {
            loadLayers(layers);
        }
    }
    private void setupCallbacks() {
        listener = new LayerListener() {

            @Override
            public void onStart() {
                start();
            }

            @Override
            public void onStop() {
                stop();
            }

        };

        effects = new ArrayList<BaseEffect>();
        drawCommander = new GLDrawable() {
            @Override
            public void draw(DrawNode props) {
                // The listener is told of the frame before the matrix is set and the effects
                // render.
                endLayer();
                GlState.setMatrix(props.matrix, props.alpha * 255f);
                drawEffects();
            }
            @Override
            public void prepare(DrawNode props) {
                // Captured on every prepare, so getWidth and getHeight return the last prepared
                // frame's values.
                width = props.x;
                height = props.y;
                prepareLayers(this, props);
            }

        };
        // Clipping stays skipped until enableClip turns it on.
        drawCommander.setSkipClip(true);
    }
    public void setYOffset(float yOffset) {
        this.yOffset = yOffset;
    }
    public final void drawOnCanvas(Canvas canvas){
    	// Any other canvas type draws nothing.
    	if(canvas instanceof GLES20RecordingCanvas){
    		((GLES20RecordingCanvas)canvas).drawCommander(drawCommander);
    	}
    }
    public final void dispatchTouch(MotionEvent event, boolean hasMoved) {
        if (active) {
            for (int i = 0; i < effects.size(); i++) {
                effects.get(i).dispatchMotionEvent(event, hasMoved);
            }
        }
    }
    public void registerSensorListener(ShaderCallbacks.FloatListener listener, int sensorType){
    	// The sensor type is set on the listener before it is registered with the host's sensors.
    	listener.sensorType = sensorType;
    	getHost().getSensors().register(listener);
    }
    public void addEffectFromConfig(EffectConfig config){
    	addEffect(EffectFactory.createEffect(this, theme, config));
    }
    public void addEffect(BaseEffect effect) {

        // Null, which createEffect returns for an unhandled type, is ignored.
        if (effect != null) {
            effects.add(effect);
            this.onEffectAdded(effect);
            needsRefresh = true;
        }
    }
    public void prepareLayers(GLDrawable drawable, DrawNode props) {
        // setVisible only takes effect here, so touches and drawing follow a new value from the
        // next prepare on.
        active = visible;
        if (active) {
            for(int i = 0; i < getEffects().size(); i++){
                getEffects().get(i).prepareFrame(drawable, props);
            }
        }
    }
    public void setVisible(Boolean visible) {
        // A null argument throws when unboxed.
        if(visible.booleanValue() != this.visible){
            this.visible = visible;
        }
    }
    public void loadLayers(ArrayList<Layer> layerConfigs) {
        // The first failing layer ends loading; effects added before it stay.
        try {
            for (int i=0; i<layerConfigs.size(); i++) {
                addEffectFromConfig(layerConfigs.get(i).getEoinfo());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Called after the effect is already in the list, so an override sees it there.
     */
    public void onEffectAdded(BaseEffect effect) {
    }
    public ThemeAssets getTheme() {
        return theme;
    }
    public void start() {
        // The running flag makes repeated start or stop calls do nothing until the state changes.
        if (!running) {
            running = true;
            for (int i = 0; i < effects.size(); i++) {
                effects.get(i).onShow();
            }
        }
    }
    public void stop() {
        if (running) {
            running = false;
            for (int i = 0; i < effects.size(); i++) {
                effects.get(i).onHide();
            }
        }
    }
    public void onTouchRelease() {
        for (int i = 0; i < effects.size(); i++) {
            effects.get(i).onRelease();
        }
    }
    public float getWidth() {
        return width;
    }
    public float getHeight() {
        return height;
    }
    /**
     * Undoes the skip set in setupCallbacks and forces clipping on.
     */
    public void enableClip() {
        drawCommander.setForceClipEnabled(true);
        drawCommander.setSkipClip(false);
    }
    public void drawEffects() {
        if (!active) {
        	return;
        }else{
        	for (int i = 0; i < effects.size(); i++) {
                effects.get(i).render();
            }
        }
    }
    public void pause() {
        listener.pause();
    }
    public void resume() {
        listener.resume();
    }
    public float getYOffset() {
        return yOffset;
    }
    public void endLayer() {
        listener.onDrawFrame();
    }
    /**
     * Both getters return the same live list, not a copy.
     */
    public ArrayList<BaseEffect> getEffects() {
        return effects;
    }
    public ArrayList<BaseEffect> getEffectList() {
        return effects;
    }
    public GlEffectManager getHost() {
        return host;
    }
    public LayerListener getDrawListener() {
        return listener;
    }
}
