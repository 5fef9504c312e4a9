/*
 * Runs Backdraft as per-player server-side state: togglePassive creates or refreshes a Draw in
 * ACTIVE, and the post player-tick handler advances it. Each tick spends an accumulated emission
 * rate on spawning wisps from scanned block sources and nearby burning entities, steps the wisps
 * toward the player's hands, and queues a heal for every fourth arrival. A draw ends when input is
 * released, holding lapses, or the player dies or turns spectator. stop turns the flying wisps
 * into falling ones, and the record stays in ACTIVE until those and any pending heals finish.
 * Logout, dimension change, server stop and interrupt discard the record.
 */
package net.mcreator.u.procedures;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.u.fx.SkillFx;
import net.mcreator.u.fx.client.BackdraftClient;
import net.mcreator.u.skill.SkillUse;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Anastasia — Backdraft.
 *
 * <p>While held, flames are drawn out of nearby fire sources and burning entities and fly to the
 * player's hands. Every four flames that arrive restore 1 HP after a short delay. Sources wear
 * down and are removed or doused once their budget is used up. When the draw ends, the remaining
 * flames fall and may set fire where they land.</p>
 */
public class BackdraftProcedure {
	/** Ramp from trickle to full over this many ticks (6s). */
	public static final int RAMP_TICKS = 120;
	/** Drawn-flame rate at ramp start / full. */
	public static final double RATE_MIN = 0.15;
	/**
	 * Rate is wisps per tick added to emitAcc: 0.15 at ramp 0, about one wisp every seven ticks,
	 * and 1.3 at full ramp.
	 */
	public static final double RATE_MAX = 1.3;
	/** Flight speed at ramp start / full (blocks per tick). */
	public static final double SPEED_MIN = 0.10;
	public static final double SPEED_MAX = 0.55;
	public static final int SPIRAL_TICKS = 12;
	/**
	 * Period, counted on d.age, at which effect id 55 is resent while the draw runs.
	 */
	public static final int SYNC_INTERVAL = 10;

	/**
	 * Cap on in-flight wisps; emission pauses while the list is this large.
	 */
	public static final int MAX_WISPS = 140;
	/**
	 * Every fourth arrival on the hands schedules 1 HP of healing 12 ticks later.
	 */
	private static final int FLAMES_PER_HEAL = 4;

	// consumption budgets per source
	private static final int BUDGET_FIRE = 2;
	private static final int BUDGET_TORCH = 2;
	private static final int BUDGET_CAMPFIRE = 6;
	/**
	 * Fire ticks removed from a burning entity for each wisp it gives, floored at zero.
	 */
	private static final int ENTITY_FIRE_PER_WISP = 40;
	/** Ticks without a hold refresh before the draw stops. */
	private static final int HOLD_TIMEOUT = 30;
	/**
	 * Movement factor passed to LuminexSkillMovement.hold under MOVE_KEY while drawing; stop
	 * releases it.
	 */
	private static final double SPEED_FACTOR = 0.45;
	private static final String MOVE_KEY = "backdraft";

	/**
	 * Per-player draw state. It outlives the draw itself while falling flames or heals remain, and
	 * is reused if the skill restarts in that window.
	 */
	private static final class Draw {
		final List<BackdraftSim.Wisp> wisps = new ArrayList<>();
		final List<BackdraftSim.Wisp> falling = new ArrayList<>();
		BackdraftSim.Field field;
		long fieldTick = -100;
		final List<BlockPos> sources = new ArrayList<>();
		/**
		 * used counts visits per block toward its budget; ready and entityReady hold the game time
		 * before which a block, or an entity id, may not emit again.
		 */
		final Map<BlockPos, Integer> used = new HashMap<>();
		final Map<BlockPos, Long> ready = new HashMap<>();
		final Map<Integer, Long> entityReady = new HashMap<>();
		double emitAcc;
		int age;
		int arrived;
		long lastHold;
		/**
		 * Game times at which a pending 1 HP heal is due.
		 */
		final List<Long> heals = new ArrayList<>();
		boolean release;
		boolean ended;
		int key;
	}

	/**
	 * Keyed by player UUID. Entries are created only in the server branch of togglePassive and are
	 * advanced by the server tick.
	 */
	private static final Map<UUID, Draw> ACTIVE = new HashMap<>();

	static {
		// Registers the static @SubscribeEvent handlers when the class is initialized, so none of
		// them run before the class is first used.
		NeoForge.EVENT_BUS.register(BackdraftProcedure.class);
	}

