/*
 * A sprite batch whose fixed set of sprites is shared by every attached emitter. On construction
 * and on resetAll, every sprite is hidden and put in a pool. Emitters take sprites with
 * obtainSprite and hand them back with recycleSprite. Each draw start steps every emitter, which
 * is where particles are spawned, moved and retired. A texture atlas maps frame names to UV quads.
 */
package com.cmcm.gl.engine.c3dengine.particle;

import android.graphics.Bitmap;

import com.cmcm.gl.engine.geometry.UvPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ParticleSystem extends BubbleSprite {

	private TextureAtlas atlas;
	private ArrayList<ParticleEmitter> emitters = new ArrayList<ParticleEmitter>();
	private ArrayList<Sprite> spritePool = new ArrayList<Sprite>();

	public static class TextureAtlas {

		public static class AtlasRegion {
			public String name;
			public String path;
			public Bitmap bitmap;
			public ArrayList<UvPoint> uvs;

			public AtlasRegion() {
				uvs = new ArrayList<UvPoint>();
				for (int i = 0; i < 4; i++) {
					UvPoint uv = new UvPoint();
					uvs.add(uv);
				}
			}

			/**
			 * Converts a pixel rectangle to normalized UVs. Example: sheet width 256, x 64, width
			 * 32 gives u 0.25 and u2 0.375. The corner order (u2,v2), (u,v2), (u2,v), (u,v) is
			 * copied to uv0 to uv3 by Particle.setFrame.
			 */
			public void setRegion(int width, int height, int x, int y,
					int sheetWidth, int sheetHeight) {
				float u = x / (float) sheetWidth;
				float v = y / (float) sheetHeight;
				float u2 = (float) (x + width) / (float) sheetWidth;
				float v2 = (float) (y + height) / (float) sheetHeight;

				uvs.get(0).set(u2, v2);
				uvs.get(1).set(u, v2);
				uvs.get(2).set(u2, v);
				uvs.get(3).set(u, v);
			}
		}

		private HashMap<String, AtlasRegion> regions = new HashMap<String, TextureAtlas.AtlasRegion>();

		public TextureAtlas() {

		}

		public AtlasRegion getRegion(String name) {
			return regions.get(name);
		}

		public HashMap<String, AtlasRegion> getRegions() {
			return regions;
		}

		/**
		 * The path is the given prefix joined to the name; UVs keep their defaults until setRegion
		 * is called.
		 */
		public void addRegion(String name, String path) {
			AtlasRegion region = new AtlasRegion();
			region.name = name;
			region.path = path + region.name;
			regions.put(name, region);
		}
	}

	public ParticleSystem(int count, boolean alphaEnabled) {
		super(count, alphaEnabled);
		resetAll();
	}

	@Override
	public void onDrawStart() {
		super.onDrawStart();
		for (int i = 0, n = emitters.size(); i < n; i++) {
			emitters.get(i).update();
		}
	}

	public TextureAtlas.AtlasRegion getRegion(String name) {
		return atlas.getRegion(name);
	}

	/**
	 * Detaches all emitters and refills the pool with every sprite, each one hidden.
	 */
	public void resetAll() {
		for (int i = 0, n = emitters.size(); i < n; i++) {
			emitters.get(i).setSystem(null);
		}
		emitters.clear();
		spritePool.clear();

		for (int i = 0; i < spriteCount; i++) {
			Sprite newSprite = this.getSprite(i);
			newSprite.setVisible(false);
			spritePool.add(newSprite);
		}
	}

	public void emitAll(float x, float y) {
		for (int i = 0, n = emitters.size(); i < n; i++) {
			emitters.get(i).emit(x, y);
		}
	}

	public void addEmitter(ParticleEmitter emitter) {
		emitters.add(emitter);
		emitter.setSystem(this);
	}

	public void setAtlas(TextureAtlas atlas) {
		this.atlas = atlas;
	}

	public void addEmitters(List<ParticleEmitter> newEmitters) {
		for (int i = 0, n = newEmitters.size(); i < n; i++) {
			addEmitter(newEmitters.get(i));
		}
	}

	public Sprite obtainSprite() {
		// Returns null when exhausted; the spawner then skips that particle.
		if (spritePool.isEmpty()) {
			return null;
		}
		return spritePool.remove(0);
	}

	public void recycleSprite(Sprite sprite) {
		// No duplicate check, so each sprite must be returned exactly once.
		spritePool.add(sprite);
	}

}
