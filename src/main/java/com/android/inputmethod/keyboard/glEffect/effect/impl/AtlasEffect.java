/*
 * Particle effect that reads its emitters from a theme file named by config.label and packs their
 * frames into a single texture atlas. The constructor creates a ParticleSystem as content.
 * setupConfig then parses the emitters, registers each frame name as an atlas region, and attaches
 * the emitters and the texture. It sets blendMode from the first emitter and runs
 * ConfigResolver.configure again. The AtlasTexture defers the costly work: its bitmap getter
 * decodes every region from the theme assets, lays them out left to right in one bitmap, records
 * each region's placement and hands the atlas to the particle system. onTouch emits from every
 * emitter at the touch point.
 */
package com.android.inputmethod.keyboard.glEffect.effect.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.android.inputmethod.keyboard.glEffect.effect.BaseEffect;
import com.android.inputmethod.keyboard.glEffect.effect.EffectConfig;
import com.android.inputmethod.keyboard.glEffect.effect.EffectLayer;
import com.android.inputmethod.keyboard.glEffect.effect.config.ConfigResolver;
import com.android.inputmethod.theme.ThemeAssets;
import com.cmcm.gl.engine.c3dengine.particle.ParticleEmitter;
import com.cmcm.gl.engine.c3dengine.particle.ParticleSystem;
import com.cmcm.gl.engine.c3dengine.particle.parser.ParticleParser;
import com.cmcm.gl.engine.texture.LazyBitmapTexture;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

public class AtlasEffect extends BaseEffect {

    /**
     * Region bitmaps are read from here, while emitter definitions are opened through the host
     * theme.
     */
    private ThemeAssets assets;
    private AtlasTexture atlas;
    /**
     * Holds the part of label before the first '/'. A label without '/' makes indexOf return -1,
     * and substring(0, -1) throws.
     */
    private String folder;

    public AtlasEffect(ThemeAssets assets, EffectLayer effectLayer, EffectConfig effectConfig) {
        super(effectLayer, effectConfig);

        this.assets = assets;
        folder = effectConfig.label.substring(0, effectConfig.label.indexOf("/"));
        // Content must be set before setupConfig, which casts getContent to ParticleSystem.
        setContent(new ParticleSystem(1000, true));

        setupConfig(effectConfig);
    }

    /**
     * Any open or parse failure is logged and yields null, which setupConfig handles by clearing
     * the system.
     */
    private List<ParticleEmitter> loadEmitters(String name) {
        try {
            return ParticleParser.parse(getHost().getTheme().open(name));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onTouch(float touchX, float touchY) {
        ((ParticleSystem) getContent()).emitAll(touchX, touchY);
    }

    /**
     * Each call builds a fresh AtlasTexture and runs resetAll before the new emitters are added.
     */
    public void setupConfig(EffectConfig config) {
        List<ParticleEmitter> emitters = loadEmitters(config.label);
        ParticleSystem system = (ParticleSystem) getContent();

        if (emitters != null) {
            atlas = new AtlasTexture(system);
            system.resetAll();
            // Regions must be registered before the texture's bitmap is built, because the getter
            // packs only regions already in the atlas.
            fillAtlas(emitters, atlas);

            system.addEmitters(emitters);
            system.texture(atlas);

            // blendMode depends on whether the first emitter is active. configure runs again
            // afterwards with the new value.
            if (emitters.size() > 0 && emitters.get(0).active) {
                config.blendMode = "GL_ONE,GL_ONE";
            } else {
                config.blendMode = "";
            }
        } else {
            system.clear();
            config.blendMode = "";
        }

        ConfigResolver.configure(config);
    }

    /**
     * Walks every frame name of every emitter in list order and registers it with the atlas; no
     * bitmap is loaded here.
     */
    public void fillAtlas(List<ParticleEmitter> emitters, AtlasTexture atlasTexture) {
        for (int i = 0; i < emitters.size(); i++) {
            ParticleEmitter emitter = emitters.get(i);
            for (int j = 0; j < emitter.frameNames.size(); j++) {
                String frameName = emitter.frameNames.get(j);
                String frameSource = folder + File.separator;
                atlasTexture.getAtlas().addRegion(frameName, frameSource);
            }
        }
    }

    public class AtlasTexture extends LazyBitmapTexture {
        private ParticleSystem target;
        /**
         * Shared by fillAtlas, which adds regions, and by the bitmap getter, which fills in each
         * region's placement.
         */
        private ParticleSystem.TextureAtlas atlasResult;

        public AtlasTexture(ParticleSystem system) {
            this.target = system;
            atlasResult = new ParticleSystem.TextureAtlas();

            // packs every region bitmap side by side into a single texture
            setBitmapGetter(new BitmapGetter() {
                @Override
                public Bitmap getBitmap() {
                    // Width is the sum of region widths and height is the tallest region, so
                    // regions of 32x16 and 64x48 give a 96x48 bitmap.
                    int totalWidth = 0;
                    int totalHeight = 0;
                    HashMap<String, ParticleSystem.TextureAtlas.AtlasRegion> regions = atlasResult.getRegions();
                    for (ParticleSystem.TextureAtlas.AtlasRegion region : regions.values()) {
                        InputStream inputStream = null;
                        try {
                            inputStream = assets.open(region.path);
                            region.bitmap = BitmapFactory.decodeStream(inputStream);
                            totalWidth += region.bitmap.getWidth();
                            totalHeight = Math.max(totalHeight, region.bitmap.getHeight());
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
                    }
                    // When no region decodes, both sizes stay 0, and Bitmap.createBitmap rejects a
                    // zero size with an IllegalArgumentException.
                    Bitmap bitmap = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888);
                    int targetX = 0;
                    Canvas canvas = new Canvas(bitmap);
                    // The second pass walks the same unchanged map, so the x offsets line up with
                    // the widths summed above: a 32-wide region and then a 64-wide one land at x 0
                    // and x 32.
                    for (ParticleSystem.TextureAtlas.AtlasRegion region : regions.values()) {
                        if (region.bitmap != null) {
                            canvas.drawBitmap(region.bitmap, targetX, 0, null);
                            region.setRegion(region.bitmap.getWidth(), region.bitmap.getHeight(), targetX, 0, totalWidth,
                                    totalHeight);
                            targetX += region.bitmap.getWidth();
                            // Each source bitmap is recycled once copied, so after packing the
                            // regions hold placement only.
                            region.bitmap.recycle();
                            region.bitmap = null;
                        }
                    }
                    // The atlas reaches the particle system only after every decoded region has
                    // its placement.
                    target.setAtlas(atlasResult);
                    return bitmap;
                }
            });
        }

        @Override
        public void upload() {
            super.upload();
        }

        public ParticleSystem.TextureAtlas getAtlas() {
            return atlasResult;
        }
    }
}
