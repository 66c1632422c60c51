/*
 * Loads a physics scene from the theme text file named by config.label and tilts it with the
 * device's gravity sensor. The constructor builds the scene, makes it the content, subscribes to
 * gravity readings through the host and calls markReady at once. Bitmaps the scene asks for are
 * decoded from theme files. Each frame the scene is centred in the configured area and sized to
 * it.
 */
package com.android.inputmethod.keyboard.glEffect.effect.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;

import com.android.inputmethod.keyboard.glEffect.effect.BaseEffect;
import com.android.inputmethod.keyboard.glEffect.effect.EffectConfig;
import com.android.inputmethod.keyboard.glEffect.effect.EffectLayer;
import com.cmcm.gl.drawable.GLDrawable;
import com.cmcm.gl.engine.c3dengine.physics.PhysicsScene;
import com.cmcm.gl.engine.render.node.DrawNode;
import com.device.sensor.api.ShaderCallbacks;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ShaderEffect extends BaseEffect {

    private PhysicsScene scene;

    public ShaderEffect(EffectLayer effectLayer, EffectConfig effectConfig) {
        super(effectLayer, effectConfig);

        scene = createScene();

        setContent(scene);
        registerCallback();
        markReady();
    }

    /**
     * Joins every line with a trailing newline, so lines "a" and "b" give "a\nb\n". On an
     * IOException it logs and returns what was read so far, and the close calls are skipped.
     */
    public static String readText(InputStream inputStream) {
        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
        String buffer = "";
        String line = "";
        try {
            while ((line = in.readLine()) != null) {
                buffer += line;
                buffer += "\n";
            }
            inputStream.close();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buffer;
    }

    private void registerCallback() {
        final ShaderCallbacks.FloatListener floatListener = new ShaderCallbacks.FloatListener() {
            @Override
            public void onFloatsChanged(float[] floatValues) {
                // Each sensor reading goes to the scene unchanged as its gravity.
                scene.setGravity(floatValues);
            }
        };
        getHost().registerSensorListener(floatListener, Sensor.TYPE_GRAVITY);
    }

    private PhysicsScene createScene() {
        PhysicsScene physicsScene = new PhysicsScene() {
            @Override
            public Bitmap loadBitmap(String path) {

                InputStream inputStream = null;
                try {
                    inputStream = ShaderEffect.this.getHost().getTheme().open(path);
                    return BitmapFactory.decodeStream(inputStream);
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                return null;
            }
        };
        // A missing or unparsable scene file is logged and the unloaded scene is still returned,
        // so the effect is still built.
        try {
            physicsScene.load(readText(getHost().getTheme().open(getConfig().label)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return physicsScene;
    }

    @Override
    public void prepareFrame(GLDrawable glDrawable, DrawNode drawNode) {
        super.prepareFrame(glDrawable, drawNode);

        // a configured size of -1 means the full size of the draw area
        float imageWidth = getConfig().x;
        if (getConfig().x == -1) {
            imageWidth = drawNode.x;
        }
        // config.x gives the width and config.y the height.
        float imageHeight = getConfig().y;
        if (getConfig().y == -1) {
            imageHeight = drawNode.y;
        }
        // The scene is centred in the area: with both sizes -1 on a 1080x600 draw node, position
        // becomes (540, -300) and size 1080x600.
        scene.position().x = imageWidth / 2.0f;
        scene.position().y = -imageHeight / 2.0f;
        scene.setSize((int) imageWidth, (int) imageHeight);
    }
}
