/*
 * Registers the mod's shared particle types and drives the rest of its common startup from a
 * single init call. Every particle type is a deferred entry built with SimpleParticleType(true),
 * whose flag lets it bypass the client's particle limiter. Each entry stays unresolved until init
 * attaches PARTICLES to the mod bus. init then registers each network payload through
 * UMod.addNetworkMessage. It also sets up skill use and the six skill sets, then preferences and
 * the flight and flame-form listeners on the game bus, and finally hands the mod bus to
 * KozRegistry.
 */
package net.mcreator.u.fx;

import net.mcreator.u.UMod;
import net.mcreator.u.flight.Flight;
import net.mcreator.u.flight.FlightMessage;
import net.mcreator.u.flight.RedolantFlight;
import net.mcreator.u.pet.KozRegistry;
import net.mcreator.u.procedures.FlameFormProcedure;
import net.mcreator.u.skill.AnastasiaSkills;
import net.mcreator.u.skill.BoltbinderSkills;
import net.mcreator.u.skill.CamaraSkills;
import net.mcreator.u.skill.HelioseraSkills;
import net.mcreator.u.skill.RedolantSkills;
import net.mcreator.u.skill.SkillUse;
import net.mcreator.u.skill.SolarionSkills;
import net.mcreator.u.ui.Preferences;
import net.mcreator.u.ui.SlotClearMessage;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Owns the shared FX particle types and registers the mod's network messages,
 *  skills and server-side event listeners. Particle ids live in the u_ namespace. */
public final class UFx {
	/**
	 * Holds only static registrations, so it is never instantiated.
	 */
	private UFx() {
	}

	/**
	 * Entries are only queued here as the static fields below initialize; none reaches the
	 * particle registry until init calls register(modBus), so that call has to happen before
	 * registration events fire.
	 */
	public static final DeferredRegister<ParticleType<?>> PARTICLES =
			DeferredRegister.create(Registries.PARTICLE_TYPE, "u_");

	// ---- The shared FX particle types. ----
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> PUFF =
			PARTICLES.register("fx_puff", () -> new SimpleParticleType(true));
	/**
	 * Like the other holders, GLOW can be read with get() only after the particle registry has
	 * been populated; before that the holder has no bound value to return.
	 */
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> GLOW =
			PARTICLES.register("fx_glow", () -> new SimpleParticleType(true));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SPARK =
			PARTICLES.register("fx_spark", () -> new SimpleParticleType(true));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> STREAK =
			PARTICLES.register("fx_streak", () -> new SimpleParticleType(true));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> RING =
			PARTICLES.register("fx_ring", () -> new SimpleParticleType(true));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> PIXEL =
			PARTICLES.register("fx_pixel", () -> new SimpleParticleType(true));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> RIBBON =
			PARTICLES.register("fx_ribbon", () -> new SimpleParticleType(true));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> CRESCENT =
			PARTICLES.register("fx_crescent", () -> new SimpleParticleType(true));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> FLAME =
			PARTICLES.register("fx_flame", () -> new SimpleParticleType(true));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> JET =
			PARTICLES.register("fx_jet", () -> new SimpleParticleType(true));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> BEAM =
			PARTICLES.register("fx_beam", () -> new SimpleParticleType(true));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> WALL =
			PARTICLES.register("fx_wall", () -> new SimpleParticleType(true));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> FUSE =
			PARTICLES.register("fx_fuse", () -> new SimpleParticleType(true));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> CHAR =
			PARTICLES.register("fx_char", () -> new SimpleParticleType(true));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> TRAIL =
			PARTICLES.register("fx_trail", () -> new SimpleParticleType(true));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> CORE =
			PARTICLES.register("fx_core", () -> new SimpleParticleType(true));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> COMET =
			PARTICLES.register("fx_comet", () -> new SimpleParticleType(true));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SPIRIT =
			PARTICLES.register("fx_spirit", () -> new SimpleParticleType(true));

	/**
	 * Expects the mod event bus, not NeoForge.EVENT_BUS, because PARTICLES.register and
	 * KozRegistry.init both receive it.
	 */
	public static void init(IEventBus modBus) {
		PARTICLES.register(modBus);

		// Each payload is registered with its type, its stream codec for encoding and decoding,
		// and the handler run on receipt; all three come from the same message class, so codec and
		// handler match the payload type.
		UMod.addNetworkMessage(SkillFxMessage.TYPE, SkillFxMessage.STREAM_CODEC, SkillFxMessage::handleData);
		UMod.addNetworkMessage(SkillHoldMessage.TYPE, SkillHoldMessage.STREAM_CODEC, SkillHoldMessage::handleData);

		UMod.addNetworkMessage(SlotClearMessage.TYPE, SlotClearMessage.STREAM_CODEC, SlotClearMessage::handleData);
		UMod.addNetworkMessage(VortexMessage.TYPE, VortexMessage.STREAM_CODEC, VortexMessage::handleData);
		UMod.addNetworkMessage(HellfireAimMessage.TYPE, HellfireAimMessage.STREAM_CODEC, HellfireAimMessage::handleData);
		UMod.addNetworkMessage(DoomsunMessage.TYPE, DoomsunMessage.STREAM_CODEC, DoomsunMessage::handleData);
		UMod.addNetworkMessage(IdleEmoteMessage.TYPE, IdleEmoteMessage.STREAM_CODEC, IdleEmoteMessage::handleData);
		// Skill use is set up first, then each skill set registers itself in this fixed order, all
		// on the thread that calls init.
		SkillUse.init();
		AnastasiaSkills.register();
		RedolantSkills.register();
		HelioseraSkills.register();
		BoltbinderSkills.register();
		SolarionSkills.register();
		CamaraSkills.register();

		Preferences.init();

		UMod.addNetworkMessage(FlightMessage.TYPE, FlightMessage.STREAM_CODEC, FlightMessage::handleData);
		// Registering a Class on NeoForge.EVENT_BUS subscribes only its static @SubscribeEvent
		// methods, so Flight, RedolantFlight and FlameFormProcedure need static handlers to
		// receive game events.
		NeoForge.EVENT_BUS.register(Flight.class);
		NeoForge.EVENT_BUS.register(RedolantFlight.class);

		NeoForge.EVENT_BUS.register(FlameFormProcedure.class);

		// Runs last, after every payload and listener above is registered, and is the only call
		// besides PARTICLES.register that receives the mod bus.
		KozRegistry.init(modBus);
	}
}
