/*
 * Static registry of tailoring pattern pieces, filled once in the static block and only read
 * afterwards. Each piece ties an id to a lazily supplied result item, a category, a dye colour and
 * a fixed list of material needs. Lookups by id, lookups by category and the weighted roll all
 * read the insertion-ordered map, so their order follows the add calls. copyNeeds gives the
 * separate cost of copying a pattern.
 */
package net.mcreator.u.tailor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.mcreator.u.boltbinder.BoltbinderGear;
import net.mcreator.u.heliosera.HelioseraGear;
import net.mcreator.u.redolant.RedolantGear;
import net.mcreator.u.solarion.SolarionGear;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

/**
 * All pattern pieces, one per gear item, keyed by id. Ids are stored in scroll
 * data, so they act as save keys.
 */
public final class SuitPatterns {
	private SuitPatterns() {
	}

	public record Need(ItemLike item, int count) {
	}

	/**
	 * item is a supplier, so the gear item is only resolved when result is called.
	 */
	public record Piece(String id, Supplier<? extends ItemLike> item, PatternCategory category, DyeColor color, List<Need> needs) {
		/** The item this pattern produces. */
		public Item result() {
			return item.get().asItem();
		}
	}

	/**
	 * Insertion order fixes the order of all, of and the pieces roll chooses from, and it makes
	 * redolant_cape the first element of all.
	 */
	private static final Map<String, Piece> BY_ID = new LinkedHashMap<>();

	/** Registers a piece; needs are given as alternating item and count. */
	private static void add(String id, Supplier<? extends ItemLike> item, PatternCategory c, DyeColor color, Object... needs) {
		List<Need> list = new ArrayList<>();
		// needs must alternate an ItemLike and an Integer and have even length; otherwise the cast
		// or needs[i + 1] throws while the class initialises. For example, wool(RED), 6,
		// Items.STRING, 2 gives two Needs.
		for (int i = 0; i < needs.length; i += 2)
			list.add(new Need((ItemLike) needs[i], (Integer) needs[i + 1]));
		// A repeated id replaces the earlier piece.
		BY_ID.put(id, new Piece(id, item, c, color, List.copyOf(list)));
	}

	public static Item wool(DyeColor d) {
		// The switch covers every DyeColor constant, so each colour maps to its wool item.
		return switch (d) {
			case WHITE -> Items.WHITE_WOOL;
			case ORANGE -> Items.ORANGE_WOOL;
			case MAGENTA -> Items.MAGENTA_WOOL;
			case LIGHT_BLUE -> Items.LIGHT_BLUE_WOOL;
			case YELLOW -> Items.YELLOW_WOOL;
			case LIME -> Items.LIME_WOOL;
			case PINK -> Items.PINK_WOOL;
			case GRAY -> Items.GRAY_WOOL;
			case LIGHT_GRAY -> Items.LIGHT_GRAY_WOOL;
			case CYAN -> Items.CYAN_WOOL;
			case PURPLE -> Items.PURPLE_WOOL;
			case BLUE -> Items.BLUE_WOOL;
			case BROWN -> Items.BROWN_WOOL;
			case GREEN -> Items.GREEN_WOOL;
			case RED -> Items.RED_WOOL;
			case BLACK -> Items.BLACK_WOOL;
		};
	}

