/*
 * Builds a 2D Box2D scene from a JSON description and draws each body as one sprite in a shared
 * BubbleSprite. load parses the JSON into a SceneConfig of BodySpecs, then buildWorld packs one
 * texture per spec into an atlas, creates a world with zero gravity and spawns each spec's bodies
 * at random pixel positions. Each frame onDrawChildStart runs layoutWalls, applies the gravity
 * last passed to setGravity, steps the world and copies body positions back to the sprites.
 * setSize only records the size, and layoutWalls applies it on the next frame. Subclasses supply
 * the bitmaps through loadBitmap.
 */
package com.cmcm.gl.engine.c3dengine.physics;

import android.graphics.Bitmap;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.Shape;
import com.badlogic.gdx.physics.box2d.World;
import com.cmcm.gl.engine.c3dengine.math.GlMath;
import com.cmcm.gl.engine.c3dengine.particle.BubbleSprite;
import com.cmcm.gl.engine.c3dengine.particle.Sprite;
import com.cmcm.gl.engine.c3dengine.node.SceneNode;
import com.cmcm.gl.engine.texture.BitmapSource;
import com.cmcm.gl.engine.texture.LazyBitmapTexture;
import com.cmcm.gl.engine.texture.atlas.AtlasRegion;
import com.cmcm.gl.engine.texture.atlas.PackingAtlasTexture;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nothing happens per frame until load has built a world, so load must run before drawing.
 */
public abstract class PhysicsScene extends SceneNode {

    /**
     * Adapts a BitmapGetter to the BitmapSource the atlas expects; createBitmapSource sets width
     * and height once from the first bitmap loaded.
     */
    static class BitmapHolder implements BitmapSource {

        private LazyBitmapTexture.BitmapGetter provider;

        public BitmapHolder(LazyBitmapTexture.BitmapGetter provider) {
            this.provider = provider;
        }
        
        @Override
        public Bitmap getBitmap() {
            // In createBitmapSource the provider returns the first bitmap, or loads a new one if
            // that bitmap was recycled.
            return provider.getBitmap();
        }

        public int width;

        public void setWidth(int width) {
            this.width = width;
        }

        @Override
        public int getWidth() {
            return width;
        }

        public int height;

        public void setHeight(int height) {
            this.height = height;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public boolean shouldRecycle() {
            return true;
        }
    }

    /**
     * One entry per JSON body description; every body spawned from it shares this object as its
     * Box2D user data.
     */
    static class BodySpec {
        public String texture;
        public int shapeType; // 1 circle 2 polygon
        public float width;
        public float height;
        public float radius;
        public int count;

        // spawned above the visible area (from "aboveBodys")
        public boolean above;

        /**
         * Filled in by buildWorld; updateSprite copies its four UV corners to each sprite every
         * frame.
         */
        public AtlasRegion region;
        public BitmapHolder bitmap;
    }

    /**
     * totalCount sums the counts of all specs and sets the BubbleSprite's capacity, one sprite per
     * body.
     */
    public static class SceneConfig {
        /**
         * load overwrites both defaults, since it reads "unit" and "gravityDamping" as required
         * keys.
         */
        public float gravityDamping = 1.0f;
        public float unit = 250.0f; // pixels per physics world unit
        public boolean hasAbove = false;
        public int totalCount;

        public ArrayList<BodySpec> bodies = new ArrayList<>();

        /**
         * Width and height are full pixel sizes; createBody halves them for setAsBox.
         */
        public BodySpec addPolygon(int count, float width, float height, String texture) {
            BodySpec spec = new BodySpec();
            spec.shapeType = 2;
            spec.texture = texture;
            spec.width = width;
            spec.height = height;
            spec.count = count;
            totalCount += count;
            bodies.add(spec);
            return spec;
        }

