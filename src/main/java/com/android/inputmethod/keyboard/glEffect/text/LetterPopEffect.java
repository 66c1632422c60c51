/*
 * Keeps a list of positioned text elements and draws each one through a single reused ImageNode,
 * styled by a keyframe from a parsed sequence. loadFrames must come before showText or drawing,
 * because both read the sequence. showText renders a text texture on the calling thread, then
 * posts the new element to the engine thread. The renderer node plugs the effect into a scene
 * graph: it prepares each element texture, runs the inherited frame update before children draw,
 * and calls onUpdate when its shader binds.
 */
package com.android.inputmethod.keyboard.glEffect.text;

import android.graphics.Color;
import android.graphics.Paint;

import com.cmcm.gl.engine.c3dengine.EngineThread;
import com.cmcm.gl.engine.c3dengine.effect.element.ElementEffect;
import com.cmcm.gl.engine.c3dengine.effect.element.TextElement;
import com.cmcm.gl.engine.c3dengine.effect.keyframe.KeyframeParser;
import com.cmcm.gl.engine.c3dengine.effect.keyframe.model.Keyframe;
import com.cmcm.gl.engine.c3dengine.effect.keyframe.model.KeyframeSequence;
import com.cmcm.gl.engine.c3dengine.node.ImageNode;
import com.cmcm.gl.engine.c3dengine.node.Node;
import com.cmcm.gl.engine.c3dengine.node.SceneNode;
import com.cmcm.gl.engine.c3dengine.render.RenderContext;
import com.cmcm.gl.engine.color.GlColor;
import com.cmcm.gl.engine.texture.TextTextureFactory;
import com.cmcm.support.app.AppGlobals;

import java.io.InputStream;

/**
 * Draws text elements as sprites animated along keyframes loaded from a stream.
 */
public class LetterPopEffect extends ElementEffect {

    /**
     * One node is reused for every element; drawElement resets all of its state before each draw.
     */
    private ImageNode sprite;
    private ImageNode tintSprite;
    /**
     * Null until loadFrames.
     */
    private KeyframeSequence frames;
    
    /**
     * Becomes 1 / maxScale once ensureTextSize runs, for example 0.5 for a maxScale of 2.
     */
    private float unitScale = 1.0f;
    
    /**
     * Node to add to a scene graph; it always reports itself visible.
     */
    private SceneNode renderer = new SceneNode() {
        @Override
        public boolean elementVisible() {
            return true;
        }
        
        @Override
        public void onBindShader() {
            onUpdate(this);
        }
        
        @Override
        public void onDrawChildStart() {
            updateFrame();
        }
        
        @Override
        public void prepare(RenderContext context) {
            // Only non-null elements get their textures prepared in the render context.
            for (int i = 0; i < getElements().size(); i++) {
                TextElement ele = getElements().get(i);
                if (ele != null) {
                    context.prepareTexture(ele.texture);
                }
            }
            if (sprite != null) {
                sprite.prepare(null);
            }
        }
        
    };
    private Paint paint = new Paint();
    
    public LetterPopEffect() {
        paint.setColor(Color.WHITE);
        // A size of 0 means the text size has not been computed yet; ensureTextSize tests for it.
        paint.setTextSize(0);
        // Zero size is replaced in drawElement, where the sprite is resized to each texture.
        sprite = new ImageNode(0f, 0f);
        tintSprite = new ImageNode(10f, 10f);
        tintSprite.setDefaultColor(new GlColor(0xFFFF0000));
    }

    // Texture text is rendered at the sequence's scale and drawn back down by unitScale.
    private void ensureTextSize() {
        if (paint.getTextSize() == 0) {
            // For example, a density of 3 and a maxScale of 2 give a text size of 6 and a
            // unitScale of 0.5.
            float textSize = AppGlobals.getInstance().getDensity() * frames.maxScale;
            unitScale = 1.0f / frames.maxScale;
            paint.setTextSize(textSize);
        }
    }
    
    public SceneNode getRenderer() {
        return renderer;
    }
    
    public void onUpdate(Node node) {
    
    }
    
    public void showText(final float x, final float y, final String text) {
        ensureTextSize();
        // Rendered on the caller's thread; a null texture adds no element.
        TextTextureFactory.TextTexture texture = TextTextureFactory.create(text, paint, null);
        if (texture != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    TextElement ele = TextElement.obtain();
                    ele.position().x = x;
                    ele.position().y = y;
                    ele.setText(text);
                    ele.texture = texture;
                    addElement(ele);
                }
            };
            // Elements are added only on the engine thread.
            EngineThread.getInstance().post(r);
        }
    }
    
    @Override
    public void drawElement(TextElement ele, int i) {
        // The index i must be below the keyframe count set in loadFrames.
        Keyframe frame = frames.keyframes.get(i);
        sprite.setDefaultColor(frame.color);
        sprite.alpha(frame.alpha);
        // Offsets the oversized texture; a frame scale of 2 times a unitScale of 0.5 draws the
        // texture at its native size.
        sprite.scale().set(frame.scale.x * unitScale, frame.scale.y * unitScale, frame.scale.z * unitScale);
        // The frame position is relative to the element's anchor, on the z = 0 plane.
        sprite.position().set(ele.position().x + frame.position.x, ele.position().y + frame.position.y, 0);
        sprite.rotation().set(frame.rotation);
        sprite.texture(ele.texture);
        sprite.resize(ele.texture.getWidth(), ele.texture.getHeight());
        sprite.prepare(null);
        sprite.dispatchDraw();
    }
    
    public void loadFrames(InputStream in) {
        frames = KeyframeParser.parse(in);
        setFrameCount(frames.keyframes.size());
        // Clears the size so the next showText recomputes it for the new sequence's maxScale.
        paint.setTextSize(0);
        // Seconds per frame, for example about 0.033 for a frame rate of 30.
        setFrameInterval(1.0f / frames.frameRate);
    }

    
}
