package net.mcreator.u.pet;

import java.util.ArrayDeque;
import java.util.Arrays;

import net.minecraft.util.RandomSource;

/**
 * Drives which sprite layers compose the pup's face each frame. The face is an
 * {eye, mouth} pair of independent layers.
 *
 * Eye and mouth have separate idle timers, eyes blink on their own timer, and both
 * glide toward their current target one hop every couple of ticks along an
 * expression graph. An idle variety set wanders when nothing is happening.
 */
public final class KozFace {

	/** Eye layer names in index order (13). */
	public static final String[] EYES = { "soft", "happy", "open", "half", "line", "sleep", "squeeze", "wide",
			"sparkle", "sad", "angry", "wink", "dizzy" };
	/** Mouth layer names in index order (13). */
	public static final String[] MOUTHS = { "tiny", "smile", "flat", "sniff", "open_s", "grin", "pant", "yawn_s", "yawn",
			"o", "teeth", "frown", "cat" };

	// Stable indices into the arrays above, used to build targets directly.
	static final int E_SOFT = 0, E_HAPPY = 1, E_OPEN = 2, E_HALF = 3, E_LINE = 4, E_SLEEP = 5, E_SQUEEZE = 6,
			E_WIDE = 7, E_SPARKLE = 8, E_SAD = 9, E_ANGRY = 10, E_WINK = 11, E_DIZZY = 12;
	static final int M_TINY = 0, M_SMILE = 1, M_FLAT = 2, M_SNIFF = 3, M_OPEN = 4, M_GRIN = 5, M_PANT = 6,
			M_YAWN_S = 7, M_YAWN = 8, M_O = 9, M_TEETH = 10, M_FROWN = 11, M_CAT = 12;

	/** Shortest-path next hop on an undirected expression graph (uniform step time). */
	private static int[][] nextHop(int n, int[][] edges) {
		boolean[][] adj = new boolean[n][n];
		for (int[] e : edges) {
			adj[e[0]][e[1]] = true;
			adj[e[1]][e[0]] = true;
		}
		int[][] next = new int[n][n];
		for (int s = 0; s < n; s++) {
			int[] prev = new int[n];
			Arrays.fill(prev, -1);
			prev[s] = s;
			ArrayDeque<Integer> q = new ArrayDeque<>();
			q.add(s);
			while (!q.isEmpty()) {
				int c = q.poll();
				for (int j = 0; j < n; j++)
					if (adj[c][j] && prev[j] < 0) {
						prev[j] = c;
						q.add(j);
					}
			}
			for (int d = 0; d < n; d++) {
				// A target that is the source itself, or that cannot be reached, maps straight to
				// itself, so the glide jumps there in one step. Every node in both graphs below is
				// connected.
				if (d == s || prev[d] < 0) {
					next[s][d] = d;
					continue;
				}
				// Walk back from d until reaching the node whose parent is s; that node is the
				// first hop. Example: open(2) to soft(0) runs 2-3-0, so next[2][0] = 3.
				int b = d;
				while (prev[b] != s)
					b = prev[b];
				next[s][d] = b;
			}
		}
		return next;
	}

	// Allowed expression transitions (bidirectional). Glides follow the shortest
	// path over these edges.
	// @formatter:off
	private static final int[][] EYE_NEXT = nextHop(13, new int[][] {
			{0,1},{0,4},{0,3},{2,3},{3,4},{4,5},{0,5},{4,6},
			{1,6},{2,7},{2,8},{2,9},{3,9},{2,10},{2,11},{1,11},{3,12},{2,12}});
	private static final int[][] MOUTH_NEXT = nextHop(13, new int[][] {
			{0,1},{0,2},{0,3},{1,2},{1,3},{1,4},{2,4},{4,5},{4,6},{5,6},
			{4,7},{7,8},{0,7},{0,9},{4,9},{2,10},{2,11},{0,11},{1,12},{0,12}});
	// @formatter:on

	private int eye = E_OPEN, mouth = M_SMILE; // current shown layers
	private int eyeStep, mouthStep; // tick counters for the glide steps

	// idle-variety targets (eyes/mouths re-roll on their own rhythm)
	private int idleEye = E_OPEN, idleMouth = M_SMILE;
	private int idleEyeTimer = 80, idleMouthTimer = 120;

	private int blink, blinkIn = 40;

	/** Current "{eye}_{mouth}" layer pair -- the renderer draws these two layers. */
	public String key() {
		// Yields e.g. "open_smile". Both indices always stay within 0..12.
		return EYES[eye] + "_" + MOUTHS[mouth];
	}

