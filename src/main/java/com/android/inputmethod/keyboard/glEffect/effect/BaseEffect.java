/*
 * Base type for a GL keyboard effect. It holds the effect's config, its host layer and the scene
 * node it draws, and turns touch input into onTouch calls. dispatchMotionEvent shifts each event's
 * coordinates by config values and feeds them to the spring animator if one exists. It then
 * filters them by color.mode and passes them to handleTouch, which calls onTouch for accepted
 * non-move actions and for moves that pass the speed distance. applyShaderParams pushes
 * resolution, colours, time, float params and spring touches into an EffectShader, and creates the
 * spring the first time a shader asks for touches. Subclasses set the content node and override
 * the empty hooks; prepareFrame and render run once per frame.
 */
package com.android.inputmethod.keyboard.glEffect.effect;

import android.opengl.GLES20;
import android.view.MotionEvent;

import com.android.inputmethod.keyboard.glEffect.effect.config.ConfigResolver;
import com.android.inputmethod.keyboard.glEffect.effect.drawable.DrawableRegistry;
import com.android.inputmethod.keyboard.glEffect.touch.SpringAnimator;
import com.cmcm.gl.drawable.GLDrawable;
import com.cmcm.gl.engine.c3dengine.math.GlMath;
import com.cmcm.gl.engine.c3dengine.math.Vectors;
import com.cmcm.gl.engine.c3dengine.node.ImageNode;
import com.cmcm.gl.engine.c3dengine.node.Node;
import com.cmcm.gl.engine.color.GlColor;
import com.cmcm.gl.engine.render.node.DrawNode;
import com.cmcm.gl.engine.shader.base.Shader;

public class BaseEffect {
    private static final float[] zeroOffset = new float[] {
            0, 0
    };
    /**
     * Static, so all effects share this buffer; render fills it and reads it back within one call.
     */
    private static int[] savedBlend = new int[2];
    private EffectConfig config;
    /**
     * Stays null until applyShaderParams meets a shader with touches; until then
     * dispatchMotionEvent skips tracking.
     */
    private SpringAnimator spring;
    private Node content;
    private EffectLayer host;
    /**
     * Anchor of the last fired touch. It is reset on ACTION_DOWN and on each move that fires, so
     * move spacing is measured from the last emission, not from the original down.
     */
    private float downX;
    private float downY;
    /**
     * True until markReady; while true, prepareFrame does not flush the theme's draw commander.
     */
    private boolean pending = true;

    public BaseEffect(EffectLayer host, EffectConfig effectConfig) {
        this.config = effectConfig;
        this.host = host;

        // The config is resolved here, before any subclass constructor reads it; AtlasEffect runs
        // configure again after changing blendMode.
        ConfigResolver.configure(effectConfig);
        ConfigResolver.init(effectConfig);
    }

    private void handleTouch(float touchX, float touchY, int eventAction) {
        // DOWN resets the anchor even when color.accepts later rejects the action.
        if (eventAction == MotionEvent.ACTION_DOWN) {
            downX = touchX;
            downY = touchY;
        }

        if (getConfig().color.accepts(eventAction)) {
            if (eventAction == MotionEvent.ACTION_MOVE) {
                // a move only fires again once it has travelled further than the configured distance
                if (getConfig().speed != 0 && Vectors.distance(downX, downY, touchX, touchY) > getConfig().speed) {
                    // With speed 20, a move from (0,0) to (25,0) fires, and the next one must get
                    // more than 20 from (25,0). A speed of 0 stops moves from firing at all.
                    downX = touchX;
                    downY = touchY;
                    onTouch(touchX, touchY);
                }
            } else {
                onTouch(touchX, touchY);
            }
        }
    }

    public String getName() {
        return config.id;
    }

    /**
     * Hook for subclasses; it receives the shifted coordinates built in dispatchMotionEvent, not
     * raw view coordinates.
     */
    public void onTouch(float touchX, float touchY) {
    }

    /**
     * Entry point for touch events; hasMoved decides which events pass the mode filter below.
     */
    public void dispatchMotionEvent(MotionEvent motionEvent, boolean hasMoved) {
        // Input starts from alpha and the negated offset. visible[0] and [1] decide whether the
        // event's X is added and its Y subtracted. With offset 10 and getY 100, inputY is -110.
        float inputX = getConfig().alpha;
        float inputY = -getConfig().offset;
        if (getConfig().visible[0])
            inputX += motionEvent.getX();
        if (getConfig().visible[1])
            inputY -= motionEvent.getY();

        // Tracking runs before the mode filter, so the spring sees every event whatever color.mode
        // is; the content position goes in with x negated and y moved by the host's Y offset.
        if (spring != null) {
            spring.track(inputX, inputY, motionEvent.getAction(), -content.position().x, content.position().y + host.getYOffset(),
                    hasMoved);
        }

        // mode 0 handles every event, mode 2 only when hasMoved is false, mode 1 only when it is true
        if (getConfig().color.mode == 0) {
            handleTouch(inputX, inputY, motionEvent.getAction());
        } else if (getConfig().color.mode == 2) {
            if (!hasMoved)
                handleTouch(inputX, inputY, motionEvent.getAction());
        } else if (getConfig().color.mode == 1) {
            if (hasMoved)
                handleTouch(inputX, inputY, motionEvent.getAction());
        }
    }