        public BodySpec addCircle(int count, float radius, String texture) {
            BodySpec spec = new BodySpec();
            spec.shapeType = 1;
            spec.texture = texture;
            spec.radius = radius;
            // Width and height equal the diameter so the sprite covers the circle; radius 20 gives
            // a 40 x 40 sprite.
            spec.width = spec.height = radius * 2.0f;
            spec.count = count;
            totalCount += count;
            bodies.add(spec);
            return spec;
        }
    }
    
    private SceneConfig config;

    private World world;
    /**
     * Index i here matches sprite i in the BubbleSprite, because syncSprites pairs them by
     * position in the list.
     */
    private List<Body> bodies = new ArrayList<>();
    private PackingAtlasTexture atlas;
    private BubbleSprite sprite;

    /**
     * Static boundary bodies created on the first layoutWalls call; middleWall exists only when
     * hasAbove is set.
     */
    private Body rightWall, leftWall, ceilingBody, floorBody, middleWall;
    /**
     * Applied to the world before every step; it stays zero until setGravity is called after a
     * load.
     */
    private Vector2 gravity = new Vector2();

    /**
     * buildWorld spawns bodies before layoutWalls first runs, so the first bodies use these 700 px
     * values; the first layoutWalls scatters them into the size from setSize if it differs.
     */
    private int viewWidth = 700, lastWidth = 700;
    private int viewHeight = 700, lastHeight = 700;

    /**
     * Needs config to be set. Bodies are spawned in spec order, which fixes the body-to-sprite
     * pairing.
     */
    private void buildWorld() {
        atlas = new PackingAtlasTexture(512, 512, 1, false);
        sprite = new BubbleSprite(config.totalCount, true);
        sprite.texture(atlas);
        world = new World(new Vector2(0.0f, 0.0f), false);
        addChild(sprite);

        for (int i = 0; i < config.bodies.size(); i++) {
            BodySpec spec = config.bodies.get(i);
            // One bitmap and atlas region per spec, however many bodies use it.
            BitmapHolder bitmapSource = createBitmapSource(spec.texture);
            spec.region = atlas.getRegion(bitmapSource);
            spec.bitmap = bitmapSource;
            for (int j = 0; j < spec.count; j++) {
                spawnBody(spec);
            }
        }
    }

    /**
     * Scale receives the pixel width and height directly, and the rotation is in degrees.
     */
    private void updateSprite(Sprite sprite, BodySpec spec, float x, float y, float width, float height, float rotation) {
        sprite.setX(x);
        sprite.setY(y);
        sprite.setRotation(rotation);

        sprite.setScaleX(width);
        sprite.setScaleY(height);
        sprite.setUvBottomRight(spec.region.uvBottomRight.x, spec.region.uvBottomRight.y);
        sprite.setUvBottomLeft(spec.region.uvBottomLeft.x, spec.region.uvBottomLeft.y);
        sprite.setUvTopRight(spec.region.uvTopRight.x, spec.region.uvTopRight.y);
        sprite.setUvTopLeft(spec.region.uvTopLeft.x, spec.region.uvTopLeft.y);
    }

    private void spawnBody(BodySpec spec) {
        // Uniform across the current width; with lastWidth 700, x lies between -350 and 350.
        float x = (float) (-lastWidth / 2.0f + lastWidth * Math.random());
        float y;
        // Bodies flagged "above" start between the top edge and GlMath.screenHeight; with
        // lastHeight 700 and screenHeight 1920, y lies between 350 and 1920.
        if (spec.above)
            y = (float) (lastHeight / 2.0f + (GlMath.screenHeight - lastHeight / 2.0f) * Math.random());
        else
            y = (float) (-lastHeight / 2.0f + lastHeight * Math.random());
        createBody(spec, x, y);
    }