	void tick(KozEntity k) {
		RandomSource rnd = k.getRandom();
		// --- idle variety rolls ---
		if (--idleEyeTimer <= 0) {
			float r = rnd.nextFloat();
			// Weights: open 66%, soft 14%, sparkle 10%, happy 6%, wink 4%. A wink is held only 12
			// ticks; the rest hold for 60..219.
			idleEye = r < 0.66f ? E_OPEN : r < 0.80f ? E_SOFT : r < 0.90f ? E_SPARKLE : r < 0.96f ? E_HAPPY : E_WINK;
			idleEyeTimer = idleEye == E_WINK ? 12 : 60 + rnd.nextInt(160);
		}
		if (--idleMouthTimer <= 0) {
			float r = rnd.nextFloat();
			// Weights: smile 45%, cat 25%, open 17%, tiny 13%. Each is held for 50..189 ticks.
			idleMouth = r < 0.45f ? M_SMILE : r < 0.70f ? M_CAT : r < 0.87f ? M_OPEN : M_TINY;
			idleMouthTimer = 50 + rnd.nextInt(140);
		}

		// --- pick target eye / mouth this frame ---
		int[] tgt = target(k);
		int te = tgt[0], tm = tgt[1];

		// blink overrides the resting eye on its own (fast) timer; only open/sparkle/sad eyes start a blink
		if ((te == E_OPEN || te == E_SPARKLE || te == E_SAD) && eye == te && blink == 0 && --blinkIn <= 0) {
			blink = 5;
			// 18% of blinks are followed by a quick second blink 8 ticks later; otherwise the next
			// one comes 45..114 ticks later.
			blinkIn = (rnd.nextFloat() < 0.18f) ? 8 : 45 + rnd.nextInt(70);
		}
		if (blink > 0) {
			// A 5-tick blink shows half, line, line, line, half. It ends on half, and the eye then
			// glides back to the target from there.
			int b = blink--;
			eye = (b == 5 || b == 1) ? E_HALF : E_LINE;
			if (blink == 0)
				eye = E_HALF;
		} else if (eye != te && ++eyeStep >= 2) {
			// glide eye one hop along the path toward target (~2 ticks/hop)
			eyeStep = 0;
			eye = EYE_NEXT[eye][te];
		}
		// mouth glides independently
		if (mouth != tm && ++mouthStep >= 2) {
			mouthStep = 0;
			mouth = MOUTH_NEXT[mouth][tm];
		}
	}