	/* ---- Gear patterns ------------------------------------------------------- */
	static {
		// Short aliases keep each add call on one line. The colour given to each piece is also the
		// dye copyNeeds charges, so heliosera_belt's YEL costs yellow dye.
		final var S = PatternCategory.SUIT;
		final var C = PatternCategory.CAPE;
		final var H = PatternCategory.HAND;
		final var W = PatternCategory.WAIST;
		final var HD = PatternCategory.HEAD;
		final DyeColor RED = DyeColor.RED, BLUE = DyeColor.BLUE, YEL = DyeColor.YELLOW,
				BLK = DyeColor.BLACK, LGR = DyeColor.LIGHT_GRAY;

		// Redolant
		add("redolant_cape", RedolantGear.CAPE, C, RED, wool(RED), 6, Items.GOLD_INGOT, 2, Items.STRING, 2);
		add("redolant_suit_chest", RedolantGear.SUIT_CHEST, S, BLUE, wool(BLUE), 6, wool(DyeColor.WHITE), 2, Items.LEATHER, 2);
		add("redolant_suit_legs", RedolantGear.SUIT_LEGS, S, BLUE, wool(BLUE), 5, Items.STRING, 2);
		add("redolant_suit_boots", RedolantGear.SUIT_BOOTS, S, BLUE, wool(BLUE), 2, Items.LEATHER, 3, Items.GOLD_NUGGET, 2);
		add("redolant_bracers", RedolantGear.BRACERS, H, RED, wool(RED), 1, Items.GOLD_INGOT, 2);
		add("redolant_belt", RedolantGear.BELT, W, YEL, Items.LEATHER, 2, Items.GOLD_INGOT, 1);

		// Heliosera
		add("heliosera_cape", HelioseraGear.CAPE, C, YEL, wool(YEL), 6, Items.GOLD_NUGGET, 4, Items.GLASS_PANE, 2);
		add("heliosera_suit_chest", HelioseraGear.SUIT_CHEST, S, BLK, wool(BLK), 5, wool(YEL), 2, Items.GOLD_NUGGET, 3);
		add("heliosera_suit_legs", HelioseraGear.SUIT_LEGS, S, BLK, wool(BLK), 5, wool(YEL), 1, Items.STRING, 2);
		add("heliosera_suit_boots", HelioseraGear.SUIT_BOOTS, S, BLK, wool(BLK), 2, Items.LEATHER, 2, Items.GOLD_NUGGET, 2);
		add("heliosera_gloves", HelioseraGear.GLOVES, H, YEL, wool(YEL), 1, Items.LEATHER, 2, Items.GOLD_NUGGET, 2);
		add("heliosera_belt", HelioseraGear.BELT, W, YEL, Items.LEATHER, 2, Items.GOLD_INGOT, 1, wool(YEL), 1);

		// Boltbinder
		add("boltbinder_suit_chest", BoltbinderGear.SUIT_CHEST, S, LGR, wool(LGR), 5, Items.IRON_INGOT, 2, Items.COPPER_INGOT, 2);
		add("boltbinder_suit_legs", BoltbinderGear.SUIT_LEGS, S, BLK, wool(BLK), 5, wool(DyeColor.GRAY), 1, Items.STRING, 2);
		add("boltbinder_suit_boots", BoltbinderGear.SUIT_BOOTS, S, BLK, wool(BLK), 2, Items.LEATHER, 3, Items.COPPER_INGOT, 1);
		add("boltbinder_bracers", BoltbinderGear.BRACERS, H, BLK, wool(BLK), 1, Items.IRON_INGOT, 2, Items.COPPER_INGOT, 1);
		add("boltbinder_belt", BoltbinderGear.BELT, W, BLK, Items.LEATHER, 2, wool(BLK), 1, Items.IRON_INGOT, 1);

		// Solarion
		add("solarion_gi_chest", SolarionGear.GI_CHEST, S, BLUE, wool(BLUE), 6, wool(RED), 2, Items.STRING, 2);
		add("solarion_gi_pants", SolarionGear.GI_PANTS, S, BLUE, wool(BLUE), 5, Items.STRING, 1);
		add("solarion_tabi", SolarionGear.TABI, S, BLK, wool(BLK), 2, Items.STRING, 2, wool(RED), 1);
		add("solarion_wraps", SolarionGear.WRAPS, H, RED, wool(RED), 2, Items.STRING, 3);
		add("solarion_headband", SolarionGear.HEADBAND, HD, BLUE, wool(BLUE), 2, Items.STRING, 1);
		add("solarion_sash", SolarionGear.SASH, W, RED, wool(RED), 3, Items.STRING, 1);
	}

	public static Piece get(String id) {
		// A null or unregistered id gives null, which PatternScrollItem treats as a pieceless
		// scroll.
		return id == null ? null : BY_ID.get(id);
	}

	public static List<Piece> all() {
		return List.copyOf(BY_ID.values());
	}

	public static List<Piece> of(PatternCategory c) {
		// Builds a new filtered list on each call, in registration order.
		return BY_ID.values().stream().filter(p -> p.category() == c).toList();
	}

	/** Picks a category by weight, then a piece within it. Categories with no
	 *  pieces are skipped. */
	public static Piece roll(RandomSource rnd) {
		// With the pieces registered above, all five categories are non-empty, so total is
		// 30+28+16+19+7 = 100.
		int total = 0;
		for (PatternCategory c : PatternCategory.values())
			if (!of(c).isEmpty())
				total += c.weight;
		// nextInt needs a positive bound, so at least one category must have pieces.
		int r = rnd.nextInt(total);
		for (PatternCategory c : PatternCategory.values()) {
			List<Piece> ps = of(c);
			if (ps.isEmpty())
				continue;
			// Weights are subtracted in enum order until r goes negative: r 0-29 picks WAIST,
			// 30-57 HAND, 58-73 HEAD, 74-92 SUIT and 93-99 CAPE. For example, r = 60 leaves 30,
			// then 2, then -14, so HEAD is chosen. The piece within the category is then picked
			// uniformly.
			if ((r -= c.weight) < 0)
				return ps.get(rnd.nextInt(ps.size()));
		}
		return all().get(0);
	}

	/** The copy cost: a sheet of paper, ink, and the piece's own dye. */
	public static List<Need> copyNeeds(Piece p) {
		// Each copy costs one paper, one ink sac and one dye of the piece's colour, whatever the
		// piece's own needs list contains.
		return List.of(new Need(Items.PAPER, 1), new Need(Items.INK_SAC, 1), new Need(DyeItem.byColor(p.color()), 1));
	}
}
