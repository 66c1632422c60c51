/*
 * Builds a GL program lazily on the first bind by compiling and attaching the vertex and fragment
 * source set beforehand. On every bind it makes the program current and hands the node to
 * onShaderBind. Both sources must be set before the first bind, since they are compiled only then.
 */
package com.cmcm.gl.engine.shader.base;

import android.opengl.GLES20;

import com.cmcm.gl.engine.c3dengine.node.Node;

/**
 * A GLSL program built from vertex and fragment source on first use. Subclasses look up their
 * uniforms in onShaderCreated and set per-node values in onShaderBind.
 */
public class Shader {
    private String vertexSource;
    private String fragmentSource;
    /**
     * 0 means the program is not built yet; bind checks this so it builds only once.
     */
    private int program;

    public void setVertexShader(String source) {
        vertexSource = source;
    }

    public void setFragmentShader(String source) {
        fragmentSource = source;
    }

    /**
     * Makes the program current for drawing the node, building it first if needed, then calls
     * onShaderBind.
     */
    public void bind(Node caller) {
        if (program == 0) {
            program = GLES20.glCreateProgram();
            GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, vertexSource));
            GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
            GLES20.glLinkProgram(program);
            // Made current before onShaderCreated so that uniform lookups and initial uniform
            // values apply to this program.
            GLES20.glUseProgram(program);
            onShaderCreated();
        }
        GLES20.glUseProgram(program);
        onShaderBind(caller);
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    public int getProgram() {
        return program;
    }

    public int getUniformLocation(String name) {
        return GLES20.glGetUniformLocation(program, name);
    }

    public void onShaderCreated() {
    }

    public void onShaderBind(Node caller) {
    }
}
