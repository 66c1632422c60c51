/*
 * Draws a tree of nodes. dispatchDraw applies each node's transform to GlState.modelMatrix inside
 * a GlState push and pop, draws the node's own vertices through draw, and then draws the children
 * before the pop. Subclasses supply geometry in drawVertices and pass it to drawBuffers.
 * drawBuffers binds the attributes, the matrix and both textures by the NodeShader names, then
 * issues the GL draw. putColor turns colour values from 0 to 255 into premultiplied vertex colours
 * from 0 to 1. Every GL call needs a current GL context.
 */
package com.cmcm.gl.engine.c3dengine.node;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.cmcm.gl.engine.c3dengine.render.RenderContext;
import com.cmcm.gl.engine.c3dengine.tween.TweenTarget;
import com.cmcm.gl.engine.color.GlColor;
import com.cmcm.gl.engine.math.Point2f;
import com.cmcm.gl.engine.render.RenderType;
import com.cmcm.gl.engine.shader.base.Shader;
import com.cmcm.gl.engine.state.GlState;
import com.cmcm.gl.engine.texture.Texture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

/**
 * A node of the scene graph: position, rotation in degrees and scale, alpha from 0 to 255, a
 * default colour, two textures, an optional custom shader and children drawn in order. It is a
 * tween target.
 */
public class Node extends TweenTarget {

    /**
     * The getters return these objects themselves, so writing to them moves, turns or scales the
     * node.
     */
    private final Point2f position = new Point2f();
    private final Point2f rotation = new Point2f();
    private final Point2f scale = new Point2f(1.0f, 1.0f, 1.0f);
    private float alpha = 255.0f;
    private GlColor defaultColor = new GlColor(0xFFFFFFFF);
    private boolean visible = true;
    private Texture texture;
    private Texture texture1;
    private Shader customShader;
    private RenderType renderType = RenderType.TRIANGLES;
    private final ArrayList<Node> children = new ArrayList<Node>();

    public Point2f position() {
        return position;
    }

    public Point2f rotation() {
        return rotation;
    }

    public Point2f scale() {
        return scale;
    }

    public float alpha() {
        return alpha;
    }

    public void alpha(float alpha) {
        this.alpha = alpha;
    }

    public GlColor getDefaultColor() {
        return defaultColor;
    }

    public void setDefaultColor(GlColor color) {
        defaultColor = color;
    }

    public void visible(boolean visible) {
        this.visible = visible;
    }

    public Texture texture() {
        return texture;
    }

    public void texture(Texture texture) {
        this.texture = texture;
    }

    public void texture1(Texture texture) {
        texture1 = texture;
    }

    public Shader getCustomShader() {
        return customShader;
    }

    public void setCustomShader(Shader shader) {
        customShader = shader;
    }

    public void renderType(RenderType type) {
        renderType = type;
    }

    public void addChild(Node child) {
        children.add(child);
    }

    public int numChildren() {
        return children.size();
    }

    public Node getChildAt(int index) {
        return children.get(index);
    }

    /**
     * Hands this node's textures, then its children's, to the context for upload. A null context
     * prepares nothing.
     */
    public void prepare(RenderContext context) {
        if (context != null) {
            context.prepareTexture(texture);
            context.prepareTexture(texture1);
        }
        for (int i = 0; i < children.size(); i++) {
            children.get(i).prepare(context);
        }
    }

    /**
     * Draws a visible node: moves, rotates (x, then y, then z) and scales the current matrix,
     * draws the node's own element if elementVisible, calls onDrawChildStart, then draws the
     * children in the order they were added.
     */
    public void dispatchDraw() {
        // An invisible node also skips its children, and it returns before pushing, so no pop is
        // needed.
        if (!visible) {
            return;
        }
        GlState.push();
        float[] matrix = GlState.modelMatrix;
        // Android's Matrix calls post-multiply in place, so a vertex is scaled first, then rotated
        // about z, y and x, then translated. With rotation.z at 90, a point at (1, 0) ends up at
        // (0, 1) before translation.
        Matrix.translateM(matrix, 0, position.x, position.y, position.z);
        Matrix.rotateM(matrix, 0, rotation.x, 1.0f, 0.0f, 0.0f);
        Matrix.rotateM(matrix, 0, rotation.y, 0.0f, 1.0f, 0.0f);
        Matrix.rotateM(matrix, 0, rotation.z, 0.0f, 0.0f, 1.0f);
        Matrix.scaleM(matrix, 0, scale.x, scale.y, scale.z);
        if (elementVisible()) {
            draw();
        }
        // Runs whether or not draw ran, with this node's transform already applied and before any
        // child is drawn.
        onDrawChildStart();
        for (int i = 0; i < children.size(); i++) {
            children.get(i).dispatchDraw();
        }
        GlState.pop();
    }

