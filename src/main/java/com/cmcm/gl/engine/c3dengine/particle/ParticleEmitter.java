/*
 * Defines one configurable particle effect and runs each call to emit as a ParticleSpawner, which
 * owns a fixed pool of Particle objects. The emitter's update is driven once per frame. It steps
 * every running spawner and moves idle ones back to a reuse pool. Each spawner step works out how
 * many particles are due from elapsed time and the emission channel, takes sprites from the shared
 * ParticleSystem, starts particles, advances live ones, and returns the sprites of expired ones. A
 * particle reads the emitter's channels when it starts to fix its start and range values, then
 * evaluates those channels against its age fraction on every update.
 */
package com.cmcm.gl.engine.c3dengine.particle;

import android.os.SystemClock;

import com.cmcm.gl.engine.GLEngine;
import com.cmcm.gl.engine.c3dengine.EngineThread;
import com.cmcm.gl.engine.c3dengine.math.GlMath;
import com.cmcm.gl.engine.c3dengine.particle.ParticleSystem.TextureAtlas.AtlasRegion;
import com.cmcm.gl.engine.c3dengine.particle.util.ParticleMath;
import com.cmcm.gl.engine.c3dengine.particle.util.values.ColorChannel;
import com.cmcm.gl.engine.c3dengine.particle.util.values.EmissionMode;
import com.cmcm.gl.engine.c3dengine.particle.util.values.EmitterShape;
import com.cmcm.gl.engine.c3dengine.particle.util.values.ParticleChannel;
import com.cmcm.gl.engine.c3dengine.particle.util.values.ParticleRange;

import java.util.ArrayList;
import java.util.List;

public class ParticleEmitter {

	/**
	 * One emission run from a single origin; its particles and timing are independent of the
	 * emitter's other spawners.
	 */
	class ParticleSpawner {

		private int baseCount;
		private int countRange;
		private float spawnXStart;
		private float spawnXRange;
		private float spawnYStart;
		private float spawnYRange;
		private int baseLifetime;
		private int lifetimeRange;
		private ArrayList<Particle> finishedParticles;
		private ArrayList<Particle> particlePool;
		private ArrayList<Particle> activeParticles;

		public float duration;
		public boolean running;
		private boolean pendingStart;

		private long startTime;
		private long lastUpdate;
		private long lastEmit;

		private float posX;
		private float posY;

		public ParticleSpawner() {
			finishedParticles = new ArrayList<Particle>();
			particlePool = new ArrayList<Particle>();
			activeParticles = new ArrayList<Particle>();

			duration = 1.0f;
			running = false;
			pendingStart = false;

			startTime = 0;
			lastUpdate = 0;
			lastEmit = 0;
			posX = 0.0f;
			posY = 0.0f;

			// The pool is sized once from maxParticles, capping how many particles this spawner
			// can have alive at once; the system's sprite pool can cap it lower.
			for (int i = 0; i < maxParticles; i++) {
				particlePool.add(new Particle());
			}
		}

		/**
		 * Caches start and range for each channel so that start + range * evaluate(t) spans the
		 * channel. When a channel is not absolute, range is end minus start; otherwise the end
		 * value is used as the range itself. Example: emissionRate start 10, end 30, not absolute
		 * gives baseCount 10 and countRange 20, so an evaluate of 0.5 yields 20 per second.
		 */
		private void reset(long time) {
			running = true;
			// timestamps start one frame in the past
			startTime = time - 16L;
			lastUpdate = time - 16L;
			lastEmit = time - 16L;

			baseCount = (int) emissionRate.getStart();
			countRange = (int) emissionRate.getEnd();
			if (!emissionRate.isAbsolute()) {
				countRange -= baseCount;
			}

			// duration is compared with milliseconds in update, so it is a length in ms; it is
			// also a divisor there, so zero makes runTime infinite or NaN.
			duration = ParticleEmitter.this.duration.getStart();

			// With particleLifetime disabled the base is 0, but the range still comes from its end
			// value.
			baseLifetime = particleLifetime.enabled ? (int) ParticleEmitter.this.particleLifetime
					.getStart() : 0;
			lifetimeRange = (int) ParticleEmitter.this.particleLifetime.getEnd();
			if (!particleLifetime.isAbsolute()) {
				lifetimeRange -= baseLifetime;
			}

			spawnXStart = spawnX.getStart();
			spawnXRange = spawnX.getEnd();
			if (!spawnX.isAbsolute()) {
				spawnXRange -= spawnXStart;
			}

			spawnYStart = spawnY.getStart();
			spawnYRange = spawnY.getEnd();
			if (!spawnY.isAbsolute()) {
				spawnYRange -= spawnYStart;
			}
		}

