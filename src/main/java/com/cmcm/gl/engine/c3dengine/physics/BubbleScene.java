/*
 * Runs a Box2D world of dynamic circles and boxes inside a frame of static walls. Each body is
 * drawn as one sprite of a batched BubbleSprite, and all textures share one packed atlas. load
 * parses JSON into a BubbleConfig of BodySpec entries, then createScene builds the atlas, sprite
 * batch and world and spawns count bodies per spec at random spots. On each frame,
 * onDrawChildStart builds or resizes the walls, applies the latest gravity, steps the world and
 * copies the bodies back into the sprites. Pixel sizes are divided by config.unit on the way into
 * physics and multiplied back on the way out.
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

public abstract class BubbleScene extends SceneNode {
    private World world;
    private List<Body> bodies = new ArrayList<Body>();
    private Vector2 gravity = new Vector2();
    private BubbleSprite sprite;
    private PackingAtlasTexture atlasTexture;
    /**
     * The bounds fields hold the size requested by setBounds, and the last fields hold the size
     * that walls and bodies are laid out for. layoutWalls compares the two every frame, and 700 by
     * 700 is used until setBounds is called.
     */
    private int boundsWidth = 700, lastWidth = 700, boundsHeight = 700, lastHeight = 700;
    private Body bottomWall, leftWall, rightWall, floorLedge, topWall;
    private BubbleConfig config;

    public abstract Bitmap loadBitmap(String path);

    private void createScene() {
        // A single 512x512 atlas packs every spec's bitmap. Each spec keeps its own region's UVs
        // for the sprites.
        atlasTexture = new PackingAtlasTexture(512, 512, 1, false);

        int totalBodies = config.totalCount;

        // The batch is sized to the summed counts of all specs, which equals the number of bodies
        // spawned below. Because bodies are added in the same order, body i always maps to sprite
        // i.
        sprite = new BubbleSprite(totalBodies, true);
        sprite.texture(atlasTexture);
        // The world starts with zero gravity. The real gravity is set before every step in
        // onDrawChildStart.
        world = new World(new Vector2(0, 0), false);

        addChild(sprite);

        for (int i = 0; i < config.bodySpecs.size(); i++) {
            BodySpec spec = config.bodySpecs.get(i);
            LoadedBitmapSource source = loadTexture(spec.texturePath);
            spec.region = atlasTexture.getRegion(source);
            spec.source = source;

            for (int j = 0; j < spec.count; j++) {
                spawnBody(spec);
            }
        }
    }

    // Bodies marked as above ground start between the top wall and the screen top
    private void spawnBody(BodySpec spec) {
        // x is uniform over [-w/2, w/2) of the current layout width, centred on the scene origin.
        float x = (float) (-lastWidth / 2.0f + lastWidth * Math.random());
        float y;
        if (!spec.aboveGround) {
            y = (float) (-lastHeight / 2.0f + lastHeight * Math.random());
        } else {
            // For example, lastHeight 700 and screenHeight 1920 give a range of 1570, so y falls
            // in [350, 1920).
            float range = GlMath.screenHeight - lastHeight / 2.0f;
            y = (float) (lastHeight / 2.0f + range * Math.random());
        }
        createBody(spec, x, y);
    }

    private void createBody(BodySpec spec, float x, float y) {
        Shape shape = null;
        float unit = config.unit;
        // Pixel sizes become physics units by dividing by unit. For example, a 100 px wide box
        // with unit 250 gets a half-width of 0.2.
        if (spec.shapeType == BodySpec.SHAPE_RECT)

        {
            PolygonShape s = new PolygonShape();
            s.setAsBox(spec.width / unit / 2, spec.height / unit / 2);
            shape = s;
        } else if (spec.shapeType == BodySpec.SHAPE_CIRCLE)

        {
            CircleShape s = new CircleShape();
            s.setRadius(spec.radius / unit);
            shape = s;
        }

        if (shape != null) {
            BodyDef bodyDef = new BodyDef();
            bodyDef.type = BodyDef.BodyType.DynamicBody;
            // Every body starts moving at (10, 10). Sleeping is switched off so that resting
            // bodies still respond when gravity changes.
            bodyDef.linearVelocity.set(10, 10);

            bodyDef.position.set(new Vector2(x / unit, y / unit));
            Body body = world.createBody(bodyDef);
            body.setSleepingAllowed(false);

            FixtureDef fixtureDef = new FixtureDef();
            fixtureDef.shape = shape;
            fixtureDef.density = 1.5f;
            fixtureDef.friction = 0.3f;
            fixtureDef.restitution = 0.5f;

            body.createFixture(fixtureDef);
            // syncBodies and layoutWalls read this spec from the user data to get each body's
            // size, atlas region and spawn area.
            body.setUserData(spec);

            // createFixture copies the shape, so the temporary shape can be freed here.
            shape.dispose();

            bodies.add(body);
        }
    }

    private void fillSprite(Sprite s, BodySpec bodySpec, float x, float y, float width, float height, float angle) {
        s.setX(x);
        s.setY(y);
        s.setRotation(angle);
        s.setWidth(width);
        s.setHeight(height);
        // The four UV corners come from the spec's atlas region, so all bodies of one spec show
        // the same image.
        s.setUvBottomRight(bodySpec.region.uvBottomRight.x, bodySpec.region.uvBottomRight.y);
        s.setUvBottomLeft(bodySpec.region.uvBottomLeft.x, bodySpec.region.uvBottomLeft.y);
        s.setUvTopRight(bodySpec.region.uvTopRight.x, bodySpec.region.uvTopRight.y);
        s.setUvTopLeft(bodySpec.region.uvTopLeft.x, bodySpec.region.uvTopLeft.y);
    }

    /**
     * Only "circle" and "polygon" shapes become specs. Any other shape string is skipped and adds
     * nothing to the body count. A "polygon" is built as an axis-aligned box from width and
     * height.
     */
    private void parseBodies(JSONArray bodies, BubbleConfig bubble, boolean aboveGround) throws JSONException {
        for (int i = 0; i < bodies.length(); i++) {
            JSONObject item = bodies.getJSONObject(i);
            String shape = item.getString("shape");
            BodySpec bodySpec = null;
            if (shape.equals("circle")) {
                float radius = DimensionParser.parseDimension(item.getString("radius"));
                bodySpec = bubble.addCircle(item.getInt("count"), radius, item.getString("texture"));
            } else if (shape.equals("polygon")) {
                float width = DimensionParser.parseDimension(item.getString("width"));
                float height = DimensionParser.parseDimension(item.getString("height"));
                bodySpec = bubble.addRect(item.getInt("count"), width, height, item.getString("texture"));
            }
            if (bodySpec != null) {
                if (aboveGround) {
                    bodySpec.aboveGround = true;
                }
            }
        }
    }

    // Creates the static walls on first use, then resizes them and scatters the bodies when the bounds change
    private void layoutWalls() {
        // A null topWall marks first use. Walls are built on the first drawn frame at the size the
        // bodies were spawned in, then moved below to bounds set before that frame.
        if (topWall == null) {
            float unit = config.unit;
            // A default BodyDef gives a static body, so the walls are not moved by gravity or by
            // impacts.
            BodyDef leftDef = new BodyDef();
            leftDef.position.set(new Vector2(-lastWidth / unit / 2, 0));
            leftWall = world.createBody(leftDef);

            PolygonShape leftShape = new PolygonShape();
            // With above-ground bodies, the side walls use half-height 2 screen heights so that
            // they also fence the area above the box where those bodies start. Otherwise their
            // half-height is the box height.
            if (!config.hasAboveBodies) {
                leftShape.setAsBox(1 / unit, lastHeight / unit);
            } else {
                leftShape.setAsBox(1 / unit, GlMath.screenHeight * 2 / unit);
            }
            leftWall.createFixture(leftShape, 0.5f);
            leftShape.dispose();

            if (config.hasAboveBodies) {
                BodyDef floorDef = new BodyDef();
                // The ledge sits at screenHeight, the top of the spawn area for above-ground
                // bodies, and closes that area from above.
                floorDef.position.set(new Vector2(0, GlMath.screenHeight / unit));
                floorLedge = world.createBody(floorDef);

                PolygonShape floorShape = new PolygonShape();
                floorShape.setAsBox(lastWidth / unit, 1 / unit);
                floorLedge.createFixture(floorShape, 0.5f);
                floorShape.dispose();
            }

            BodyDef rightDef = new BodyDef();
            rightDef.position.set(new Vector2(lastWidth / unit / 2, 0));
            rightWall = world.createBody(rightDef);

            PolygonShape rightShape = new PolygonShape();
            if (!config.hasAboveBodies) {
                rightShape.setAsBox(1 / unit, lastHeight / unit);
            } else {
                rightShape.setAsBox(1 / unit, GlMath.screenHeight * 2 / unit);
            }
            rightWall.createFixture(rightShape, 0.5f);
            rightShape.dispose();

            BodyDef topDef = new BodyDef();
            topDef.position.set(new Vector2(0, lastHeight / unit / 2));
            topWall = world.createBody(topDef);

            PolygonShape topShape = new PolygonShape();
            // A half-width of lastWidth makes the top and bottom walls twice the box width, so
            // they reach past the side walls at the corners.
            topShape.setAsBox(lastWidth / unit, 1 / unit);
            topWall.createFixture(topShape, 0.5f);
            topShape.dispose();

            BodyDef bottomDef = new BodyDef();
            bottomDef.position.set(new Vector2(0, -lastHeight / unit / 2));
            bottomWall = world.createBody(bottomDef);

            PolygonShape bottomShape = new PolygonShape();
            bottomShape.setAsBox(lastWidth / unit, 1 / unit);
            bottomWall.createFixture(bottomShape, 0.5f);
            bottomShape.dispose();
        }
        // A size change moves and reshapes the existing walls in place instead of rebuilding them.
        // On the first frame, this also applies bounds that were set before the walls existed.
        if (boundsWidth != lastWidth || boundsHeight != lastHeight) {
            float unit = config.unit;
            lastWidth = boundsWidth;
            lastHeight = boundsHeight;

            if (floorLedge != null) {
                floorLedge.setTransform(0, GlMath.screenHeight / unit, 0);
                // Each wall has exactly one fixture, created above, so the first fixture's shape
                // is the one to resize.
                PolygonShape floorShape = (PolygonShape) floorLedge.getFixtureList().get(0).getShape();
                floorShape.setAsBox(lastWidth / unit, 1 / unit);
            }

            topWall.setTransform(0, lastHeight / unit / 2, 0);
            PolygonShape topShape = (PolygonShape) topWall.getFixtureList().get(0).getShape();
            topShape.setAsBox(lastWidth / unit, 1 / unit);

            bottomWall.setTransform(0, -lastHeight / unit / 2, 0);
            PolygonShape bottomShape = (PolygonShape) bottomWall.getFixtureList().get(0).getShape();
            bottomShape.setAsBox(lastWidth / unit, 1 / unit);

            leftWall.setTransform(-lastWidth / unit / 2, 0, 0);
            PolygonShape leftShape = (PolygonShape) leftWall.getFixtureList().get(0).getShape();
            if (!config.hasAboveBodies) {
                leftShape.setAsBox(1 / unit, lastHeight / unit);
            } else {
                leftShape.setAsBox(1 / unit, GlMath.screenHeight * 2 / unit);
            }

            rightWall.setTransform(lastWidth / unit / 2, 0, 0);
            PolygonShape rightShape = (PolygonShape) rightWall.getFixtureList().get(0).getShape();
            if (!config.hasAboveBodies) {
                rightShape.setAsBox(1 / unit, lastHeight / unit);
            } else {
                rightShape.setAsBox(1 / unit, GlMath.screenHeight * 2 / unit);
            }

            // Every body moves to a new random spot in the resized area, using the same rules as
            // spawnBody, with its angle reset to 0. Its velocity is left as it was.
            for (int i = 0; i < bodies.size(); i++) {
                Body body = bodies.get(i);
                BodySpec spec = (BodySpec) body.getUserData();
                float x = (float) (-lastWidth / 2.0f + lastWidth * Math.random());
                float y;
                if (!spec.aboveGround) {
                    y = (float) (-lastHeight / 2.0f + lastHeight * Math.random());
                } else {
                    float range = GlMath.screenHeight - lastHeight / 2.0f;
                    y = (float) (lastHeight / 2.0f + range * Math.random());
                }
                body.setTransform(x / unit, y / unit, 0);
            }
        }
    }

    // Reloads the bitmap if the cached one was recycled
    private LoadedBitmapSource loadTexture(final String path) {
        // The bitmap is loaded once up front to read its size. A null result throws here, and load
        // catches the exception and prints it.
        final Bitmap bitmap = loadBitmap(path);
        LoadedBitmapSource src = new LoadedBitmapSource(new LazyBitmapTexture.BitmapGetter() {
            @Override
            public Bitmap getBitmap() {
                if(bitmap.isRecycled())
                    return loadBitmap(path);
                return bitmap;
            }
        });
        src.setWidth(bitmap.getWidth());
        src.setHeight(bitmap.getHeight());
        return src;
    }

    /**
     * Adapts a BitmapGetter to the atlas's BitmapSource. It reports the width and height measured
     * at the first load rather than asking the getter.
     */
    static class LoadedBitmapSource implements BitmapSource {
        private LazyBitmapTexture.BitmapGetter provider;

        public LoadedBitmapSource(LazyBitmapTexture.BitmapGetter provider) {
            this.provider = provider;
        }

        @Override
        public Bitmap getBitmap() {
            return provider.getBitmap();
        }

        public int width;

        public void setWidth(int w) {
            width = w;
        }

        @Override
        public int getWidth() {
            return width;
        }

        public int height;

        public void setHeight(int h) {
            height = h;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public boolean shouldRecycle() {
            // The getter reloads a recycled bitmap, so the atlas may recycle it after upload.
            return true;
        }
    }

    /**
     * Copies each body's state into the sprite with the same index. Position is multiplied back by
     * unit into pixels, the angle goes from radians to degrees, and the size comes from the spec.
     * For example, a body at x = 1.2 with unit 250 is drawn at 300 px.
     */
    private void syncBodies() {
        float unit = config.unit;
        int size = bodies.size();
        for (int i = 0; i < size; i++) {
            Body b = bodies.get(i);
            BodySpec bodySpec = (BodySpec) b.getUserData();
            float w = bodySpec.width;
            float h = bodySpec.height;
            Sprite nextSprite = sprite.getSprite(i);
            fillSprite(nextSprite, bodySpec, b.getPosition().x * unit, b.getPosition().y * unit, w, h,
                    (float) Math.toDegrees(b.getAngle()));
        }
    }

    @Override
    public void destroy() {
        // No world exists when load failed or never ran.
        if (world != null)
            world.dispose();
        bodies.clear();
    }

    @Override
    public void onDrawChildStart() {
        // Until load has built a world, no physics work is done.
        if (world != null) {
            layoutWalls();

            // Gravity is applied just before each step, so the latest setGravity values take
            // effect on the next frame.
            world.setGravity(gravity);
            // Each frame advances a fixed 1/60 s with 10 velocity and 10 position iterations,
            // whatever the real frame time, so simulation speed follows the frame rate.
            world.step(1 / 60f, 10, 10);

            syncBodies();
        }
    }

    public void setGravity(float x, float y) {
        // Ignored until a config is loaded. For example, x = 2 with damping 0.5 gives a gravity x
        // of -1.
        if (config == null)
            return;
        gravity.x = -x * config.gravityDamping;
        gravity.y = -y * config.gravityDamping;
    }

    /**
     * The new size takes effect on the next frame, when layoutWalls sees the change and lays out
     * the walls and bodies again.
     */
    public void setBounds(int width, int height) {
        boundsWidth = width;
        boundsHeight = height;
    }

    public void load(String jsonConfig) {
        try {
            JSONObject root = new JSONObject(jsonConfig);
            BubbleConfig bubble = new BubbleConfig();
            // unit, gravityDamping and the bodys array are required. If one is missing, the getter
            // throws and the exception is only printed.
            bubble.unit = (float) root.getDouble("unit");
            bubble.gravityDamping = (float) root.getDouble("gravityDamping");
            JSONArray bodies = root.getJSONArray("bodys");
            parseBodies(bodies, bubble, false);
            if (root.has("aboveBodys")) {
                JSONArray aboveBodies = root.getJSONArray("aboveBodys");
                parseBodies(aboveBodies, bubble, true);
                // This flag is set even when the aboveBodys array is empty, which still switches
                // the walls to the tall layout with a floor ledge.
                bubble.hasAboveBodies = true;
            }
            // config is assigned before createScene because createScene, createBody and
            // layoutWalls all read it.
            config = bubble;
            createScene();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static class BubbleConfig {
        public int totalCount;
        /**
         * unit is the number of pixels per physics unit. load always overwrites both defaults from
         * the JSON.
         */
        public float unit = 250, gravityDamping = 1.0f;
        public boolean hasAboveBodies = false;

        public ArrayList<BodySpec> bodySpecs = new ArrayList<BodySpec>();

        public BodySpec addRect(int count, float width, float height, String texturePath) {
            BodySpec spec = new BodySpec();
            spec.shapeType = BodySpec.SHAPE_RECT;
            spec.texturePath = texturePath;
            spec.width = width;
            spec.height = height;
            spec.count = count;
            // totalCount accumulates over every added spec and sizes the sprite batch in
            // createScene.
            totalCount += count;
            bodySpecs.add(spec);
            return spec;
        }

        public BodySpec addCircle(int count, float radius, String texturePath) {
            BodySpec spec = new BodySpec();
            spec.shapeType = BodySpec.SHAPE_CIRCLE;
            spec.texturePath = texturePath;
            spec.radius = radius;
            // A circle's width and height are its diameter, which syncBodies uses as the sprite
            // size.
            spec.width = spec.height = radius * 2;
            spec.count = count;
            totalCount += count;
            bodySpecs.add(spec);
            return spec;
        }
    }

    /**
     * One entry per JSON body definition, shared through user data by every body spawned from it.
     * source and region are filled in by createScene.
     */
    static class BodySpec {
        public static final int SHAPE_RECT = 2;
        public static final int SHAPE_CIRCLE = 1;
        public int shapeType;
        public float width, height, radius;
        public String texturePath;
        public LoadedBitmapSource source;
        public AtlasRegion region;
        public boolean aboveGround;
        public int count;
    }

    /**
     * Expects at least two values, x then y. Any further values are ignored.
     */
    public void setGravity(float[] gravity) {
        setGravity(gravity[0], gravity[1]);
    }
}
