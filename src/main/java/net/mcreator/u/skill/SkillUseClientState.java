package net.mcreator.u.skill;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.player.Player;

/**
 * Client-side mirror of the server's cooldown/charge/busy state, fed by
 * {@link SkillStateMessage} snapshots and used to predict button availability
 * the same way the server will judge the press.
 *
 * <p>Remaining times are converted to the local {@link #clock} on receipt, so a
 * snapshot decays locally until the next one arrives.
 *
 * <p>To hide the snapshot round-trip delay, an allowed press is predicted
 * locally: a short-lived {@link #PREDICTED} busy holds until a snapshot reports
 * the skill running or on cooldown, or until it expires.
 */
public final class SkillUseClientState {
	private SkillUseClientState() {
	}

	/** One skill's predicted state. */
	public static final class Slot {
		/** Server says this skill is currently running. */
		public boolean engaged;
		/** Server says this skill holds the Blocking prong. */
		public boolean blocking;
		/** Server says this skill is latched on. */
		public boolean on;
		/** Server says charge-recovery lockout is active. */
		public boolean recovering;
		/** Absolute local-{@link #clock} tick the cooldown expires. */
		public long cdEnd;
		/** Total cooldown length, for the full cooldown bar. */
		public int cdTotal;
		/** 0–1 charge fraction, or -1 for a non-charge skill. */
		public float charge = -1f;
		/** Integer charges left, or -1 for a non-stackable skill. */
		public int stacks = -1;
	}

	/**
	 * Character the slots and predictions belong to; a snapshot for any other character wipes both
	 * maps before it is applied.
	 */
	private static String character = "";
	private static final Map<String, Slot> SLOTS = new HashMap<>();

	/**
	 * Locally-predicted id → local clock it stays "busy" until. Lets a skill's own
	 * passes chain freely while still blocking a <em>different</em> skill against them.
	 */
	private static final Map<String, Long> PREDICTED = new HashMap<>();
	/** How long a predicted busy holds, in local-{@link #clock} ticks. */
	private static final int PREDICT_TICKS = 10;
	/** Client tick counter; the timebase for {@link Slot#cdEnd}, advanced by {@link #tickClock}. */
	private static long clock;

	public static void tickClock() {
		clock++;
	}

	public static long clock() {
		return clock;
	}

	/** Apply a snapshot from the server. */
	static void apply(Player p, SkillStateMessage m) {
		if (p == null)
			return;
		long now = clock;
		// A character switch clears slots and predictions so the previous kit's cooldowns or busy
		// flags never reach allow checks for the new one.
		if (!m.character().equals(character)) {
			SLOTS.clear();
			PREDICTED.clear();
			character = m.character();
		}
		for (SkillStateMessage.Entry e : m.entries()) {
			Slot s = SLOTS.computeIfAbsent(e.id(), k -> new Slot());
			s.engaged = (e.flags() & 1) != 0;
			s.blocking = (e.flags() & 2) != 0;
			s.on = (e.flags() & 4) != 0;
			s.recovering = (e.flags() & 8) != 0;
			s.stacks = e.stacks();
			// Remaining ticks become an absolute local end, e.g. now 500 and left 40 gives cdEnd
			// 540. A left of 0 pulls a future end back to now, while an end already past stays as
			// it is.
			if (e.left() > 0)
				s.cdEnd = now + e.left();
			else if (s.cdEnd > now)
				s.cdEnd = now;
			s.cdTotal = e.total();
			// Charge arrives as a whole percent, so 75 becomes 0.75. Any negative value marks a
			// non-charge skill as -1.
			s.charge = e.charge() < 0 ? -1f : e.charge() / 100f;
			// Release a prediction once the server reports the slot running or on cooldown;
			// otherwise it is left to expire.
			if (s.engaged || e.left() > 0)
				PREDICTED.remove(e.id());
		}
		// An absent entry leaves its slot alone; a fully empty snapshot clears every slot.
		if (m.entries().isEmpty())
			SLOTS.clear();
	}

	public static String character() {
		return character;
	}

	public static Map<String, Slot> slots() {
		return Collections.unmodifiableMap(SLOTS);
	}

	/** Does {@code id} carry a live, locally-predicted busy? */
	public static boolean predicted(Player p, String id) {
		Long t = PREDICTED.get(id);
		// Expiry is exclusive: a prediction put at clock 100 holds through 109 and lapses at 110.
		if (t == null || !(clock < t)) {
			return false;
		}
		return true;
	}

	/** Will another held skill's Blocking prong count against {@code id}? */
	public static boolean othersBusy(Player p, String id) {
		for (Map.Entry<String, Slot> o : SLOTS.entrySet()) {
			if (o.getKey().equals(id))
				continue;
			if (o.getValue().blocking || predicted(p,o.getKey())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Client mirror of the allow rule, used to predict the server's pass/hold
	 * verdict. An engaged or predicted slot always allows; otherwise this one's
	 * own readiness plus the other skills' busy prongs, with the kit's pairwise
	 * compatible pairs carved out. An allowed pass is predicted busy at once.
	 */
	static boolean allow(Player p, String ch, String id) {
		// A press for another character, or for a slot no snapshot has reported, is let through so
		// the server makes the call.
		if (!ch.equals(character))
			return true;
		Slot s = SLOTS.get(id);
		if (s == null)
			return true;
		long now = clock;
		// The recovery lockout is checked before engaged, so it blocks even a running skill's own
		// passes.
		if (s.recovering)
			return false;
		if (s.engaged || predicted(p,id))
			return true;
		// Own readiness: stack-based when stackable, else the cooldown.
		boolean own;
		// A stackable skill with 0 stacks passes only when it is gated and shift is held. A
		// non-stackable skill waits for the clock to reach cdEnd.
		if (s.stacks >= 0)
			own = s.stacks != 0 || (SkillUse.isGated(ch, id) && p.isShiftKeyDown());
		else
			own = now >= s.cdEnd;
		if (!own)
			return false;
		// Other skills' busy prongs — real (server-reported) or still predicted — both count.
		for (Map.Entry<String, Slot> o : SLOTS.entrySet()) {
			if (o.getKey().equals(id))
				continue;
			boolean blk = o.getValue().blocking || predicted(p,o.getKey());
			if (blk && !SkillUse.isCompatible(ch, id, o.getKey()))
				return false;
		}
		// Hold a local busy prediction for PREDICT_TICKS; the server's cooldown is untouched.
		PREDICTED.put(id, now + PREDICT_TICKS);
		return true;
	}
}