		public void update() {
			long now = SystemClock.uptimeMillis();

			if (!running && pendingStart) {
				reset(now);
			}

			// runTime reaches 1 once duration ms have passed since start, and emission stops from
			// then on.
			float runTime = (now - startTime) / duration;
			float delta = (now - lastUpdate) / 1000.0f;
			float sinceEmit = (now - lastEmit) / 1000.0f;
			// Rate per second times seconds since the last emit, rounded. lastEmit only moves when
			// at least one particle is due, so fractions carry over. Example: at 20 per second, 16
			// ms gives 0.32, which rounds to 0; by 25 ms it gives 0.5, which rounds to 1.
			int emitCount = (int) Math.round((baseCount + countRange
					* emissionRate.evaluate(runTime))
					* sinceEmit);
			float spawnXLocal = spawnXStart + spawnXRange
					* spawnX.evaluate(runTime);
			float spawnYLocal = spawnYStart + spawnYRange
					* spawnY.evaluate(runTime);
			// These converted extents are passed to Particle.start as the spawn shape's size.
			float spawnXGl = GlMath.toGl(spawnXLocal);
			float spawnYGl = GlMath.toGl(spawnYLocal);
			// Forces at least one particle on the first update after setPosition, even when the
			// rate rounds to zero.
			if (emitCount == 0 && pendingStart) {
				emitCount = 1;
			}

			int lifetime = (int) (baseLifetime + lifetimeRange
					* particleLifetime.evaluate(runTime));
			if ((runTime < 1.0f) || pendingStart) {
				for (int i = 0; i < emitCount; i++) {
					// If the local pool or the system's sprites run out, that particle is dropped
					// and not retried later, yet lastEmit still advances.
					if (!particlePool.isEmpty()) {
						Sprite sprite = system.obtainSprite();
						if (sprite != null) {
							Particle particle = particlePool.remove(0);
							particle.start(now, lifetime, sprite, posX, posY,
									spawnXGl, spawnYGl);
							activeParticles.add(particle);
						}
					}
				}
				if (emitCount != 0) {
					lastEmit = now;
				}
			}

			// Expired particles are gathered first and removed after the loop, so indices stay
			// valid during iteration.
			for (int i = 0, n = activeParticles.size(); i < n; i++) {
				Particle particle = activeParticles.get(i);
				if (particle.isAlive(now)) {
					particle.update(now, delta);
				} else {
					// The sprite must be recycled before release, because release clears the
					// particle's sprite reference.
					system.recycleSprite(particle.getSprite());
					particle.release();
					finishedParticles.add(particle);
				}
			}

			activeParticles.removeAll(finishedParticles);
			particlePool.addAll(finishedParticles);
			finishedParticles.clear();
			lastUpdate = now;

			// The spawner stays running past its duration until its last particle expires; after
			// that the emitter's update moves it to the pool.
			if (((now - startTime) > duration) && activeParticles.isEmpty()) {
				running = false;
			}

			// pendingStart lasts for exactly one update.
			pendingStart = false;
		}

		/**
		 * Records the origin and flags a start. The next update resets timers only if the spawner
		 * is not already running; otherwise it just moves the origin and forces one extra
		 * particle.
		 */
		public ParticleSpawner setPosition(float x, float y) {
			posX = x;
			posY = y;
			pendingStart = true;
			return this;
		}

	}

	/**
	 * A pooled particle that borrows a sprite between start and release.
	 */
	class Particle {
		private Sprite sprite;
		private long startTime = 0;
		public boolean started = false;
		public long lifetime = 1000;
		private int frame = -1;

		protected float speedStart;
		protected float speedRange;
		protected float angleStart;
		protected float angleRange;
		protected float alphaStart;
		protected float alphaRange;
		protected float accelXStart;
		protected float accelXRange;
		protected float accelYStart;
		protected float accelYRange;
		protected float scaleXStart;
		protected float scaleXRange;
		protected float scaleYStart;
		protected float scaleYRange;
		protected float rotationStart;
		protected float rotationRange;

		public Particle() {

		}

		public Sprite getSprite() {
			return sprite;
		}

