/*
 * A Shader built from vertex and fragment source strings that looks up a fixed set of uniforms
 * once the program is created. Each setter uploads one value with GLES20 to its uniform. Each has
 * method tells whether the program declares that uniform, since GL reports a missing uniform's
 * location as -1. Callers check a has method, then call the matching setter while this program is
 * in use.
 */
package com.android.inputmethod.keyboard.glEffect.effect;

import android.opengl.GLES20;

import com.cmcm.gl.engine.c3dengine.node.Node;
import com.cmcm.gl.engine.shader.base.Shader;

public class EffectShader extends Shader {
    private int resolutionLoc;
    private int stepLoc;
    private int centerLoc;
    private int touchesLoc;
    private int timeLoc;
    private int scaleLoc;
    private int intensitiesLoc;
    private int colorsLoc;
    private int floatParamsLoc;


    public EffectShader(String vertex, String fragment){
        setVertexShader(vertex);
        setFragmentShader(fragment);
    }


    @Override
    public void onShaderBind(Node caller){
        super.onShaderBind(caller);

    }

    @Override
    public void onShaderCreated() {
        // Locations are looked up by name before the superclass finishes creation; any name absent
        // from the source gets -1.
        stepLoc = getUniformLocation("u_step");
        centerLoc = getUniformLocation("u_center");
        resolutionLoc = getUniformLocation("u_resolution");
        touchesLoc = getUniformLocation("u_touches");
        timeLoc = getUniformLocation("u_time");
        scaleLoc = getUniformLocation("u_scale");
        intensitiesLoc = getUniformLocation("u_intensities");
        colorsLoc = getUniformLocation("u_colors");
        floatParamsLoc = getUniformLocation("u_floatparams");

        super.onShaderCreated();
    }

    public void setTime(float time) {
        // Packs four time scales into one vec4. Example: time 5 gives (0.5, 5, 10, 20).
        GLES20.glUniform4f(timeLoc, time / 10f, time, 2 * time, 4 * time);
    }

    public void setResolution(int width, int height) {
        // Integer sizes are sent as floats.
        GLES20.glUniform2f(resolutionLoc, width, height);
    }

    public void setTouches(int cnt, float[] touches) {
        // Uploads cnt vec3 values, so touches must hold at least 3 * cnt floats from index 0.
        GLES20.glUniform3fv(touchesLoc, cnt, touches, 0);
    }

    public void setIntensities(float[] intensities) {
        // Uploads one float per array element.
        GLES20.glUniform1fv(intensitiesLoc, intensities.length, intensities, 0);
    }

    public boolean hasFloatParams() {
        return floatParamsLoc != -1;
    }

    public void setScale(float scale) {
        GLES20.glUniform1f(scaleLoc, scale);
    }

    public void setColors(float[] colors) {
        // The count is whole vec4s: 8 floats upload 2 colours, and a remainder below 4 is dropped.
        GLES20.glUniform4fv(colorsLoc, colors.length/4, colors, 0);
    }

    public boolean hasColors() {
        return colorsLoc != -1;
    }

    public void setFloatParams(float[] fp) {
        GLES20.glUniform1fv(floatParamsLoc, fp.length, fp, 0);
    }

    public boolean hasTouches() {
        return touchesLoc != -1;
    }

    public boolean hasIntensities() {
        return intensitiesLoc != -1;
    }

    public boolean hasTime() {
        return timeLoc != -1;
    }


    public boolean hasResolution() {
        return resolutionLoc != -1;
    }

    public boolean hasScale() {
        return scaleLoc != -1;
    }
}
