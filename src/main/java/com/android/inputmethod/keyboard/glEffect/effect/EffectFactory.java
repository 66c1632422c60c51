/*
 * Builds effects from EffectConfig entries using theme assets. createEffect picks a BaseEffect
 * subclass by effectType. It then configures the effect's content node with an optional custom
 * shader, up to two textures, position, rotation and render type. loadShader, loadTexture and
 * toRenderType are the helpers it calls and can also be used alone.
 */
package com.android.inputmethod.keyboard.glEffect.effect;

import com.android.inputmethod.keyboard.glEffect.effect.impl.AtlasEffect;
import com.android.inputmethod.keyboard.glEffect.effect.impl.ClipEffect;
import com.android.inputmethod.keyboard.glEffect.effect.impl.DrawableEffect;
import com.android.inputmethod.keyboard.glEffect.effect.impl.EffectGroup;
import com.android.inputmethod.keyboard.glEffect.effect.impl.ObservingEffect;
import com.android.inputmethod.keyboard.glEffect.effect.impl.ShaderEffect;
import com.android.inputmethod.keyboard.glEffect.effect.impl.SpriteEffect;
import com.android.inputmethod.theme.ThemeAssets;
import com.cmcm.gl.engine.c3dengine.node.Node;
import com.cmcm.gl.engine.render.RenderType;
import com.cmcm.gl.engine.texture.Texture;

public class EffectFactory {

	public static EffectShader loadShader(ThemeAssets themeAssets, EffectConfig config) {
		EffectShader shader = null;
		// A shader is built only when both source names are non-empty. The returned array is read
		// as vertex source at index 0 and fragment source at index 1.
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
		// Types 4 and 7 both build an AtlasEffect, and 20 to 23 all build a plain BaseEffect. Any
		// other value leaves effect null, and the method returns null.
		switch (config.effectType) {
		case 1:
			effect = new SpriteEffect(layer, config);
			// Only sprite effects take the configured scale here.
			effect.getContent().scale().set(config.scale);
			break;
		case 3:
			effect = new DrawableEffect(layer, config);
			break;
		case 4:
			effect = new AtlasEffect(themeAssets, layer, config);
			break;
		case 5:
			effect = new ObservingEffect(layer, config);
			break;
		case 6:
			effect = new ShaderEffect(layer, config);
			break;
		case 7:
			effect = new AtlasEffect(themeAssets, layer, config);
			break;
		case 8:
			effect = new EffectGroup(layer, config);
			break;
		case 20:
			effect = new BaseEffect(layer, config);
			break;
		case 21:
			effect = new BaseEffect(layer, config);
			break;
		case 22:
			effect = new BaseEffect(layer, config);
			break;
		case 23:
			effect = new BaseEffect(layer, config);
			break;
		case 28:
			effect = new ClipEffect(layer, config);
			break;
		}
		// An effect without a content node is discarded, so callers get either a configured effect
		// or null.
		if (effect != null && effect.getContent() != null) {
			Node node = effect.getContent();
			EffectShader shader = loadShader(themeAssets, config);
			if (shader != null) {
				node.setCustomShader(shader);
			}
			Texture texture = loadTexture(themeAssets, config.texture);
			if (texture != null) {
				// Wrap modes are applied only when the matching flag is set; otherwise the texture
				// keeps its own.
				if (config.wrapS) {
					texture.setWrapS(config.wrapSValue);
					texture.setWrapT(config.wrapTValue);
				}

				node.texture(texture);
			}

			texture = loadTexture(themeAssets, config.texture1);
			if (texture != null) {
				if (config.wrapT) {
					texture.setWrapS(config.wrapT1Value);
					texture.setWrapT(config.wrapT2Value);
				}
				node.texture1(texture);
			}

			node.position().set(config.position);
			// the config's y axis points down, the engine's points up
			node.position().y = -node.position().y;
			node.rotation().set(config.rotation);
			node.renderType(toRenderType(config));

			effect.setContent(node);
		} else {
			effect = null;
		}
		return effect;
	}

	/**
	 * Returns a theme texture, or null for a null or empty name.
	 */
	public static Texture loadTexture(ThemeAssets themeAssets, String name) {
		Texture texture = null;
		if (name != null && name.length() > 0) {
			texture = themeAssets.getTexture(name);
		}
		return texture;
	}

	public static RenderType toRenderType(EffectConfig config) {
		RenderType renderType;
		// drawMode must not be null, since a switch on a null String throws NullPointerException.
		// Unknown names fall back to TRIANGLES.
		switch (config.drawMode) {
		case ("TRIANGLES"):
			renderType = RenderType.TRIANGLES;
			break;
		case ("POINTS"):
			renderType = RenderType.POINTS;
			break;
		default:
			renderType = RenderType.TRIANGLES;
			break;
		}
		return renderType;
	}

}