    private void createBody(BodySpec spec, float x, float y) {
        // Pixel sizes and positions are divided by unit to get world units; a 100 px wide box with
        // unit 250 gets a half extent of 0.2.
        float unit = config.unit;
        Shape shape = null;
        if (spec.shapeType == 2) {
            PolygonShape ps = new PolygonShape();
            shape = ps;
            // setAsBox takes half extents, hence the extra division by 2.
            ps.setAsBox(spec.width / unit / 2.0f, spec.height / unit / 2.0f);
        } else if (spec.shapeType == 1) {
            CircleShape cs = new CircleShape();
            shape = cs;
            cs.setRadius(spec.radius / unit);
        }

        // Only shape types 1 and 2 produce a body; any other type adds nothing to the bodies list.
        if (shape != null) {
            BodyDef bodyDef = new BodyDef();
            bodyDef.type = BodyDef.BodyType.DynamicBody;
            // Every body starts moving at 10 world units per second on each axis.
            bodyDef.linearVelocity.set(10, 10);
            bodyDef.position.set(new Vector2(x / unit, y / unit));
            Body b = world.createBody(bodyDef);
            // Sleep is disabled so that resting bodies still react when gravity changes.
            b.setSleepingAllowed(false);

            FixtureDef fixtureDef = new FixtureDef();
            fixtureDef.shape = shape;
            fixtureDef.density = 1.5f;
            fixtureDef.friction = 0.3f;
            fixtureDef.restitution = 0.5f;

            b.createFixture(fixtureDef);
            // The spec is read back by syncSprites for size and UVs and by layoutWalls for the
            // "above" flag.
            b.setUserData(spec);
            // Box2D copies the shape into the fixture, so the native shape can be freed at once.
            shape.dispose();

            bodies.add(b);
        }
    }

    /**
     * Entries with an unknown shape are skipped; a missing key throws JSONException, which aborts
     * load.
     */
    private void parseBodies(JSONArray jsonBodies, SceneConfig sceneConfig, boolean above) throws JSONException {
        BodySpec bs;
        for (int i = 0; i < jsonBodies.length(); i++) {
            JSONObject b = jsonBodies.getJSONObject(i);
            String shape = b.getString("shape");
            bs = null;
            if (shape.equals("circle")) {
                int count = b.getInt("count");
                float radius = DimensionParser.parseDimension(b.getString("radius"));
                String texture = b.getString("texture");
                bs = sceneConfig.addCircle(count, radius, texture);
            } else if (shape.equals("polygon")) {
                float width = DimensionParser.parseDimension(b.getString("width"));
                float height = DimensionParser.parseDimension(b.getString("height"));
                int count = b.getInt("count");
                String texture = b.getString("texture");
                bs = sceneConfig.addPolygon(count, width, height, texture);
            }
            if (above) {
                if (bs != null) bs.above = true;
            }
        }
    }