		/**
		 * Copies the four UVs of the named atlas region into the sprite; the lookup is skipped
		 * when the frame is unchanged.
		 */
		public void setFrame(int newFrame) {
			if (newFrame != this.frame) {
				AtlasRegion region = system.getRegion(frameNames.get(newFrame));

				sprite.setUv0(region.uvs.get(0).u, region.uvs.get(0).v);
				sprite.setUv1(region.uvs.get(1).u, region.uvs.get(1).v);
				sprite.setUv2(region.uvs.get(2).u, region.uvs.get(2).v);
				sprite.setUv3(region.uvs.get(3).u, region.uvs.get(3).v);

				this.frame = newFrame;
			}
		}

		public void update(long time, float delta) {
			// Age as a fraction of lifetime. update is only called while isAlive holds, so this
			// stays below 1.
			float runTime = (float) (time - startTime) / (float) lifetime;

			float angle = angleStart + angleRange * ParticleEmitter.this.angle.evaluate(runTime);
			// Angle channel values are in degrees.
			angle = (float) Math.toRadians(angle);

			if (speed.enabled) {
				float speed = speedStart + speedRange
						* ParticleEmitter.this.speed.evaluate(runTime);
				// Speed is in units per second; multiplying by delta in seconds gives this frame's
				// step. Example: 100 × 0.016 = 1.6 units.
				speed *= delta;

				float speedX = (float) Math.cos(angle) * speed;
				float speedY = (float) Math.sin(angle) * speed;
				sprite.setX(sprite.getX() + GlMath.toGl(speedX));
				sprite.setY(sprite.getY() + GlMath.toGl(speedY));
			}

			// A channel value of 1 maps to full alpha 255.
			float alpha = (alphaStart + alphaRange * ParticleEmitter.this.alpha.evaluate(runTime)) * 255f;
			sprite.setAlpha(alpha);

			float color[] = ParticleEmitter.this.color.evaluate(runTime);
			sprite.setColor(255, (int) (color[0] * 255f),
					(int) (color[1] * 255f), (int) (color[2] * 255f));

			// Acceleration is added directly as a per-frame displacement, in the same way as
			// velocity.
			if (accelX.isEnabled()) {
				float accelX = accelXStart + accelXRange
						* ParticleEmitter.this.accelX.evaluate(runTime);
				accelX *= delta;
				sprite.setX(sprite.getX() + GlMath.toGl(accelX));
			}

			if (accelY.isEnabled()) {
				float accelY = accelYStart + accelYRange
						* ParticleEmitter.this.accelY.evaluate(runTime);
				accelY *= delta;
				sprite.setY(sprite.getY() + GlMath.toGl(accelY));
			}

			// With scaleY disabled, the X scale is applied to both axes.
			if (scaleY.enabled) {
				float scaleX = GlMath.toGl(scaleXStart + scaleXRange
						* ParticleEmitter.this.scaleX.evaluate(runTime));
				float scaleY = GlMath.toGl(scaleYStart + scaleYRange
						* ParticleEmitter.this.scaleY.evaluate(runTime));
				sprite.setScale(scaleX, scaleY, 1.0f);
			} else {
				float scaleX = GlMath.toGl(scaleXStart + scaleXRange
						* ParticleEmitter.this.scaleX.evaluate(runTime));
				sprite.setScale(scaleX, scaleX, 1.0f);
			}

			if (rotation.enabled) {
				float rotation = rotationStart + rotationRange
						* ParticleEmitter.this.rotation.evaluate(runTime);
				sprite.setRotation(rotation);
			}

			switch (mode) {
			case animated:
				// Maps age onto the frame list, clamped to the last frame. Example: 4 frames at
				// runTime 0.6 gives frame 2.
				this.setFrame(Math
						.min((int) (runTime * frameNames.size()),
								frameNames.size() - 1));
				break;
			case single:
				break;
			case random:
				break;
			}
		}

