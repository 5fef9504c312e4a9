/*
 * Routes a client's press and release input for a skill to the server-side procedure that owns
 * that skill. send runs on the client and wraps a skill code and a held flag. handleData drops any
 * packet that is not serverbound, and on the main thread, for a ServerPlayer sender, it matches
 * the code against the constants and calls one procedure. Some codes are single values and two are
 * ranges whose offset from the range start becomes an index argument.
 */
package net.mcreator.u.fx;

import net.mcreator.u.procedures.BackdraftProcedure;
import net.mcreator.u.procedures.BoltCore;
import net.mcreator.u.procedures.CamaraCore;
import net.mcreator.u.procedures.CinderWingsProcedure;
import net.mcreator.u.procedures.DoomsunProcedure;
import net.mcreator.u.procedures.FocusProcedure;
import net.mcreator.u.procedures.HellfireRingProcedure;
import net.mcreator.u.procedures.InfernoTorrentProcedure;
import net.mcreator.u.procedures.LiftoffProcedure;
import net.mcreator.u.procedures.PrismBladesProcedure;
import net.mcreator.u.procedures.PrismOrbProcedure;
import net.mcreator.u.procedures.PrismVolleyProcedure;
import net.mcreator.u.procedures.RootHookProcedure;
import net.mcreator.u.procedures.RushdownProcedure;
import net.mcreator.u.procedures.SpiralFistProcedure;
import net.mcreator.u.procedures.SpiritHandsProcedure;
import net.mcreator.u.procedures.WildfireProcedure;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Bir becerinin BASILI TUTUŞ durumu (client → sunucu). Sunucu, beceri koduna göre
 * ilgili prosedüre iletir.
 */
public record SkillHoldMessage(byte skill, boolean held) implements CustomPacketPayload {

	/**
	 * Codes 1 to 10 are single skills, but handleData has branches only for 1 to 5; a packet
	 * carrying 6 to 10 matches nothing and has no effect.
	 */
	public static final byte INFERNO_TORRENT = 1;
	public static final byte BACKDRAFT = 2;
	public static final byte WILDFIRE = 3;
	public static final byte DOOMSUN = 4;
	public static final byte HELLFIRE = 5;
	public static final byte SONIC = 6;
	public static final byte BULLET = 7;
	public static final byte ECHO = 8;
	public static final byte GECIT = 9;
	public static final byte NYX_WALL = 10;
	public static final byte LIFTOFF = 20;
	/**
	 * The variant range is checked as skill >= 30 and skill < 54, so skill 35 calls
	 * LiftoffProcedure.onVariant with index 5. No other constant falls inside 30..53.
	 */
	public static final byte LIFTOFF_VAR = 30;   // 30..53: varyant indeksi = skill - LIFTOFF_VAR
	public static final byte PRISM_VOLLEY = 60;
	public static final byte BOLT_HOLD = 80;
	public static final byte CAM_HOLD = 90;
	/**
	 * The wing range is checked as skill >= 100 and skill < 108, so skill 103 passes wing index 3.
	 * The upper bound stops just before CAM_HOOK_REL at 108.
	 */
	public static final byte CAM_WING = 100;      // 100..107: kanat indeksi = skill - CAM_WING
	public static final byte CAM_HOOK_REL = 108;   // kanca bırakıldı
	public static final byte PRISM_ORB_MODE = 61; // küre modu (hold=1, bırak=0)
	public static final byte PRISM_BLADES_SWING = 62;
	public static final byte PRISM_BLADES_GUARD = 63;
	public static final byte SOL_SWING = 70;
	public static final byte SOL_FOCUS = 71;
	public static final byte SOL_CHARGE = 72;
	public static final byte SOL_STEER_L = 73;    // sola yönlendirme
	public static final byte SOL_STEER_R = 74;    // sağa yönlendirme