    // Creates the static walls on first use, rebuilds them and scatters the bodies when the size changed.
    private void layoutWalls() {
        // Walls are built once, at the current lastWidth and lastHeight (700 px until a size
        // change is applied).
        if (ceilingBody == null) {
            float unit = config.unit;

            BodyDef bd = new BodyDef();
            // Each side wall is 2 px thick and reaches lastHeight above and below the centre. With
            // hasAbove it reaches twice the screen height so "above" bodies stay enclosed.
            bd.position.set(new Vector2(-lastWidth / unit / 2.0f, 0.0f));
            leftWall = world.createBody(bd);
            PolygonShape ps = new PolygonShape();
            if (config.hasAbove)
                ps.setAsBox(1.0f / unit, GlMath.screenHeight * 2 / unit);
            else
                ps.setAsBox(1.0f / unit, lastHeight / unit);
            leftWall.createFixture(ps, 0.5f);
            ps.dispose();

            // Caps the spawn area of "above" bodies at y = screenHeight, the top of their random
            // range.
            if (config.hasAbove) {
                bd = new BodyDef();
                bd.position.set(new Vector2(0.0f, GlMath.screenHeight / unit));
                middleWall = world.createBody(bd);
                ps = new PolygonShape();
                ps.setAsBox(lastWidth / unit, 1.0f / unit);
                middleWall.createFixture(ps, 0.5f);
                ps.dispose();
            }

            bd = new BodyDef();
            bd.position.set(new Vector2(lastWidth / unit / 2.0f, 0.0f));
            rightWall = world.createBody(bd);
            ps = new PolygonShape();
            if (config.hasAbove)
                ps.setAsBox(1.0f / unit, GlMath.screenHeight * 2 / unit);
            else
                ps.setAsBox(1.0f / unit, lastHeight / unit);
            rightWall.createFixture(ps, 0.5f);
            ps.dispose();


            bd = new BodyDef();
            // The ceiling sits at the top edge of the view; "above" bodies start beyond it,
            // between the ceiling and middleWall.
            bd.position.set(new Vector2(0.0f, lastHeight / unit / 2.0f));
            ceilingBody = world.createBody(bd);
            ps = new PolygonShape();
            ps.setAsBox(lastWidth / unit, 1.0f / unit);
            ceilingBody.createFixture(ps, 0.5f);
            ps.dispose();

            bd = new BodyDef();
            bd.position.set(new Vector2(0.0f, -lastHeight / unit / 2.0f));
            floorBody = world.createBody(bd);
            ps = new PolygonShape();
            ps.setAsBox(lastWidth / unit, 1.0f / unit);
            floorBody.createFixture(ps, 0.5f);
            ps.dispose();
        }
        // A size set through setSize takes effect here: walls are moved and resized in place and
        // every body is scattered again.
        if (viewWidth != lastWidth || viewHeight != lastHeight) {
            float unit = config.unit;

            lastWidth = viewWidth;
            lastHeight = viewHeight;

            if (middleWall != null) {
                middleWall.setTransform(0, GlMath.screenHeight / unit, 0);
                ((PolygonShape)middleWall.getFixtureList().get(0).getShape()).setAsBox(lastWidth / unit, 1.0f / unit);
            }

            ceilingBody.setTransform(0, lastHeight / unit / 2.0f, 0);
            ((PolygonShape)ceilingBody.getFixtureList().get(0).getShape()).setAsBox(lastWidth / unit, 1.0f / unit);

            floorBody.setTransform(0, -lastHeight / unit / 2.0f, 0);
            ((PolygonShape)floorBody.getFixtureList().get(0).getShape()).setAsBox(lastWidth / unit, 1.0f / unit);

            leftWall.setTransform(-lastWidth / unit / 2.0f, 0.0f, 0);
            PolygonShape ps = (PolygonShape)leftWall.getFixtureList().get(0).getShape();
            if (config.hasAbove)
                ps.setAsBox(1.0f / unit, GlMath.screenHeight * 2 / unit);
            else
                ps.setAsBox(1.0f / unit, lastHeight / unit);



            rightWall.setTransform(lastWidth / unit / 2.0f, 0.0f, 0);
            ps = (PolygonShape)rightWall.getFixtureList().get(0).getShape();
            if (config.hasAbove)
                ps.setAsBox(1.0f / unit, GlMath.screenHeight * 2 / unit);
            else
                ps.setAsBox(1.0f / unit, lastHeight / unit);



            // New positions use the same ranges as spawnBody. setTransform resets the angle to 0
            // but keeps each body's velocity.
            for (int i = 0; i < bodies.size(); i++) {
                Body b = bodies.get(i);

                BodySpec spec = (BodySpec) b.getUserData();
                // Divided by unit because setTransform works in world units, not pixels.
                float bx = (float) (-lastWidth / 2.0f + lastWidth * Math.random()) / unit;
                float by;
                if (spec.above)
                    by = (float) (lastHeight / 2.0f + (GlMath.screenHeight - lastHeight / 2.0f) * Math.random()) / unit;
                else
                    by = (float) (-lastHeight / 2.0f + lastHeight * Math.random()) / unit;
                b.setTransform(bx, by, 0);
            }
        }
    }

