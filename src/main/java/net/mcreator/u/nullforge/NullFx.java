package net.mcreator.u.nullforge;

import net.mcreator.u.nullwater.Nullwater;
import net.mcreator.u.nullwater.PowerDrain;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3f;

/**
 * Shared effects for the Null: nullify a target, shockwave around an impact.
 * Every effect that should look the same calls the same method here.
 */
public final class NullFx {
	/**
	 * Holds only static helpers and is never instantiated.
	 */
	private NullFx() {}

	/** Standard nullify: how long targets stay powerless, in ticks. */
	public static final int NULL_TICKS = 200;

	// Bright/dark NUL motes.
	private static final DustParticleOptions LIGHT = new DustParticleOptions(new Vector3f(0.62f, 0.93f, 0.86f), 0.9f);
	private static final DustParticleOptions DARK = new DustParticleOptions(new Vector3f(0.20f, 0.55f, 0.52f), 1.1f);

	/**
	 * Standard nullify: players are drained, other entities get the powerless
	 * effect with {@code source} as its cause, followed by the nullify
	 * particles and sound. Server-side only.
	 */
	public static void nullify(LivingEntity target, Entity source) {
		// On the client this does nothing.
		if (!(target.level() instanceof ServerLevel sl))
			return;
		// Duration floor: only a shorter, finite effect is replaced.
		if (target instanceof ServerPlayer sp) {
			// Players get a drain rather than the powerless effect.
			PowerDrain.drainFor(sp, NULL_TICKS);
		} else {
			MobEffectInstance cur = target.getEffect(Nullwater.POWERLESS);
			// A longer or infinite effect is kept, so a repeat hit never shortens it.
			if (cur == null || (!cur.isInfiniteDuration() && cur.getDuration() < NULL_TICKS))
				target.addEffect(new MobEffectInstance(Nullwater.POWERLESS, NULL_TICKS, 0, false, true, true), source);
		}
		// Particles spread from 55% of the target's height, across 40% of its width.
		double x = target.getX(), y = target.getY() + target.getBbHeight() * 0.55, z = target.getZ();
		double w = target.getBbWidth() * 0.4;
		sl.sendParticles(LIGHT, x, y, z, 10, w, target.getBbHeight() * 0.25, w, 0.02);
		sl.sendParticles(DARK, x, y, z, 6, w, target.getBbHeight() * 0.25, w, 0.02);
		sl.sendParticles(ParticleTypes.FALLING_WATER, x, y, z, 5, w, 0.2, w, 0.0);
		// With a null player the sound reaches everyone nearby, the source included.
		sl.playSound(null, x, y, z, SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.PLAYERS, 1.0f, 1.5f + sl.random.nextFloat() * 0.3f);
	}

	/**
	 * Shockwave on impact: a ring of light/dark motes around the target's
	 * feet. Server-side only.
	 */
	public static void shockwave(LivingEntity target) {
		if (!(target.level() instanceof ServerLevel sl))
			return;
		double y = target.getY() + 0.1;
		for (int i = 0; i < 28; i++) {
			// The 28 motes sit evenly spaced on a 2-block radius, alternating light and dark.
			double a = i * Math.PI * 2 / 28, r = 2.0;
			sl.sendParticles(i % 2 == 0 ? LIGHT : DARK, target.getX() + Math.cos(a) * r, y, target.getZ() + Math.sin(a) * r, 1, 0.05, 0.02, 0.05, 0.0);
		}
		sl.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.PLAYERS, 1.2f, 0.6f);
	}
}