	public static final Type<SkillHoldMessage> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("u_", "skill_hold"));
	/**
	 * The two fields are written and read in the same order: the skill byte, then the held
	 * boolean.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, SkillHoldMessage> STREAM_CODEC = StreamCodec.of(
			(buf, m) -> {
				buf.writeByte(m.skill());
				buf.writeBoolean(m.held());
			},
			buf -> new SkillHoldMessage(buf.readByte(), buf.readBoolean()));

	@Override
	public Type<SkillHoldMessage> type() {
		return TYPE;
	}

	public static void handleData(SkillHoldMessage message, final IPayloadContext context) {
		// Packets arriving on the client are ignored; this payload only acts on the server.
		if (context.flow() != PacketFlow.SERVERBOUND)
			return;
		// Deferred to the main thread so the procedures run in step with the game tick rather than
		// on the network thread.
		context.enqueueWork(() -> {
			Player p = context.player();
			// Nothing happens if the context player is not a ServerPlayer.
			if (p instanceof ServerPlayer sp) {
				// Exact codes are tested before the two ranges. A code that matches no branch, for
				// example 6, falls through with no call.
				if (message.skill() == INFERNO_TORRENT) {
					InfernoTorrentProcedure.onHoldInput(sp, message.held());
				} else if (message.skill() == BACKDRAFT) {
					BackdraftProcedure.onHoldInput(sp, message.held());
				} else if (message.skill() == WILDFIRE) {
					WildfireProcedure.onHoldInput(sp, message.held());
				} else if (message.skill() == DOOMSUN) {
					DoomsunProcedure.onHoldInput(sp, message.held());
				} else if (message.skill() == HELLFIRE) {
					HellfireRingProcedure.onHoldInput(sp, message.held());
				} else if (message.skill() == LIFTOFF) {
					LiftoffProcedure.onHoldInput(sp, message.held());
				} else if (message.skill() == PRISM_VOLLEY) {
					PrismVolleyProcedure.onHoldInput(sp, message.held());
				} else if (message.skill() == PRISM_ORB_MODE) {
					// hold=1, bırak=0
					PrismOrbProcedure.setMode(sp, message.held() ? 1 : 0);
				} else if (message.skill() == PRISM_BLADES_SWING) {
					// Swing inputs ignore held, so both press and release packets call
					// onSwingInput.
					PrismBladesProcedure.onSwingInput(sp);
				} else if (message.skill() == PRISM_BLADES_GUARD) {
					PrismBladesProcedure.onGuardInput(sp, message.held());
				} else if (message.skill() == SOL_SWING) {
					SpiritHandsProcedure.onSwingInput(sp);
				} else if (message.skill() == SOL_FOCUS) {
					FocusProcedure.onHoldInput(sp, message.held());
				} else if (message.skill() == SOL_CHARGE) {
					SpiralFistProcedure.onHoldInput(sp, message.held());
				} else if (message.skill() == CAM_HOLD) {
					CamaraCore.onHold(sp, message.held());
				} else if (message.skill() == CAM_HOOK_REL) {
					RootHookProcedure.release(sp);
				} else if (message.skill() >= CAM_WING && message.skill() < CAM_WING + 8) {
					CinderWingsProcedure.onWingInput(sp, message.skill() - CAM_WING, message.held());
				} else if (message.skill() == BOLT_HOLD) {
					BoltCore.onHold(sp, message.held());
				} else if (message.skill() == SOL_STEER_L || message.skill() == SOL_STEER_R) {
					// Both steer codes share one call; the boolean is true for SOL_STEER_L and
					// false for SOL_STEER_R.
					RushdownProcedure.onSteer(sp, message.skill() == SOL_STEER_L, message.held());
				} else if (message.skill() >= LIFTOFF_VAR && message.skill() < LIFTOFF_VAR + 24) {
					// held is not passed here, so a release packet for a variant code calls
					// onVariant just as a press does.
					LiftoffProcedure.onVariant(sp, message.skill() - LIFTOFF_VAR);
				}
			}
		});
	}

	public static void send(byte skill, boolean held) {
		// Meant to be called on the client; the server sends back no reply, and the result is only
		// what the chosen procedure does.
		PacketDistributor.sendToServer(new SkillHoldMessage(skill, held));
	}
}