    /**
     * Whether dispatchDraw draws this node's own element.
     */
    public boolean elementVisible() {
        return true;
    }

    /**
     * Draws the node's own element in the current matrix: binds its shader (the custom one or the
     * default), calls onBindShader, then draws its vertices.
     */
    public void draw() {
        // A custom shader must use the NodeShader attribute and uniform names, because drawBuffers
        // looks them up by those names.
        Shader shader = customShader != null ? customShader : NodeShader.getInstance();
        shader.bind(this);
        onBindShader();
        drawVertices(shader);
    }

    /**
     * Called once the shader is bound, before the vertices are drawn.
     */
    public void onBindShader() {
    }

    /**
     * Called in dispatchDraw before the children are drawn.
     */
    public void onDrawChildStart() {
    }

    /**
     * Draws the node's vertices with the bound shader. A plain node has none.
     */
    protected void drawVertices(Shader shader) {
    }

    /**
     * Draws vertices (x, y, z), texture coordinates (u, v) and colours (r, g, b, a) with the
     * textures bound: as triangles through the indices, or as points.
     */
    protected void drawBuffers(Shader shader, FloatBuffer points, FloatBuffer uvs, FloatBuffer colors,
            int vertexCount, ShortBuffer indices, int indexCount) {
        int program = shader.getProgram();
        // Locations are looked up by name on every draw, so a program that declares these names
        // needs no further setup.
        setAttribute(program, NodeShader.A_POSITION, 3, points);
        setAttribute(program, NodeShader.A_TEX_COORD, 2, uvs);
        setAttribute(program, NodeShader.A_COLOR, 4, colors);
        // modelMatrix is passed as u_mvpMatrix unchanged, so whatever GlState holds there is the
        // full transform the vertex shader applies.
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, NodeShader.U_MVP_MATRIX), 1, false,
                GlState.modelMatrix, 0);
        // Unit 0 carries texture and unit 1 carries texture1; a null texture binds nothing on its
        // unit.
        bindTexture(program, texture, 0, NodeShader.U_TEXTURE);
        bindTexture(program, texture1, 1, NodeShader.U_TEXTURE1);
        // POINTS draws vertexCount vertices in buffer order and ignores the indices. Every other
        // render type draws indexCount indices as triangles.
        if (renderType == RenderType.POINTS) {
            GLES20.glDrawArrays(GLES20.GL_POINTS, 0, vertexCount);
        } else {
            // Android reads indices from the buffer's position, and a freshly filled buffer sits
            // at its end.
            indices.position(0);
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, indices);
        }
    }

    /**
     * Puts one vertex colour, premultiplied: components from 0 to 255 tinted by the colour and
     * scaled by the node's alpha and the alpha the parents left in GlState.
     */
    protected void putColor(FloatBuffer colors, float r, float g, float b, float a) {
        // Left to right this works out to a * alpha * GlState.alpha / 255³, a fraction from 0 to
        // 1. With all three at 255 it is 1; with node alpha 127.5 it is 0.5.
        float outAlpha = a / 255.0f * alpha / 255.0f * GlState.alpha / 255.0f;
        GlColor tint = GlState.color;
        if (tint != null) {
            outAlpha *= tint.a / 255.0f;
            r *= tint.r / 255.0f;
            g *= tint.g / 255.0f;
            b *= tint.b / 255.0f;
        }
        // k folds the 0 to 255 range and the alpha together. Red 255 with outAlpha 0.5 is stored
        // as 0.5, so the colour is premultiplied and lies in 0 to 1.
        float k = outAlpha / 255.0f;
        // Relative puts advance the buffer, so each call appends one vertex colour of four floats.
        colors.put(r * k).put(g * k).put(b * k).put(outAlpha);
    }

    protected static FloatBuffer newBuffer(int floats) {
        // Four bytes per float, direct and in native order, as GL needs for client-side arrays.
        return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    private static void setAttribute(int program, String name, int size, FloatBuffer values) {
        int location = GLES20.glGetAttribLocation(program, name);
        // Android passes GL the data from the buffer's current position, and filled buffers are
        // left at their end, so the buffer is rewound here.
        values.position(0);
        GLES20.glEnableVertexAttribArray(location);
        GLES20.glVertexAttribPointer(location, size, GLES20.GL_FLOAT, false, 0, values);
    }

    private static void bindTexture(int program, Texture texture, int unit, String uniform) {
        if (texture != null) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getInfo().getId());
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, uniform), unit);
        }
    }

    /**
     * Frees what the node holds outside the Java heap.
     */
    public void destroy() {
    }
}
