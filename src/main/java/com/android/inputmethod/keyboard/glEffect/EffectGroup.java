/*
 * A pooled group of sprites that share one position, color, rotation and alpha and are drawn
 * together. addSprite makes the first sprite the reference point and re-origins each later sprite
 * against it. addOverlaySprite shifts overlay sprites by half the group's width and height. The
 * apply methods swap per-index textures on the sprites and one shared texture on the overlays.
 * obtain and recycle go through a single static pool, and recycle calls reset first so that a
 * group taken from the pool starts empty.
 */
package com.android.inputmethod.keyboard.glEffect;

import com.android.inputmethod.keyboard.Key;
import com.android.inputmethod.keyboard.glEffect.effect.sprite.EffectSprite;
import com.cmcm.gl.engine.c3dengine.scene.bounds.BoundingBox;
import com.cmcm.gl.engine.math.Point2f;
import com.cmcm.gl.engine.pool.ObjectPool;
import com.cmcm.gl.engine.texture.atlas.AtlasRegion;

import java.util.ArrayList;

public class EffectGroup {

    private Key key;
    /**
     * Shared by every EffectGroup; recycled groups return here and obtain takes them back out.
     */
    private static GroupPool pool = new GroupPool();
    private Point2f offset = new Point2f();
    private Point2f translation = new Point2f();
    private Point2f rotation = new Point2f();
    /**
     * Used as an RGB triple and not as a 2D point; white (1,1,1) leaves sprite colors unchanged.
     */
    private Point2f color = new Point2f(1.0f, 1.0f, 1.0f);
    private float alpha = 1.0f;

    private boolean visible = false;

    private BoundingBox bounds = new BoundingBox();

    private ArrayList<EffectSprite> sprites = new ArrayList<EffectSprite>();
    private ArrayList<EffectSprite> overlaySprites = new ArrayList<EffectSprite>();

    private ArrayList<AtlasRegion> normalTextures = new ArrayList<AtlasRegion>();
    private ArrayList<AtlasRegion> pressedTextures = new ArrayList<AtlasRegion>();

    private String name = "";

    private float width;
    private float height;

    private AtlasRegion normalTexture;
    private AtlasRegion pressedTexture;

    /**
     * Set only by the first addSprite call after a reset, and cleared again by reset.
     */
    private EffectSprite firstSprite;

    public EffectGroup() {
        reset();
    }

    /**
     * The group is reset before release, so the caller must drop its reference afterwards; the
     * next obtain may hand the same instance to someone else.
     */
    public static void recycle(EffectGroup group) {
        group.reset();
        pool.release(group);
    }

    /**
     * Returns a recycled group or, when the pool has none, a new one made by GroupPool.create.
     */
    public static EffectGroup obtain() {
        return (EffectGroup) pool.obtain();
    }

