/*
 * Builds a stack of image layers from a JSON config and shifts them each frame by the device tilt,
 * so that deeper layers move further and give a parallax effect. load parses the config into a
 * LayerConfig of ImageSpec entries and adds one ImageLayer child per entry. updateTilt feeds
 * rotation-vector readings into a TiltSmoother, and prepare reads its eased offset to place each
 * layer. Subclasses supply the bitmaps through loadBitmap, which each layer's texture calls on
 * demand.
 */
package com.cmcm.gl.engine.c3dengine.parallax;

import android.graphics.Bitmap;

import com.cmcm.gl.engine.c3dengine.math.GlMath;
import com.cmcm.gl.engine.c3dengine.node.ImageNode;
import com.cmcm.gl.engine.c3dengine.node.SceneNode;
import com.cmcm.gl.engine.c3dengine.physics.DimensionParser;
import com.cmcm.gl.engine.c3dengine.render.RenderContext;
import com.cmcm.gl.engine.texture.LazyBitmapTexture;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ParallaxView extends SceneNode
{
	/**
	 * Shared between updateTilt, which writes sensor readings into it, and prepare, which reads
	 * the eased offset once per frame.
	 */
	private TiltSmoother tilt = new TiltSmoother();
	private LayerConfig config;

	private void addLayers()
	{
		for(int i = 0; i < config.images.size(); i++)
		{
			ImageSpec spec = config.images.get(i);
			addChild(new ImageLayer(spec));
		}
	}

	private void parseImages(JSONArray images, LayerConfig config) throws JSONException
	{
		for(int i = 0; i < images.length(); i++)
		{
			JSONObject item = images.getJSONObject(i);
			ImageSpec layer = new ImageSpec();
			layer.texture = item.getString("texture");
			layer.width = DimensionParser.parseDimension(item.getString("width"));
			layer.height = DimensionParser.parseDimension(item.getString("height"));
			// A layer with no offset keeps 0, which prepare treats as "use the config-wide
			// offset".
			if(item.has("offset"))
				layer.offset = DimensionParser.parseDimension(item.getString("offset"));
			
			config.images.add(layer);
		}
	}

	@Override
	public void prepare(RenderContext context)
	{
		super.prepare(context);
		if(config == null)
			return;
		
		float[] tiltV = tilt.getSmoothedOffset();
		float x = tiltV[0];
		float y = tiltV[1];
		
		// This config-wide value is the shift per depth step for layers that set no offset of
		// their own.
		float offset = config.offset;
		
		// Layers further back (lower index) are shifted more than the front ones
		int count = numChildren();
		// Every child is cast to ImageLayer, so this node must never hold any other kind of child.
		for(int i = 0; i < count; i++)
		{
			ImageLayer layer = (ImageLayer) getChildAt(i);
			// pos counts down from count-1 to 0. For example, with 3 layers, x = 0.5 and o = 20,
			// layer 0 moves 0.5*20*2 = 20 and layer 2 does not move.
			int pos = count - i - 1;
			float o = layer.getSpec().offset != 0 ? layer.getSpec().offset : offset;
			layer.position().x = x * o * pos;
			layer.position().y = y * o * pos;
		}
	}

	public abstract Bitmap loadBitmap(String path);
	
	public void updateTilt(float[] values)
	{
		tilt.update(values);
	}

	public void load(String jsonConfig)
	{
		try
		{
			JSONObject root = new JSONObject(jsonConfig);
			// The new config is stored only after the whole JSON parses. A missing strength,
			// images array or per-image field throws, the exception is only printed, and no layers
			// are added.
			LayerConfig config = new LayerConfig();
			config.strength = root.getInt("strength");
			// With no offset given, the default step is 20 dp converted to pixels.
			if(root.has("offset"))
				config.offset = DimensionParser.parseDimension(root.getString("offset"));
			else
				config.offset = GlMath.dpToPx(20f);
			JSONArray images = root.getJSONArray("images");
			parseImages(images, config);
			this.config = config;
			addLayers();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public static class LayerConfig
	{
		int strength = 1;
		float offset;
		ArrayList<ImageSpec> images = new ArrayList<ImageSpec>();
	}

	public static class ImageSpec
	{
		String texture;
		float width;
		float height;
		float offset;
	}

	public class ImageLayer extends ImageNode
	{
		private ImageSpec spec;

		public ImageLayer(ImageSpec spec)
		{
			super(spec.width, spec.height);
			this.spec = spec;
			// The bitmap is fetched through the enclosing view's loadBitmap only when the texture
			// asks for it, not while the layer is being built.
			LazyBitmapTexture texture = new LazyBitmapTexture(new LazyBitmapTexture.BitmapGetter()
			{
				@Override
				public Bitmap getBitmap()
				{
					return loadBitmap(spec.texture);
				}
			});
			texture(texture);
		}

		public ImageSpec getSpec()
		{
			return spec;
		}
	}
}