		/**
		 * Ignored if already started. Fixes this particle's channel ranges and places its sprite
		 * at the emit point plus the offset from the spawn shape.
		 */
		public void start(long time, long lifetime, Sprite newSprite,
				float spawnX, float spawnY, float spawnXLocal, float spawnYLocal) {
			if (started)
				return;
			this.sprite = newSprite;
			sprite.setVisible(false);
			sprite.setScaleX(1.0f);
			sprite.setScaleY(1.0f);
			sprite.setFrame(-1);
			this.started = true;
			this.startTime = time;
			this.lifetime = lifetime;
			this.frame = -1;
			sprite.setVisible(true);

			if (speed.enabled) {
				speedStart = ParticleEmitter.this.speed.getStart();
				speedRange = ParticleEmitter.this.speed.getEnd();
				if (!speed.isAbsolute()) {
					speedRange -= speedStart;
				}
			}

			angleStart = ParticleEmitter.this.angle.getStart();
			angleRange = ParticleEmitter.this.angle.getEnd();
			if (!angle.isAbsolute()) {
				angleRange -= angleStart;
			}

			alphaStart = ParticleEmitter.this.alpha.getStart();
			// Alpha always uses end minus start and does not consult the absolute flag.
			alphaRange = ParticleEmitter.this.alpha.getEnd() - alphaStart;

			if (accelX.enabled) {
				accelXStart = ParticleEmitter.this.accelX.getStart();
				accelXRange = ParticleEmitter.this.accelX.getEnd();
				if (!accelX.isAbsolute()) {
					accelXRange -= accelXStart;
				}
			}

			if (accelY.enabled) {
				accelYStart = ParticleEmitter.this.accelY.getStart();
				accelYRange = ParticleEmitter.this.accelY.getEnd();
				if (!accelY.isAbsolute()) {
					accelYRange -= accelYStart;
				}
			}

			// The offsets are added to the spawn point when the position is set below.
			float xOffset = 0.0f;
			float yOffset = 0.0f;
			if (offsetX.isEnabled()) {
				xOffset = offsetX.getStart();
			}

			if (offsetY.isEnabled()) {
				yOffset = offsetY.getStart();
			}

			scaleXStart = scaleX.getStart();
			scaleXRange = scaleX.getEnd();
			if (!scaleX.isAbsolute()) {
				scaleXRange -= scaleXStart;
			}

			// Applies the initial scale and rotation at age 0, so the sprite is correct before its
			// first update.
			if (scaleY.enabled) {
				scaleYStart = scaleY.getStart();
				scaleYRange = scaleY.getEnd();
				if (!scaleY.isAbsolute()) {
					scaleYRange -= scaleYStart;
				}

				float scaleX = GlMath.toGl(scaleXStart + scaleXRange
						* ParticleEmitter.this.scaleX.evaluate(0.f));
				float scaleY = GlMath.toGl(scaleYStart + scaleYRange
						* ParticleEmitter.this.scaleY.evaluate(0.f));
				sprite.setScale(scaleX, scaleY, 1.0f);
			} else {
				float scaleX = GlMath.toGl(scaleXStart + scaleXRange
						* ParticleEmitter.this.scaleX.evaluate(0.f));
				sprite.setScale(scaleX, scaleX, 1.0f);
			}

			if (rotation.enabled) {
				rotationStart = ParticleEmitter.this.rotation.getStart();
				rotationRange = ParticleEmitter.this.rotation.getEnd();
				if (!rotation.isAbsolute()) {
					rotationRange -= rotationStart;
				}
				float rotation = rotationStart + rotationRange
						* ParticleEmitter.this.rotation.evaluate(0.f);
				sprite.setRotation(rotation);
			} else {
				sprite.setRotation(0);
			}

			switch (shape.type) {

			case ellipse:
				// rx and ry are half the extents; if either is zero the particle spawns with no
				// shape offset.
				float rx = spawnXLocal / 2.0f;
				float ry = spawnYLocal / 2.0f;
				if (rx == 0 || ry == 0) {
					break;
				}

				float ratio = rx / ry;
				if (shape.angular) {
					float shapeAngle = 0;
					// top picks angles between 0 and -179, bottom between 0 and 179, and any other
					// side picks from the full 360.
					switch (shape.angleSide) {
					case top:
						shapeAngle = -ParticleMath.random(179.f);
						break;
					case bottom:
						shapeAngle = ParticleMath.random(179f);
						break;
					default:
						shapeAngle = ParticleMath.random(360.f);
						break;
					}
					float xa = ParticleMath.cos(shapeAngle);
					float ya = ParticleMath.sin(shapeAngle);
					// Dividing by ratio (rx/ry) after multiplying by rx gives ya * ry, a point on
					// the ellipse edge. Example: rx 4, ry 2 scales sin by 2.
					ya = (ya * rx) / ratio;

					xOffset += xa * rx;
					yOffset += ya;
					break;
				}

				// pick random points until one lies within radius rx
				float rxSqr = rx * rx;
				float nx;
				float ny;
				do {
					nx = ParticleMath.random(spawnXLocal) - rx;
					ny = ParticleMath.random(spawnXLocal) - rx;
				} while (!(nx * nx + ny * ny <= rxSqr));
				// Dividing y by ratio squeezes the disc into the ellipse with half-heights ry.
				xOffset += nx;
				yOffset += ny / ratio;
				break;
			case square:
				// Uniform offset within a rectangle centred on the spawn point.
				xOffset += ParticleMath.random(spawnXLocal)
						- spawnXLocal / 2.f;
				yOffset += ParticleMath.random(spawnYLocal)
						- spawnYLocal / 2.f;
				break;
			}

			// Offsets are in local units and converted here; spawnX and spawnY are the emitter
			// origin, already in GL units.
			sprite.setPosition(GlMath.toGl(xOffset) + spawnX
					, GlMath.toGl(yOffset) + spawnY, 0.0f);

			switch (ParticleEmitter.this.mode) {
			case animated:
				this.setFrame(0);
				break;
			case single:
				this.setFrame(0);
				break;
			// In random mode the frame is chosen once; update never changes it afterwards.
			case random:
				int randomFrame = (int) Math.floor(Math.random()
						* frameNames.size());
				this.setFrame(randomFrame);
				break;
			}

		}