    public AtlasRegion getPressedTexture() {
        return pressedTexture;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setKey(Key key) {
        this.key = key;
    }

    public void addSprite(EffectSprite sprite) {
        // The first sprite's origin becomes half its size with x negated: a 40x20 sprite gets
        // origin (-20, 10, 0). Its center minus its anchor becomes the group translation.
        if (sprites.size() == 0) {

            float w = -(sprite.getWidth() / 2.0f);
            float h = sprite.getHeight() / 2.0f;
            sprite.setOrigin(w, h, 0);

            // 第一帧的中心点
            sprite.getCenter().sub(sprite.getAnchor());

            translation.set(sprite.getCenter());
            firstSprite = sprite;
        }

        // later sprites are placed relative to the first one
        if (sprites.size() > 0) {
            // The origin becomes the offset from the first sprite's center, and the center is then
            // snapped to it. For example, a first center of (10,5,0) and a new center of (14,8,0)
            // give origin (4,3,0) and center (10,5,0).
            Point2f center = sprites.get(0).getCenter();
            Point2f cur = sprite.getCenter();
            Point2f diff = cur.copy();
            diff.sub(center);
            sprite.setOrigin(diff.x, diff.y, diff.z);
            cur.set(center);
        }

        sprites.add(sprite);
    }

    public void setNormalTexture(AtlasRegion texture) {
        this.normalTexture = texture;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Overlays get normalTexture only when it is set. Sprites get textures by index, so sprites
     * must hold at least as many entries as normalTextures, or get throws
     * IndexOutOfBoundsException.
     */
    public void applyNormalTextures() {
        if (normalTexture != null) {
            for (int i = 0; i < overlaySprites.size(); i++) {
                EffectSprite sprite = overlaySprites.get(i);
                sprite.setTexture(normalTexture);
            }
        }

        for (int i = 0; i < normalTextures.size(); i++) {
            EffectSprite sprite = sprites.get(i);
            sprite.setTexture(normalTextures.get(i));
        }
    }

    public void setHeight(float height) {
        this.height = height;
    }

    /**
     * Reads width and height, so setWidth and setHeight must come first. With width 100 and height
     * 60, (-50, 30, 0) is added to the anchor and subtracted from the center.
     */
    public void addOverlaySprite(EffectSprite sprite) {
        float w = -(width/2.0f);
        float h = height/2.0f;
        Point2f center = new Point2f(w, h, 0);
        sprite.getAnchor().add(center);
        sprite.getCenter().sub(center);
        overlaySprites.add(sprite);
    }

    public void setPressedTexture(AtlasRegion texture) {
        this.pressedTexture = texture;
    }

    /**
     * Mirrors applyNormalTextures. pressedTextures is matched to sprites by index under the same
     * size requirement.
     */
    public void applyPressedTextures() {

        if (pressedTexture != null) {
            for (int i = 0; i < overlaySprites.size(); i++) {
                EffectSprite sprite = overlaySprites.get(i);
                sprite.setTexture(pressedTexture);
            }
        }
        for (int i = 0; i < pressedTextures.size(); i++) {
            EffectSprite sprite = sprites.get(i);
            sprite.setTexture(pressedTextures.get(i));
        }
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void addNormalTexture(AtlasRegion texture) {
        this.normalTextures.add(texture);
    }

    public EffectSprite getFirstSprite() {
        return firstSprite;
    }

    public void addPressedTexture(AtlasRegion texture) {
        this.pressedTextures.add(texture);
    }

    /**
     * Each sprite is placed at translation plus offset. Alpha is scaled from 0..1 to 0..255, so
     * 0.5 becomes 127.5. updateMatrix runs before render so that the new transform is used.
     * Overlay sprites render after the main sprites.
     */
    public void draw() {

        for (EffectSprite sprite : sprites) {
            sprite.setPosition(translation.x + offset.x,
                    translation.y + offset.y,
                    translation.z + offset.z);

            sprite.setColor(color.x, color.y, color.z);

            sprite.setRotation(rotation.x, rotation.y, rotation.z);

            sprite.setAlpha(this.alpha * 255);

            sprite.updateMatrix();
            sprite.render();
        }

        for (EffectSprite sprite : overlaySprites) {
            sprite.setPosition(translation.x + offset.x,
                    translation.y + offset.y,
                    translation.z + offset.z);

            sprite.setColor(color.x, color.y, color.z);

            sprite.setRotation(rotation.x, rotation.y, rotation.z);

            sprite.setAlpha(this.alpha * 255);

            sprite.updateMatrix();
            sprite.render();
        }
    }

    public ArrayList<EffectSprite> getSprites() {
        return sprites;
    }

    /**
     * Clears all per-use state. width, height and bounds are not touched here and keep their
     * values.
     */
    public void reset() {
        name = "";
        sprites.clear();
        overlaySprites.clear();

        offset.setZero();
        rotation.setZero();
        translation.setZero();
        color.set(1.0f, 1.0f, 1.0f);
        alpha = 1.0f;

        firstSprite = null;

        setVisible(false);

        normalTexture = null;
        pressedTexture = null;

        normalTextures.clear();
        pressedTextures.clear();

        key = null;
    }

    public boolean isVisible() {
        return visible;
    }

    public String getName() {
        return name;
    }

    public BoundingBox getBounds() {
        return bounds;
    }

    public Point2f getOffset() {
        return offset;
    }

    public Point2f getTranslation() {
        return translation;
    }

    public Point2f getColor() {
        return color;
    }

    public Key getKey() {
        return key;
    }

    /**
     * Factory for the static pool; newObject delegates to create, which builds a fresh group.
     */
    static class GroupPool extends ObjectPool {

        @Override
        public Object newObject() {
            return create();
        }

        public EffectGroup create() {
            return new EffectGroup();
        }
    }
}
