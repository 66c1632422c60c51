/*
 * The default GLSL program, created once on first request. The vertex shader transforms each
 * position by u_mvpMatrix and passes the texture coordinate and colour through. The fragment
 * shader multiplies the sampled texel by the interpolated colour. The name constants must match
 * the identifiers in the GLSL text, since drawBuffers looks them up by these names.
 */
package com.cmcm.gl.engine.c3dengine.node;

import com.cmcm.gl.engine.shader.base.Shader;

/**
 * The shader nodes draw with when they have no custom one: the texture tinted by the vertex
 * colour. Custom shaders take the same attribute and uniform names.
 */
public class NodeShader extends Shader {

    public static final String A_POSITION = "a_position";
    public static final String A_TEX_COORD = "a_texCoord";
    public static final String A_COLOR = "a_color";
    public static final String U_MVP_MATRIX = "u_mvpMatrix";
    public static final String U_TEXTURE = "u_texture";
    /**
     * drawBuffers binds this to unit 1, but this program never reads it; only custom shaders that
     * declare it use it.
     */
    public static final String U_TEXTURE1 = "u_texture1";

    private static NodeShader instance;

    private NodeShader() {
        // gl_PointSize 1.0 sets the dot size used when a node renders as POINTS.
        setVertexShader("uniform mat4 u_mvpMatrix;\n"
                + "attribute vec4 a_position;\n"
                + "attribute vec2 a_texCoord;\n"
                + "attribute vec4 a_color;\n"
                + "varying vec2 v_texCoord;\n"
                + "varying vec4 v_color;\n"
                + "void main() {\n"
                + "  v_texCoord = a_texCoord;\n"
                + "  v_color = a_color;\n"
                + "  gl_PointSize = 1.0;\n"
                + "  gl_Position = u_mvpMatrix * a_position;\n"
                + "}\n");
        setFragmentShader("precision mediump float;\n"
                + "uniform sampler2D u_texture;\n"
                + "varying vec2 v_texCoord;\n"
                + "varying vec4 v_color;\n"
                + "void main() {\n"
                + "  gl_FragColor = texture2D(u_texture, v_texCoord) * v_color;\n"
                + "}\n");
    }

    public static NodeShader getInstance() {
        if (instance == null) {
            instance = new NodeShader();
        }
        return instance;
    }
}