    /**
     * setContent must have been called before the first frame, because content is prepared without
     * a null check.
     */
    public void prepareFrame(GLDrawable glDrawable, DrawNode drawNode) {
        content.prepare(glDrawable);

        // The flush needs all of these: markReady has run, a host exists and its theme has a draw
        // commander.
        if (!pending && getHost() != null)
            if (getHost().getTheme().getDrawCommander() != null)
                getHost().getTheme().getDrawCommander().flush();
    }


    /**
     * Returns at once unless the node's custom shader is an EffectShader; each parameter group is
     * set only if the shader declares it.
     */
    public void applyShaderParams(Node node) {
        Shader customShader = node.getCustomShader();
        if (customShader == null || !(customShader instanceof EffectShader))
            return;

        EffectShader effectShader = (EffectShader) customShader;
        // Size comes from an ImageNode or a DrawableRegistry, truncated to int; any other node
        // type leaves the resolution unset.
        if (effectShader.hasResolution()) {
            if (node instanceof ImageNode) {
                ImageNode imageNode = (ImageNode) node;

                effectShader.setResolution((int) imageNode.width(), (int) imageNode.height());
            } else if (node instanceof DrawableRegistry) {
                DrawableRegistry registry = (DrawableRegistry) node;

                effectShader.setResolution((int) registry.width(), (int) registry.height());
            }
        }

        if (effectShader.hasColors() && getConfig().colors != null) {
            // Each packed ARGB colour goes to the shader as one RGBA vec4 from 0 to 1.
            float[] rgba = new float[getConfig().colors.length * 4];
            for (int i = 0; i < getConfig().colors.length; i++) {
                GlColor color = new GlColor(getConfig().colors[i]);
                // Dividing by 255f maps a channel of 255 to 1.0 and 128 to about 0.502; two
                // colours fill 8 floats.
                rgba[i * 4] = color.r / 255f;
                rgba[i * 4 + 1] = color.g / 255f;
                rgba[i * 4 + 2] = color.b / 255f;
                rgba[i * 4 + 3] = color.a / 255f;
            }
            effectShader.setColors(rgba);
        }

        if (effectShader.hasTime()) {
            effectShader.setTime(getHost().getDrawListener().getTime());
        }

        if (effectShader.hasFloatParams() && getConfig().scales != null) {
            effectShader.setFloatParams(getConfig().scales);
        }

        if (effectShader.hasTouches()) {
            if (spring == null)
                spring = new SpringAnimator(5, getHost().getDrawListener());

            spring.step();
            // When blendAlpha is non-zero and the spring is active, touches[2] is lowered by the
            // time since the spring value, capped at blendAlpha. With time 10, value 7 and
            // blendAlpha 2, endTime is min(3, 2) = 2.
            if (getConfig().blendAlpha != 0 && spring.isActive()) {
                float endTime = getHost().getDrawListener().getTime() - spring.getValue();
                endTime = Math.min(endTime, getConfig().blendAlpha);
                spring.getTouches()[2] = spring.getTouches()[2] - endTime;
                effectShader.setTouches(spring.getCount(), spring.getTouches());
            } else {
                effectShader.setTouches(spring.getCount(), spring.getTouches());
            }
            if (effectShader.hasIntensities())
                effectShader.setIntensities(spring.getIntensities());
        }

        // Every effect uses GlMath.DEFAULT_SCALE; there is no per-effect value.
        if (effectShader.hasScale())
            effectShader.setScale(GlMath.DEFAULT_SCALE);
    }

    public EffectConfig getConfig() {
        return config;
    }

    public void setContent(Node content) {
        this.content = content;
    }

    public Node getContent() {
        return content;
    }

    public EffectLayer getHost() {
        return host;
    }

    /**
     * Called by subclasses such as ClipEffect and ShaderEffect to turn on the per-frame flush in
     * prepareFrame.
     */
    public void markReady() {
        this.pending = false;
    }

    public void render() {
        // With blend off, the current GL blend function is left as it is.
        if (getConfig().blend) {
            // draw with the configured blend function, then restore the previous one
            GLES20.glGetIntegerv(GLES20.GL_BLEND_SRC_ALPHA, savedBlend, 0);
            GLES20.glGetIntegerv(GLES20.GL_BLEND_DST_ALPHA, savedBlend, 1);
            // textureFilter is passed as the source factor and duration as the destination factor.
            GLES20.glBlendFunc(getConfig().textureFilter, getConfig().duration);
            content.dispatchDraw();
            GLES20.glBlendFunc(savedBlend[0], savedBlend[1]);
        } else {
            content.dispatchDraw();
        }
    }

    /**
     * Empty lifecycle hooks; EffectGroup forwards onShow and onHide to its children, and
     * ClipEffect uses onRelease to free its glow.
     */
    public void onShow() {
    }

    public void onHide() {
    }

    public void onRelease() {
    }
}
