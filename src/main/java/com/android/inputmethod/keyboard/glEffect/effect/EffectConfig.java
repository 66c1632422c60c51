/*
 * Holds the settings of one effect as public fields, which EffectFactory reads to pick the effect
 * class, shader sources, textures, wrap values, position, rotation and draw mode.
 */
package com.android.inputmethod.keyboard.glEffect.effect;

import com.android.inputmethod.theme.ThemeStyle;
import com.cmcm.gl.engine.math.Point2f;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class EffectConfig
{
	public String id;
	public String name;
	public int visibility;
	/**
	 * Selects the effect class in EffectFactory.createEffect; a value it does not handle yields no
	 * effect.
	 */
	public int effectType;
	public int layer;
	public float speed;
	public String texture;
	public int duration;
	public int repeat;
	public int order;
	public float x;
	public float y;
	public Point2f position;
	public Point2f rotation;
	public Point2f scale;
	public String vertexShader;
	public String fragmentShader;
	public String label;
	public JsonObject jsonParams;
	public float alpha;
	public int frameCount;
	public int textureFilter;
	public int[] colors;
	public float[] positions;
	public EffectColor color;
	public boolean[] visible;
	public float[] scales;
	public ArrayList<EffectConfig> children;
    public ThemeStyle themeStyle;
	public String drawMode;
	public String texture1;
	public String tag;
	public String customShaderName;
	/**
	 * wrapS gates wrapSValue and wrapTValue for texture, while wrapT gates wrapT1Value and
	 * wrapT2Value for texture1.
	 */
	public boolean wrapS;
	public String wrapMode;
	public boolean wrapT;
	public int wrapSValue;
	public int wrapTValue;
	public int wrapT1Value;
	public int wrapT2Value;
	public String blendMode;
	public boolean blend;
	public float offset;
	public float blendAlpha;

	public EffectConfig()
	{
		this.alpha = 0.0F;
		this.offset = 0.0F;
		this.position = new Point2f();
		this.rotation = new Point2f();
		this.scale = new Point2f();
		this.color = new EffectColor();
		// Two visibility flags default to true. drawMode defaults to the same mode toRenderType
		// falls back to, and the string fields start empty rather than null.
		this.visible = new boolean[] { true ,true};
		this.drawMode = "TRIANGLES";
		this.customShaderName = "";
		this.wrapS = false;
		this.wrapMode = "";
		this.wrapT = false;
		this.blendMode = "";
		this.blend = false;
		this.blendAlpha = 0;
	}
}
