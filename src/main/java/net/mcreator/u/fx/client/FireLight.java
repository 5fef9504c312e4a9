package net.mcreator.u.fx.client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Light-block emitters for fire effects.
 *
 * Each key holds at most one placed light: a moving effect MOVES it by restoring the old block
 * and placing a new one, never by stacking. Keys are grouped by stream — {@code key / 4} is the
 * stream id.
 */
@OnlyIn(Dist.CLIENT)
public final class FireLight {
	public static final boolean ENABLED = true;

	private FireLight() {}

	/**
	 * The replaced block is kept so it can be put back when the light moves or dies.
	 */
	private record Placed(BlockPos pos, BlockState original, int level) {}

	// nodeId -> current claim
	private static final Map<Integer, Placed> PLACED = new HashMap<>();
	/** The level the current claims belong to. */
	private static ClientLevel owner;

	/**
	 * Move node {@code id}'s light to {@code pos} at {@code lightLevel}. {@code pos == null}
	 * extinguishes it. Cheap to call every frame: it only touches the world when the anchor cell
	 * or the level actually changes.
	 */
	public static void set(ClientLevel level, int id, @Nullable Vec3 pos, int lightLevel) {
		// Claims from another level are dropped without restoring, since their blocks are not in
		// this level.
		if (owner != level) { // world changed under us — drop claims from a level that no longer exists
			PLACED.clear();
			owner = level;
		}
		Placed old = PLACED.get(id);
		BlockPos target = pos == null ? null : findAir(level, BlockPos.containing(pos));

		// Same cell and same level means nothing to do, which keeps per-frame calls from touching
		// the world.
		if (old != null && target != null && old.pos.equals(target) && old.level == lightLevel) return;

		if (old != null) {
			restore(level, old);
			PLACED.remove(id);
		}
		// The old claim is removed first so this node's previous cell is not counted as taken. A
		// cell held by another node leaves this node dark.
		if (target != null && !isTaken(target)) {
			BlockState original = level.getBlockState(target);
			// Flag 18 is UPDATE_CLIENTS plus UPDATE_KNOWN_SHAPE: neighbours get no shape updates.
			level.setBlock(target, Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, lightLevel), 18);
			PLACED.put(id, new Placed(target, original, lightLevel));
		}
	}

	/** Stream {@code streamId} died — sweep all of its nodes still standing. */
	public static void clearStream(ClientLevel level, int streamId) {
		// Node ids are streamId*4 + 0..3 — sweep them all.
		Iterator<Map.Entry<Integer, Placed>> it = PLACED.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, Placed> e = it.next();
			// floorDiv keeps negative ids in the right stream: id -1 maps to stream -1, where
			// plain division would give 0.
			if (Math.floorDiv(e.getKey(), 4) == streamId) {
				// Entries from another level are forgotten without touching this level.
				if (owner == level) restore(level, e.getValue());
				it.remove();
			}
		}
	}

	public static void clearAll(@Nullable ClientLevel level) {
		if (level != null && owner == level) {
			for (Placed p : PLACED.values()) restore(level, p);
		}
		PLACED.clear();
		owner = null;
	}

	private static boolean isTaken(BlockPos pos) {
		for (Placed p : PLACED.values()) if (p.pos.equals(pos)) return true;
		return false;
	}

	/**
	 * A free cell to park a light block in — the given cell if it's air (or already ours), else
	 * the cell directly above it. A node that can find no room simply doesn't light.
	 */
	@Nullable
	private static BlockPos findAir(ClientLevel level, BlockPos pos) {
		// Unloaded chunks get no light rather than forcing a lookup there.
		if (!level.hasChunkAt(pos)) return null;
		if (!level.getBlockState(pos).isAir() && !isOurs(level, pos)) {
			BlockPos up = pos.above();
			if (level.getBlockState(up).isAir() || isOurs(level, up)) return up;
			return null;
		}
		return pos;
	}

	/** Is this our own live claim? Unmanaged light blocks are left alone. */
	private static boolean isOurs(ClientLevel level, BlockPos pos) {
		// A light block counts only if it is in PLACED, so light blocks this class did not place
		// are never reused or replaced.
		return level.getBlockState(pos).is(Blocks.LIGHT) && isTaken(pos);
	}

	private static void restore(ClientLevel level, Placed p) {
		// Only put the original block back while a light block still stands there.
		if (!level.hasChunkAt(p.pos) || !level.getBlockState(p.pos).is(Blocks.LIGHT)) return;
		level.setBlock(p.pos, p.original, 18);
	}
}
