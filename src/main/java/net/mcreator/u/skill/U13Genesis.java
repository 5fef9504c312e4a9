package net.mcreator.u.skill;

import net.mcreator.u.flare.SolarFlare;
import net.mcreator.u.procedures.AnastasiaSelectProcedure;
import net.mcreator.u.procedures.BoltbinderSelectProcedure;
import net.mcreator.u.procedures.CamaraSelectProcedure;
import net.mcreator.u.procedures.HelioseraSelectProcedure;
import net.mcreator.u.procedures.RedolantManSelectProcedure;
import net.mcreator.u.procedures.SolarionSelectProcedure;
import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * The U-13 genesis powers.
 *
 * <ul>
 *   <li><b>Give.</b> {@link #give} runs the select procedure of the power's
 *       character.</li>
 *   <li><b>Not power-less.</b> {@link #onLogin} tells a power-less player on
 *       first login when the next solar flare bursts; it never grants a power.</li>
 * </ul>
 */
public final class U13Genesis {
	/** Marks a player whose first login has been handled (saved into {@code PlayerPersisted}). */
	private static final String TAG = "u13_genesis";

	/** The six U-13 genesis powers. */
	public enum Power {
		/**
		 * Every constant is currently in the pool. The character keys must match the keys skills
		 * register under, e.g. SolarionSkills.ID for CrimsonSoul.
		 */
		AbsoluteFlight("REDOLANTMAN", true),
		Pyrokinesis("ANASTASIA", true),
		LightRefraction("HELIOSERA", true),
		LightningDominion("BOLTBINDER", true),
		CrimsonSoul("SOLARION", true),
		CinderRoot("CAMARA", true);

        /** The {@code character} key this power belongs to. */
        public final String character;

        /** Whether this power is in the genesis pool. */
        public final boolean inGenesisPool;

        Power(String character, boolean inGenesisPool) {
            this.character = character;
            this.inGenesisPool = inGenesisPool;
        }
    }

	private U13Genesis() {
	}

	/**
	 * On a player's first login, tell a power-less player when the next solar
	 * flare bursts (at most once per player).
	 */
	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		// Only server-side players are handled.
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		// The tag is written back at 422 so that a newly created compound is actually stored on
		// the player.
		CompoundTag kept = player.getPersistentData().getCompound("PlayerPersisted");
		if (kept.getBoolean(TAG))
			return;
		// The player is marked before the power check, so a player who already has a power is
		// flagged too and never gets the message later.
		kept.putBoolean(TAG, true);
		player.getPersistentData().put("PlayerPersisted", kept);
		if (U13Progress.hasPower(player))
			return;
		// Tell a power-less arrival when the solar flare next bursts.
		net.minecraft.server.MinecraftServer srv = player.getServer();
		// Without a server the countdown is formatted from 0 ticks.
		long t = srv == null ? 0L : SolarFlare.ticksUntilBurst(srv);
		player.sendSystemMessage(Component.translatable("u13.flare.powerless",
                Component.literal(SolarFlare.format(t)).withStyle(ChatFormatting.GOLD))
				.withStyle(ChatFormatting.GRAY));
	}

	/**
	 * Grant the given power by running its character's select procedure;
	 * Pyrokinesis is the fallback.
	 */
	public static void give(ServerPlayer player, Power power) {
		// Any constant without its own branch, Pyrokinesis today, falls through to the Anastasia
		// procedure. A new constant therefore needs a branch here.
		if (power == Power.AbsoluteFlight) {
			RedolantManSelectProcedure.execute(player);
		} else if (power == Power.LightRefraction) {
			HelioseraSelectProcedure.execute(player);
		} else if (power == Power.LightningDominion) {
			BoltbinderSelectProcedure.execute(player);
		} else if (power == Power.CrimsonSoul) {
			SolarionSelectProcedure.execute(player);
		} else if (power == Power.CinderRoot) {
			CamaraSelectProcedure.execute(player);
		} else {
			AnastasiaSelectProcedure.execute(player);
		}
	}

	/** Human-readable name for command output. */
	public static String displayName(Power power) {
        String name;
        // The default also catches any constant not listed, so a new power would display as
        // Pyrokinesis until it gets its own case.
        switch (power) {
            case AbsoluteFlight -> name = "Absolute Flight";
            case LightRefraction -> name = "Light Refraction";
            case LightningDominion -> name = "Lightning Dominion";
            case CrimsonSoul -> name = "Crimson Soul";
            case CinderRoot -> name = "Cinder Root";
            default -> name = "Pyrokinesis";
        }

        return name;
	}
}