    /**
     * Called once per spec by buildWorld and again whenever that spec's first bitmap has been
     * recycled. A null result throws in createBitmapSource, and load catches it.
     */
    public abstract Bitmap loadBitmap(String texture);

    private BitmapHolder createBitmapSource(final String texture) {
        final Bitmap firstBitmap = loadBitmap(texture);
        BitmapHolder holder = new BitmapHolder(new LazyBitmapTexture.BitmapGetter() {
            @Override
            public Bitmap getBitmap() {
                // The reloaded bitmap is not kept, so after a recycle each request loads the
                // texture again.
                if (firstBitmap.isRecycled()) {
                    return loadBitmap(texture);
                }
                return firstBitmap;
            }
        });
        // Dimensions are fixed from the first bitmap and are not updated when a bitmap is
        // reloaded.
        holder.setWidth(firstBitmap.getWidth());
        holder.setHeight(firstBitmap.getHeight());
        return holder;
    }

    /**
     * Converts world units back to pixels, so position (0.4, -0.2) with unit 250 puts the sprite
     * at (100, -50); the angle goes from radians to degrees.
     */
    private void syncSprites() {
        float unit = config.unit;
        for (int i = 0; i < bodies.size(); i++) {
            Body b = bodies.get(i);
            BodySpec spec = (BodySpec) b.getUserData();

            float width = spec.width;
            float height = spec.height;

            float x = b.getPosition().x * unit;
            float y = b.getPosition().y * unit;

            updateSprite(sprite.getSprite(i), spec, x, y, width, height, (float) Math.toDegrees(b.getAngle()));
        }
    }

    @Override
    public void destroy() {
        // No world exists when load failed or never ran.
        if (world != null)
            world.dispose();
        // The bodies belonged to the disposed world, so the list is emptied.
        bodies.clear();
    }

    @Override
    public void onDrawChildStart() {
        // No world exists until a load has succeeded.
        if (world == null) return;

        // Walls are laid out before stepping so a new size applies in the same frame.
        layoutWalls();

        world.setGravity(gravity);
        // Uses a fixed 1/60 s step whatever the real frame time, with 10 velocity and 10 position
        // iterations.
        world.step(1.0f / 60.0f, 10, 10);
        syncSprites();
    }

    public void setSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * Needs at least two values. Both axes are negated and scaled by gravityDamping; ignored until
     * a config is loaded.
     */
    public void setGravity(float[] gravity) {
        if (config == null)
            return;
        // Both axes are negated; a reading of {0, 9.8} with gravityDamping 0.5 gives gravity (0,
        // -4.9).
        this.gravity.x = -gravity[0] * config.gravityDamping;
        this.gravity.y = -gravity[1] * config.gravityDamping;
    }

    /**
     * "unit", "gravityDamping" and "bodys" are required, and "aboveBodys" is optional. Any
     * exception is caught and printed, so a failure before config is assigned leaves the scene
     * unloaded.
     */
    public void load(String json) {
        try {
            JSONObject jsonObj = new JSONObject(json);

            SceneConfig sceneConfig = new SceneConfig();
            sceneConfig.unit = (float) jsonObj.getDouble("unit");
            sceneConfig.gravityDamping = (float) jsonObj.getDouble("gravityDamping");
            parseBodies(jsonObj.getJSONArray("bodys"), sceneConfig, false);

            if (jsonObj.has("aboveBodys")) {
                parseBodies(jsonObj.getJSONArray("aboveBodys"), sceneConfig, true);
                // hasAbove makes layoutWalls add middleWall and extend the side walls.
                sceneConfig.hasAbove = true;
            }

            // Assigned before buildWorld, which reads config; setGravity also stays ignored until
            // this point.
            config = sceneConfig;

            buildWorld();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
