package com.android.inputmethod.keyboard.glEffect.effect;

import com.android.inputmethod.keyboard.glEffect.effect.impl.Type1Effect;
import com.android.inputmethod.keyboard.glEffect.effect.impl.Type20Effect;
import com.android.inputmethod.keyboard.glEffect.effect.impl.Type21Effect;
import com.android.inputmethod.keyboard.glEffect.effect.impl.Type22Effect;
import com.android.inputmethod.keyboard.glEffect.effect.impl.Type23Effect;
import com.android.inputmethod.keyboard.glEffect.effect.impl.Type28Effect;
import com.android.inputmethod.keyboard.glEffect.effect.impl.Type3Effect;
import com.android.inputmethod.keyboard.glEffect.effect.impl.Type4Effect;
import com.android.inputmethod.keyboard.glEffect.effect.impl.Type5Effect;
import com.android.inputmethod.keyboard.glEffect.effect.impl.Type6Effect;
import com.android.inputmethod.keyboard.glEffect.effect.impl.Type7Effect;
import com.android.inputmethod.keyboard.glEffect.effect.impl.Type8Effect;
import com.android.inputmethod.theme.ThemeAssets;

/**
 * Builds effects from theme configs, then attaches shader, textures, position, rotation and draw
 * mode.
 */
public class EffectFactory {

	/**
	 * Returns null unless both shader names are non-empty. Expects the vertex source at index 0
	 * and the fragment source at index 1.
	 */
	public static EffectShader loadTexture(ThemeAssets themeAssets, EffectConfig config) {
		EffectShader shader = null;
		if (config.vertexShader != null && config.vertexShader.length() > 0
				&& config.fragmentShader != null && config.fragmentShader.length() > 0) {
			String[] shaders = themeAssets.getShaderSources(
					config.vertexShader,
					config.fragmentShader);
			shader = new EffectShader(shaders[0], shaders[1]);
		}
		return shader;
	}
	public static BaseEffect createEffect(EffectLayer layer, ThemeAssets themeAssets, EffectConfig config) {
		BaseEffect effect = null;
		// An effectType not listed here leaves the effect null, and addEffect ignores null.
		switch (config.effectType) {
		case 1:
			effect = new Type1Effect(layer, config);
			// Only type 1 takes the config scale here.
			effect.getNode().scale().ʻ(config.scale);
			break;
		case 3:
			effect = new Type3Effect(layer, config);
			break;
		case 4:
			effect = new Type4Effect(themeAssets, layer, config);
			break;
		case 5:
			effect = new Type5Effect(layer, config);
			break;
		case 6:
			effect = new Type6Effect(layer, config);
			break;
		case 7:
			effect = new Type7Effect(themeAssets, layer, config);
			break;
		case 8:
			effect = new Type8Effect(layer, config);
			break;
		case 20:
			effect = new Type20Effect(layer, config);
			break;
		case 21:
			effect = new Type21Effect(layer, config);
			break;
		case 22:
			effect = new Type22Effect(layer, config);
			break;
		case 23:
			effect = new Type23Effect(layer, config);
			break;
		case 28:
			effect = new Type28Effect(layer, config);
			break;
		}
		// An effect without a node is discarded as null.
		if (effect != null && effect.getNode() != null) {
			com.cmcm.gl.engine.c3dengine.h.f node = effect.getNode();
			EffectShader shader = loadTexture(themeAssets, config);
			if (shader != null) {
				node.setCustomShader(shader);
			}
			com.cmcm.gl.engine.n.e texture = createShader(themeAssets, config.texture);
			if (texture != null) {
				// wrapS gates the pair applied to the first texture, and wrapT gates the pair
				// applied to the second.
				if (config.wrapS) {
					texture.ʾ(config.wrapSValue);
					texture.ʿ(config.wrapTValue);
				}

				node.texture(texture);
			}

			texture = createShader(themeAssets, config.texture1);
			if (texture != null) {
				if (config.wrapT) {
					texture.ʾ(config.wrapT1Value);
					texture.ʿ(config.wrapT2Value);
				}
				node.texture1(texture);
			}

			// The position is copied first and its y negated below, so a config y of 120 becomes
			// -120.
			node.position().ʻ(config.position);
			// the config's y axis points down, the engine's points up
			node.position().ʼ = -node.position().ʼ;
			node.rotation().ʻ(config.rotation);
			node.renderType(toRenderType(config));

			effect.setNode(node);
		} else {
			effect = null;
		}
		return effect;
	}

	/**
	 * Despite the name, this returns a theme texture, or null for a null or empty name.
	 */
	public static com.cmcm.gl.engine.n.e createShader(ThemeAssets themeAssets, String str) {
		com.cmcm.gl.engine.n.e texture = null;
		if (str != null && str.length() > 0) {
			texture = themeAssets.getTexture(str);
		}
		return texture;
	}

	/**
	 * Any drawMode other than "POINTS" renders as triangles. A null drawMode throws here, because
	 * switch on a String requires non-null.
	 */
	public static com.cmcm.gl.engine.q.g toRenderType(EffectConfig config) {
		com.cmcm.gl.engine.q.g renderType;
		switch (config.drawMode) {
		case ("TRIANGLES"):
			renderType = com.cmcm.gl.engine.q.g.TRIANGLES;
			break;
		case ("POINTS"):
			renderType = com.cmcm.gl.engine.q.g.POINTS;
			break;
		default:
			renderType = com.cmcm.gl.engine.q.g.TRIANGLES;
			break;
		}
		return renderType;
	}

}