	/** Action/state -> target {eyeIndex, mouthIndex}. */
	private int[] target(KozEntity k) {
		// Priority: death, then sleep, then petting, then the running action, then the states at
		// the bottom. The first match wins.
		int a = k.getAction(), t = k.actionAge;
		if (k.deathTime > 0)
			return new int[] { E_LINE, M_TINY };
		if (k.sleep > 0.55f)
			return new int[] { E_SLEEP, t % 200 < 100 ? M_TINY : M_CAT };
		if (k.pet > 0.25f) { // being petted
			return switch (k.getPetVariant()) {
				case 1 -> new int[] { E_HAPPY, M_OPEN };
				case 2 -> new int[] { E_OPEN, M_GRIN };
				case 3 -> new int[] { E_SOFT, M_CAT };
				case 4 -> new int[] { E_HALF, M_CAT };
				default -> new int[] { E_HAPPY, M_GRIN };
			};
		}
		switch (a) {
			case 1:
				// The eyes close to a line for 14 of every 42 ticks.
				return new int[] { (t / 14) % 3 == 2 ? E_LINE : E_HALF, M_SNIFF };
			case 2:
				return t < 10 ? new int[] { E_SQUEEZE, M_OPEN }
						: t < 14 ? new int[] { E_SQUEEZE, M_YAWN_S } : new int[] { E_HALF, M_FLAT };
			case 3:
				return new int[] { E_OPEN, M_GRIN };
			case 4:
				return t > 6 && t < 32 ? new int[] { E_LINE, M_YAWN } : new int[] { E_SQUEEZE, M_TINY };
			case 5:
				return new int[] { idleEye == E_SOFT ? E_SOFT : E_OPEN, idleMouth };
			case 6:
				return new int[] { E_SQUEEZE, M_OPEN };
			case 7:
				return t < 24 ? new int[] { E_OPEN, M_FLAT } : new int[] { E_WIDE, M_GRIN };
			case 8:
				return new int[] { E_SQUEEZE, M_FLAT };
			case 9:
				return new int[] { E_SOFT, M_OPEN };
			case 10:
				return new int[] { k.getEnergy() < 0.5f ? E_LINE : E_SOFT, M_CAT };
			case 11:
			case 12:
				return new int[] { E_OPEN, M_O };
			case 13:
				return new int[] { E_OPEN, M_CAT };
			case 14:
				return new int[] { E_HAPPY, M_GRIN };
			case 15:
				return new int[] { (t / 20) % 2 == 0 ? E_HAPPY : E_WINK, M_GRIN };
			case 16:
				return new int[] { E_SPARKLE, t % 60 < 40 ? M_O : M_CAT };
			case 17:
				return new int[] { E_HAPPY, M_GRIN };
			case 18:
				return t < 14 ? new int[] { E_WIDE, M_O } : new int[] { E_OPEN, M_FLAT };
			case 19:
				return new int[] { E_ANGRY, M_TEETH };
			case 20:
				return new int[] { E_SPARKLE, M_CAT };
			case 21:
				return new int[] { E_OPEN, M_GRIN };
			case 22:
				return new int[] { E_WIDE, M_GRIN };
			case 23:
				return new int[] { E_DIZZY, M_OPEN };
			case 24:
				return t > 4 && t < 26 ? new int[] { E_LINE, M_YAWN } : new int[] { E_HALF, M_TINY };
			case 25:
				return new int[] { E_SPARKLE, M_GRIN };
			case 26:
				return t < 24 ? new int[] { E_SQUEEZE, M_FLAT } : t < 30 ? new int[] { E_SQUEEZE, M_OPEN }
						: new int[] { E_OPEN, M_GRIN };
			case 27:
				return new int[] { E_HAPPY, M_CAT };
			case 28:
				return new int[] { E_ANGRY, M_GRIN };
			case 30:
			case 31:
			case 32: // combo swipes
				return new int[] { E_ANGRY, M_TEETH };
			case 33:
			case 34:
				return new int[] { E_ANGRY, M_OPEN };
			case 35: // finisher
				return new int[] { E_SQUEEZE, M_GRIN };
			case 36:
				return new int[] { E_OPEN, M_TINY };
			case 37:
				return new int[] { E_HAPPY, M_SMILE };
			case 38:
				return new int[] { E_HAPPY, M_CAT };
			case 39:
				return new int[] { E_SPARKLE, M_CAT };
			case 40:
				return t < 12 ? new int[] { E_WIDE, M_O } : t < 26 ? new int[] { E_DIZZY, M_OPEN }
						: new int[] { E_WINK, M_CAT };
			case 41:
				return t < 18 ? new int[] { E_SPARKLE, M_O } : t < 30 ? new int[] { E_WIDE, M_GRIN }
						: new int[] { E_HALF, M_FLAT };
			case 42:
				return t < 14 ? new int[] { E_SQUEEZE, M_FLAT } : new int[] { E_DIZZY, M_TINY };
			case 43:
				return new int[] { E_HALF, M_FLAT };
			case 44:
				// For the first 40 ticks the mouth flaps open and closed every 4 ticks.
				return t < 40 ? new int[] { E_HAPPY, (t / 4) % 2 == 0 ? M_OPEN : M_TINY } : new int[] { E_SOFT, M_CAT };
			case 45:
				return t < 10 ? new int[] { E_OPEN, M_TINY } : new int[] { E_WIDE, M_O };
			case 46:
				return new int[] { (t / 18) % 2 == 0 ? E_OPEN : E_HALF, M_O };
			case 47:
				return new int[] { (t / 30) % 3 == 1 ? E_SPARKLE : E_OPEN, M_CAT };
			case 48:
				return new int[] { E_SPARKLE, M_SMILE };
			case 49:
				return new int[] { E_WINK, M_TINY };
			case 50:
				return new int[] { E_WIDE, M_O };
			// Action 0, action 29 and any unlisted action fall through to the state checks.
			default:
				break;
		}
		// states (when no action)
		if (k.getTargetId() >= 0)
			return new int[] { E_ANGRY, M_FLAT };
		if (k.isCarrying())
			return new int[] { idleEye == E_SOFT ? E_SOFT : E_OPEN, M_TINY };
		if (k.run > 0.4f)
			return new int[] { E_OPEN, M_PANT };
		if (k.mood(1) || k.mood(2))
			return new int[] { E_SAD, M_FROWN };
		if (k.mood(8))
			return new int[] { E_OPEN, M_FLAT };
		// Sparkle-grin shows only while the idle eye roll is open, so even this mood keeps
		// varying.
		if (k.mood(4) && idleEye == E_OPEN)
			return new int[] { E_SPARKLE, M_GRIN };
		return new int[] { idleEye, idleMouth }; // idle variety
	}
}