	public static void togglePassive(Entity entityIn) {
		if (!(entityIn instanceof Player player))
			return;
		if (!SkillUse.allow(player, "ANASTASIA", "PASSIVE_1"))
			return;
		// On the client only a predicted start is shown; no Draw is created there.
		if (player.level().isClientSide()) {
			if (FMLEnvironment.dist.isClient())
				BackdraftClient.predictStart(player, InfernoTorrentProcedure.holdKeyIndex(player));
			return;
		}
		if (player.isSpectator() || !player.isAlive())
			return;
		long now = player.level().getGameTime();
		Draw d = ACTIVE.get(player.getUUID());
		// A running draw is only kept alive by moving lastHold forward, so repeated calls while
		// holding never restart the ramp.
		if (d != null && !d.ended) {
			d.lastHold = now; // refresh hold; engine stops after HOLD_TIMEOUT
			d.release = false;
			return;
		}
		// An ended record still in ACTIVE is reused: its falling flames, pending heals, wear
		// counts and arrival count are kept, while age, rate and hold state start fresh.
		if (d == null) {
			d = new Draw();
			ACTIVE.put(player.getUUID(), d);
		}
		d.ended = false;
		d.release = false;
		d.age = 0;
		d.emitAcc = 0;
		d.key = InfernoTorrentProcedure.holdKeyIndex(player);
		d.lastHold = now;
		LuminexSkillMovement.hold(player, MOVE_KEY, SPEED_FACTOR, false);
		SkillFx.onEntity(player, (byte) 54, Vec3.ZERO, d.key);
	}

	/** Holding refreshes the draw; letting go marks it for release on a following tick. */
	public static void onHoldInput(Player player, boolean held) {
		Draw d = ACTIVE.get(player.getUUID());
		if (d == null || d.ended)
			return;
		if (held)
			d.lastHold = player.level().getGameTime();
		else
			d.release = true;
	}

	/** Emission ramp curve. */
	public static double ramp(int age) {
		// Example: age 60 gives t = 0.5 and 0.5 * sqrt(0.5) ≈ 0.354, so the rate is ≈ 0.15 + 0.354
		// * 1.15 ≈ 0.56 and the speed ≈ 0.10 + 0.354 * 0.45 ≈ 0.26; from age 120 on the curve is
		// 1.
		double t = Mth.clamp(age / (double) RAMP_TICKS, 0, 1);
		return t * Math.sqrt(t);
	}

	/** Spawn anchor by source type. */
	public static Vec3 spawnPoint(BlockPos pos, int type) {
		// Example: a type 2 source at (10, 64, -3) anchors at (10.5, 64.62, -2.5); type 4 anchors
		// at the top face of the block.
		double y;
		switch (type) {
			case 1 -> y = 0.72;
			case 2 -> y = 0.62;
			case 3 -> y = 0.55;
			case 4 -> y = 1.0;
			default -> y = 0.35;
		}
		return new Vec3(pos.getX() + 0.5, pos.getY() + y, pos.getZ() + 0.5);
	}

	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		Player player = event.getEntity();
		if (player.level().isClientSide())
			return;
		Draw d = ACTIVE.get(player.getUUID());
		if (d == null)
			return;
		Level level = player.level();
		long now = level.getGameTime();

		// Falling flames and heals advance before the ended check, so they keep finishing after
		// the draw has stopped.
		tickFalling(player, d);
		tickHeals(player, d, now);

		if (d.ended) {
			if (d.falling.isEmpty() && d.heals.isEmpty())
				ACTIVE.remove(player.getUUID());
			return;
		}

		d.age++;
		// A release is honored only from age 4, so a tap shorter than four ticks still runs for
		// four ticks.
		boolean released = d.release && d.age >= 4;
		// Timeout example: with a lastHold of 1000, the draw keeps running through game time 1030
		// and stops at 1031.
		if (!player.isAlive() || player.isSpectator() || released || now - d.lastHold > HOLD_TIMEOUT) {
			stop(player, d);
			return;
		}

		if (d.age % SYNC_INTERVAL == 0)
			SkillFx.onEntity(player, (byte) 55, Vec3.ZERO, d.key);

