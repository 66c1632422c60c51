/*
 * Checks how Node draws, prepares textures and lays out vertices. A logging node records its name
 * with modelMatrix[12], the x translation of the current model matrix, so the log shows both the
 * draw order and the transform each node sees. Other tests cover SceneNode, texture preparation
 * through a RenderContext, and ImageNode vertex positions.
 */
package com.cmcm.gl.engine.c3dengine.node;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cmcm.gl.engine.resource.TextureOptions;
import com.cmcm.gl.engine.state.GlState;
import com.cmcm.gl.engine.texture.Texture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NodeTest {

    private final List<String> log = new ArrayList<String>();

    /**
     * Logs its own draw and the start of its children, even when it has no children.
     */
    private Node node(final String name) {
        return new Node() {
            @Override
            public void draw() {
                log.add(name + "@" + GlState.modelMatrix[12]);
            }

            @Override
            public void onDrawChildStart() {
                log.add(name + " children");
            }
        };
    }

    @Test
    public void drawsOwnElementThenChildrenInOrderInsideItsTransform() {
        GlState.reset();
        Node root = node("root");
        root.position().set(10, 0, 0);
        Node first = node("first");
        first.position().set(5, 0, 0);
        Node hidden = node("hidden");
        hidden.visible(false);
        root.addChild(first);
        root.addChild(hidden);
        root.addChild(node("last"));

        root.dispatchDraw();

        // first sees root's 10 plus its own 5; hidden logs nothing, not even its children marker;
        // last adds no offset of its own.
        assertEquals(List.of("root@10.0", "root children", "first@15.0", "first children", "last@10.0",
                "last children"), log);
        // The model matrix is back to no translation after the tree is drawn.
        assertEquals(0, GlState.modelMatrix[12], 0);
    }

    @Test
    public void sceneNodeDrawsOnlyItsChildren() {
        SceneNode scene = new SceneNode();
        scene.addChild(node("child"));
        GlState.reset();

        scene.dispatchDraw();

        // The scene logs no draw of its own; only the child draws, at no translation.
        assertEquals(List.of("child@0.0", "child children"), log);
    }

    @Test
    public void preparesTexturesThroughTheContextParentFirst() {
        Texture a = new Texture(0, new TextureOptions(0, true));
        Texture b = new Texture(0, new TextureOptions(0, true));
        Texture c = new Texture(0, new TextureOptions(0, true));
        Node root = new Node();
        root.texture(a);
        root.texture1(b);
        Node child = new ImageNode(1, 1);
        child.texture(c);
        root.addChild(child);
        final List<Texture> prepared = new ArrayList<Texture>();

        // The expected order is root's texture, then its texture1, then the child's texture.
        root.prepare(prepared::add);
        root.prepare(null);

        // The trailing null is what the call with a null context is expected to leave.
        assertEquals(Arrays.asList(a, b, c, null), prepared);
    }

    @Test
    public void imageNodeResizesAroundTheOriginAndMovesItsPoints() {
        ImageNode image = new ImageNode(0, 0);

        assertTrue(image.resize(100, 50));
        assertFalse(image.resize(100, 50));
        // Four x,y,z vertices centred on the origin, in the order left-top, left-bottom,
        // right-top, right-bottom, each half the size away from the centre.
        assertArrayEquals(new float[] {-50, 25, 0, -50, -25, 0, 50, 25, 0, 50, -25, 0}, points(image), 0);

        image.moveAllPoints(10, -5, 1);
        assertArrayEquals(new float[] {-40, 20, 1, -40, -30, 1, 60, 20, 1, 60, -30, 1}, points(image), 0);

        image.resize(20, 10);
        // Resizing recentres the vertices on the origin and drops the earlier move, z included.
        assertArrayEquals(new float[] {-10, 5, 0, -10, -5, 0, 10, 5, 0, 10, -5, 0}, points(image), 0);
    }

    private static float[] points(ImageNode image) {
        float[] values = new float[12];
        // Rewinds the buffer so that get reads from the first float.
        image.points.position(0);
        image.points.get(values);
        return values;
    }
}