		public boolean isAlive(long time) {
			// A lifetime of 0 or less means the particle is dead on the next check.
			return startTime + lifetime > time;
		}

		public void release() {
			if (!started)
				return;
			this.started = false;
			this.sprite.setVisible(false);
			this.sprite = null;
		}
	}

	/**
	 * finished and pool hold idle spawners; spawners holds those being updated.
	 */
	private ArrayList<ParticleSpawner> finished = new ArrayList<ParticleSpawner>();
	private ArrayList<ParticleSpawner> pool = new ArrayList<ParticleSpawner>();
	private ArrayList<ParticleSpawner> spawners = new ArrayList<ParticleSpawner>();
	private ParticleSystem system;
	public boolean active;
	// particle
	public ParticleRange life = null;
	public ParticleChannel drag = null;

	// emission
	public ParticleRange duration = null;
	public ParticleChannel particleLifetime = null;
	public ParticleChannel emissionRate = null;

	// transform
	public ParticleChannel scaleX = null;
	public ParticleChannel scaleY = null;
	public ParticleChannel rotation = null;

	// velocity
	public ParticleChannel speed = null;
	public ParticleChannel angle = null;

	public ParticleChannel accelX = null;
	public ParticleChannel accelY = null;

	// attributes
	public ParticleChannel alpha = null;
	public ColorChannel color = null;

	// spawn
	public ParticleRange offsetX = null;
	public ParticleRange offsetY = null;
	public ParticleChannel spawnX = null;
	public ParticleChannel spawnY = null;

	public EmitterShape shape = null;

	// frames
	public List<String> frameNames = null;
	public EmissionMode mode = EmissionMode.single;

	private String tag = "ParticleGDXEmitter";

	/**
	 * The size of each spawner's particle pool.
	 */
	private int maxParticles;

	public ParticleEmitter(int maxParticles) {
		this.maxParticles = maxParticles;
	}

	/**
	 * A spawner counts as idle when it is neither running nor waiting to start; idle spawners move
	 * to the pool after the loop.
	 */
	public void update() {
		for (int i = 0, n = spawners.size(); i < n; i++) {
			ParticleSpawner spawner = spawners.get(i);
			if (!spawner.running && !spawner.pendingStart) {
				finished.add(spawner);
			} else {
				spawner.update();
			}
		}

		spawners.removeAll(finished);
		pool.addAll(finished);
		finished.clear();

	}

	/**
	 * On the render thread, this reuses a pooled spawner or creates one. On any other thread, it
	 * posts the same call to EngineThread and returns; the spawner lists are only changed in the
	 * render-thread branch.
	 */
	public void emit(final float x, final float y) {
		if (GLEngine.isRenderThread()) {
			ParticleSpawner spawner;
	
			if (pool.isEmpty()) {
				spawner = new ParticleSpawner().setPosition(x, y);
			} else {
				spawner = pool.remove(0).setPosition(x, y);
			}
	
			spawners.add(spawner);
		} else {
			Runnable task = new Runnable() {

				@Override
				public void run() {
					ParticleEmitter.this.emit(x, y);
				}
				
			};
			
			EngineThread.getInstance().post(task);
		}
		

	}

	public void setSystem(ParticleSystem system) {
		this.system = system;
	}
}