		// rebuild the field around the chest when it moved (at most every 10 ticks) or every 20 ticks; rescan sources every second
		BlockPos chest = BlockPos.containing(player.getX(), player.getY() + 1.2, player.getZ());
		if (d.field == null || (now - d.fieldTick >= 10 && !d.field.center.equals(chest)) || now - d.fieldTick >= 20) {
			d.field = BackdraftSim.Field.build(level, chest);
			d.fieldTick = now;
		}
		// age % 20 == 1 puts the first scan on the first tick, then at ages 21, 41 and so on.
		if (d.age % 20 == 1) {
			d.sources.clear();
			BackdraftSim.scanSources(level, chest, d.sources, 600);
		}

		emit(player, d, now);

		// pursuit — one integration step per wisp per tick
		double speed = Mth.lerp(ramp(d.age), SPEED_MIN, SPEED_MAX);
		RandomSource r = level.random;
		Iterator<BackdraftSim.Wisp> it = d.wisps.iterator();
		while (it.hasNext()) {
			BackdraftSim.Wisp w = it.next();
			// step returns 1 for arrival at the hand on the wisp's side and 2 for a wisp dropped
			// without counting; any other value keeps it flying.
			int res = BackdraftSim.step(level, w, d.field, BackdraftSim.handTarget(player, w.side), speed, r);
			if (res == 1) { // arrived on the hand
				it.remove();
				// arrived is never reset on restart, so the four-flame count carries across draws
				// that share the same record.
				if (++d.arrived % FLAMES_PER_HEAL == 0)
					d.heals.add(now + 12);
			} else if (res == 2) {
				it.remove();
			}
		}
	}

	private static void emit(Player player, Draw d, long now) {
		Level level = player.level();
		RandomSource r = level.random;
		// Fractional rates accumulate, so a low rate spawns a wisp only every few ticks, and each
		// spawn subtracts 1.
		d.emitAcc += Mth.lerp(ramp(d.age), RATE_MIN, RATE_MAX);
		List<LivingEntity> burning = level.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(20),
				e -> e.isAlive() && e.isOnFire());
		int guard = 0;
		// guard caps attempts at 12 per tick, because picks that hit a cooldown continue without
		// spending emitAcc.
		while (d.emitAcc >= 1.0 && d.wisps.size() < MAX_WISPS && guard++ < 12) {
			int total = d.sources.size() + burning.size();
			// With no sources and no burning entities the backlog is dropped, so there is no burst
			// when a source appears.
			if (total == 0) {
				d.emitAcc = 0;
				break;
			}
			// The pick is uniform over blocks and entities together; indices past the block list
			// select an entity.
			int pick = r.nextInt(total);
			if (pick >= d.sources.size()) { // entity host
				LivingEntity e = burning.get(pick - d.sources.size());
				Long rd = d.entityReady.get(e.getId());
				if (rd != null && now < rd)
					continue;
				d.entityReady.put(e.getId(), now + BackdraftSim.SOURCE_COOLDOWN[5]);
				e.setRemainingFireTicks(Math.max(0, e.getRemainingFireTicks() - ENTITY_FIRE_PER_WISP));
				Vec3 c = e.getBoundingBox().getCenter();
				d.wisps.add(new BackdraftSim.Wisp(c, BackdraftSim.sideOf(player, c)));
				d.emitAcc -= 1.0;
				continue;
			}
			BlockPos pos = d.sources.get(pick);
			Long rd = d.ready.get(pos);
			if (rd != null && now < rd)
				continue;
			BlockState st = level.getBlockState(pos);
			if (!BackdraftSim.isSourceState(st) || !player.mayBuild() || !level.mayInteract(player, pos)) {
				// Removing by index shifts the later entries, which is harmless because pick is
				// drawn anew on each pass.
				d.sources.remove(pick); // no longer a usable source
				continue;
			}
			int type = BackdraftSim.sourceType(st);
			d.ready.put(pos, now + BackdraftSim.SOURCE_COOLDOWN[type]);
			Vec3 sp = spawnPoint(pos, type);
			d.wisps.add(new BackdraftSim.Wisp(sp, BackdraftSim.sideOf(player, sp)));
			d.emitAcc -= 1.0;
			consume(level, pos, st, type, d);
		}
		// Capping the backlog at 3 limits how many wisps one tick can release after ticks where
		// emission was blocked.
		if (d.emitAcc > 3)
			d.emitAcc = 3;
	}

	/** Wear a source down over visits; type 4 is never consumed. */
	private static void consume(Level level, BlockPos pos, BlockState st, int type, Draw d) {
		if (type == 4)
			return;
		// Budget example: a fire block (type 0) is removed on its second visit, and a candle block
		// whose CANDLES value is 3 is put out on its third.
		int wear = d.used.merge(pos, 1, Integer::sum);
		int budget = switch (type) {
			case 0 -> BUDGET_FIRE;
			case 1 -> BUDGET_TORCH;
			case 2 -> BUDGET_CAMPFIRE;
			default -> st.hasProperty(BlockStateProperties.CANDLES) ? st.getValue(BlockStateProperties.CANDLES) : 1;
		};
		if (wear < budget)
			return;
		// The wear entry is cleared, so a relit block starts with a fresh budget.
		d.used.remove(pos);
		switch (type) {
			case 0 -> level.removeBlock(pos, false);
			case 1 -> {
				level.removeBlock(pos, false);
				Block.popResource(level, pos, new ItemStack(Items.STICK));
			}
			// Only blocks with a LIT property are changed; others keep their state, though the
			// extinguish sound still plays.
			default -> { // douse: unlit, intact
				if (st.hasProperty(BlockStateProperties.LIT)) {
					level.setBlock(pos, st.setValue(BlockStateProperties.LIT, false), 11);
					level.gameEvent(null, GameEvent.BLOCK_CHANGE, pos);
				}
			}
		}
		level.playSound(null, pos, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.35f, 1.6f + level.random.nextFloat() * 0.3f);
	}

	private static void tickHeals(Player player, Draw d, long now) {
		Iterator<Long> it = d.heals.iterator();
		while (it.hasNext()) {
			// Heals due at or before now are applied; a due heal for a dead player is still
			// removed, without healing.
			if (it.next() > now)
				continue;
			it.remove();
			if (player.isAlive())
				player.heal(1.0f);
		}
	}

	private static void tickFalling(Player player, Draw d) {
		if (d.falling.isEmpty())
			return;
		Level level = player.level();
		Iterator<BackdraftSim.Wisp> it = d.falling.iterator();
		while (it.hasNext()) {
			BackdraftSim.Wisp w = it.next();
			int res = BackdraftSim.fall(level, w);
			// A wisp is removed when fall reports any nonzero result or after 200 ticks of
			// falling; only result 3 may place fire.
			if (res != 0 || w.age >= 200) {
				it.remove();
				if (res == 3) { // landed: place fire where it settled, only with permission
					BlockPos pos = BlockPos.containing(w.pos);
					if (player.mayBuild() && level.mayInteract(player, pos)
							&& BaseFireBlock.canBePlacedAt(level, pos, Direction.UP))
						level.setBlock(pos, BaseFireBlock.getState(level, pos), 11);
				}
			}
		}
	}

	private static void stop(Player player, Draw d) {
		if (d.ended)
			return;
		d.ended = true;
		LuminexSkillMovement.release(player, MOVE_KEY);
		// drawn flames fall
		for (BackdraftSim.Wisp w : d.wisps) {
			// Resetting age restarts the 200-tick fall limit, and scaling velocity by 0.3 slows
			// each flame as it starts to drop.
			w.age = 0;
			w.vel = w.vel.scale(0.3);
			d.falling.add(w);
		}
		d.wisps.clear();
		d.field = null;
		d.sources.clear();
		SkillFx.onEntity(player, (byte) 56, Vec3.ZERO, 0.0f);
		// A dead player's record is removed at once, which discards the flames just queued to
		// fall.
		if (!player.isAlive())
			ACTIVE.remove(player.getUUID());
	}

	@SubscribeEvent
	public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		ACTIVE.remove(event.getEntity().getUUID());
	}

	@SubscribeEvent
	public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		Draw d = ACTIVE.get(event.getEntity().getUUID());
		if (d != null)
			stop(event.getEntity(), d);
		// Removing the record right after stop drops its falling flames and heals, so they are
		// never ticked.
		ACTIVE.remove(event.getEntity().getUUID());
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// The map is static, so it is cleared here to keep records from carrying over into a later
		// server in the same process.
		ACTIVE.clear();
	}

	public static boolean using(Player p) {
		Draw d = ACTIVE.get(p.getUUID());
		// Records that are only finishing falling flames or heals count as not in use.
		return d != null && !d.ended;
	}

	/** Ends the draw at once, dropping the falling flames and pending heals. */
	public static void interrupt(Player player) {
		// Removing the record before stop means its queued falling flames and heals are discarded
		// rather than finished.
		Draw d = ACTIVE.remove(player.getUUID());
		if (d != null)
			stop(player, d);
	}
}
