/*
 * Parses theme/effects.json with Gson when built, so a missing or unreadable file fails
 * construction; after that it serves the theme's other assets by name through open. Shader text,
 * lazy bitmap textures and image nodes are all read from that folder, and read errors there become
 * IllegalStateException. The effect manager is built on first request. The shared callback moves
 * the manager's start onto the main thread once the glow scene has loaded or failed. ThemeManager
 * owns the instance, and GlEffectView registers itself as draw commander.
 */
package com.android.inputmethod.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.android.inputmethod.keyboard.glEffect.GlEffectManager;
import com.android.inputmethod.keyboard.glEffect.view.GlEffectView;
import com.cmcm.gl.engine.c3dengine.node.ImageNode;
import com.cmcm.gl.engine.c3dengine.node.Node;
import com.cmcm.gl.engine.texture.LazyBitmapTexture;
import com.cmcm.gl.engine.texture.Texture;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * The current theme, read from the app's assets folder "theme": its effect groups, shader
 * sources, textures and files, and the effect manager built from them.
 */
public class ThemeAssets {

    /**
     * Every name given to open is relative to this folder: open("effects.json") reads
     * assets/theme/effects.json.
     */
    private static final String FOLDER = "theme/";

    /**
     * The theme's effects config, "effects.json".
     */
    public static class Effects {
        /**
         * Gson fills fields by name; a group missing from the file stays null, and a missing
         * inline reads false.
         */
        public Group main;
        public Group key;
        public Group overlay;
        public Group ripple;
        public Group extra;
        /** The theme brings the background glow, which a ClipEffect draws when no layer does. */
        public boolean inline;
        /**
         * Colour strings, parsed with Color.parseColor by ThemeImpl and ThemeManager, so they must
         * be in a form it accepts, such as "#RRGGBB".
         */
        public String textColor;
        public String previewColor;
        public String trailColor;
    }

    public static class Group {
        public Layers layers;
    }

    public static class Layers {
        /**
         * Starts empty, so a layers object without a lists entry still yields an empty list.
         */
        public ArrayList<Layer> lists = new ArrayList<Layer>();
    }

    /**
     * Told from the background thread whether the glow scene of a ClipEffect loaded.
     */
    public interface EffectCallback {
        void onEffectLoaded();

        void onEffectLoadFailed();
    }

    private final Context context;
    private final Effects effects;
    private GlEffectManager effectManager;
    private GlEffectView drawCommander;

    /**
     * Either outcome starts the effect manager on the main thread, which ends the theme's loading.
     */
    private final EffectCallback effectCallback = new EffectCallback() {
        @Override
        public void onEffectLoaded() {
            startManager();
        }

        @Override
        public void onEffectLoadFailed() {
            startManager();
        }
    };

    public ThemeAssets(Context context) throws IOException {
        this.context = context;
        InputStreamReader reader = new InputStreamReader(open("effects.json"), "UTF-8");
        effects = new Gson().fromJson(reader, Effects.class);
        // Closing the reader also closes the asset stream under it.
        reader.close();
    }

    private void startManager() {
        // Both callbacks arrive on a background thread, so the start is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Null when getGlEffectManager was never called, and then nothing starts.
                if (effectManager != null) {
                    effectManager.start();
                }
            }
        });
    }

    public Effects getEffects() {
        return effects;
    }

    public Group getMainEffect() {
        return effects.main;
    }

    public Group getKeyEffect() {
        return effects.key;
    }

    public Group getOverlayEffect() {
        return effects.overlay;
    }

    public Group getRippleEffect() {
        return effects.ripple;
    }

    public Group getExtraEffect() {
        return effects.extra;
    }

    public boolean hasInlineEffect() {
        return effects.inline;
    }

    /**
     * Built on the first call, with the effect layers of this theme.
     */
    public GlEffectManager getGlEffectManager() {
        if (effectManager == null) {
            effectManager = new GlEffectManager(context, this);
        }
        return effectManager;
    }

    public InputStream open(String name) throws IOException {
        return context.getAssets().open(FOLDER + name);
    }

    /**
     * The vertex source at index 0, the fragment source at index 1.
     */
    public String[] getShaderSources(String vertex, String fragment) {
        return new String[] {readText(vertex), readText(fragment)};
    }

    private String readText(String name) {
        try {
            // The \\A delimiter matches only at the start of the input, so next returns the whole
            // file as one token; an empty file has no token and gives an empty string.
            Scanner scanner = new Scanner(open(name), "UTF-8").useDelimiter("\\A");
            String text = scanner.hasNext() ? scanner.next() : "";
            scanner.close();
            return text;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A texture of the theme image name, decoded when it is uploaded.
     */
    public Texture getTexture(final String name) {
        LazyBitmapTexture texture = new LazyBitmapTexture();
        // The getter reopens and decodes the asset each time the texture asks for its bitmap, so
        // no bitmap is kept here between uploads.
        texture.setBitmapGetter(new LazyBitmapTexture.BitmapGetter() {
            @Override
            public Bitmap getBitmap() {
                try {
                    InputStream in = open(name);
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    return bitmap;
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        return texture;
    }

    /**
     * A node that draws the theme image name at its own size.
     */
    public Node getDrawable(String name) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the image bounds are decoded here, giving outWidth and outHeight without pixels; a
        // 64 by 32 image gives a 64 by 32 node.
        options.inJustDecodeBounds = true;
        try {
            InputStream in = open(name);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ImageNode node = new ImageNode(options.outWidth, options.outHeight);
        node.texture(getTexture(name));
        return node;
    }

    public Context getContext() {
        return context;
    }

    public GlEffectView getDrawCommander() {
        return drawCommander;
    }

    public void setDrawCommander(GlEffectView drawCommander) {
        this.drawCommander = drawCommander;
    }

    public EffectCallback getEffectCallback() {
        return effectCallback;
    }

    public void release() {
        if (effectManager != null) {
            // ThemeManager drops this instance right after calling this, so the released manager
            // is not reused through it.
            effectManager.onRelease();
        }
    }
}
