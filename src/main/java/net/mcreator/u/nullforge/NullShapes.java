package net.mcreator.u.nullforge;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Shapes that can be pressed out of the 5x5 grid, each yielding a Null item.
 *
 * <p>Bitmask layout: bit {@code i} is cell {@code (row = i / 5, col = i % 5)}.
 */
public enum NullShapes {
    /**
     * Enum order is the tie-break in match() and defines the byIndex numbering, so reordering
     * changes both.
     */
    BLADE(NullForgeRegistry.NULL_BLADE, 1,
            "..#..", "..#..", "..#..", ".###.", "..#.."),
    TRIDENT(NullForgeRegistry.NULL_TRIDENT, 1,
            "#.#.#", "#.#.#", "#####", "..#..", "..#.."),
    SPEAR(NullForgeRegistry.NULL_SPEAR, 1,
            "..#..", ".###.", "..#..", "..#..", "..#.."),
    /**
     * Rows shorter than five characters leave their remaining columns empty.
     */
    HAMMER(NullForgeRegistry.NULL_HAMMER, 1,
            "###", "###", ".#.", ".#.", ".#."),
    ARROWS(NullForgeRegistry.NULL_ARROW, 4,
            "..###", "...##", "..#.#", ".#...", "#....");

    public static final int WATER_COST = 250;
    public static final int LAVA_COST = 250;
    /** Null cost per filled cell (see {@link #nullCost()}). */
    public static final int NULL_PER_CELL = 50;

    /** All 25 grid bits set. */
    public static final int ALL = (1 << 25) - 1;

    private final Supplier<? extends Item> item;
    public final int count;
    /** The pose exactly as drawn, normalised to the grid's top-left. */
    public final int mask;
    /** The horizontal mirror — accepted as the same shape by {@link #match}. */
    public final int mirrored;
    public final int cells;

    NullShapes(Supplier<? extends Item> item, int count, String... rows) {
        this.item = item;
        this.count = count;
        int bits = 0;
        for (int r = 0; r < rows.length; r++)
            for (int c = 0; c < rows[r].length(); c++)
                if (rows[r].charAt(c) == '#')
                    bits |= 1 << (r * 5 + c);
        this.mask = normalize(bits);
        // The raw bits are mirrored and then normalised, so the mirror is also anchored top-left
        // rather than keeping the flipped offset.
        this.mirrored = normalize(mirror(bits));
        this.cells = Integer.bitCount(bits);
    }

    public ItemStack result() {
        return new ItemStack(item.get(), count);
    }

    /** The pressing cost in Null: {@link #NULL_PER_CELL} per filled cell. */
    public int nullCost() {
        // BLADE has 7 filled cells, so it costs 7 * 50 = 350.
        return cells * NULL_PER_CELL;
    }

    static int mirror(int bits) { // (r,c) -> (r, 4-c)
        int out = 0;
        for (int i = 0; i < 25; i++)
            if (((bits >> i) & 1) != 0) {
                int r = i / 5, c = i % 5;
                // For example, cell (1,0), bit 5, maps to (1,4), bit 9.
                out |= 1 << (r * 5 + (5 - 1 - c));
            }
        return out;
    }

    /** Shifts the mask so its bounding box starts at the grid's top-left. */
    static int normalize(int bits) {
        if (bits == 0) return 0;
        // Five is beyond any row or column, and the zero-mask case has already returned, so both
        // minimums always drop to a real cell.
        int minR = 5, minC = 5;
        for (int i = 0; i < 25; i++)
            if (((bits >> i) & 1) != 0) {
                minR = Math.min(minR, i / 5);
                minC = Math.min(minC, i % 5);
            }
        int out = 0;
        for (int i = 0; i < 25; i++)
            if (((bits >> i) & 1) != 0) {
                // SPEAR's topmost cell at (0,2), bit 2, shifts by minC = 1 to (0,1), bit 1.
                int r = i / 5 - minR, c = i % 5 - minC;
                out |= 1 << (r * 5 + c);
            }
        return out;
    }

    /** Which pose the unbroken cells form, if any — the first match wins, so the enum
     *  order is also the tie-break preference. The kept cells must be exactly one of
     *  the poses (or its mirror), anywhere on the grid. */
    public static NullShapes match(int broken) {
        // The set bits of broken are the removed cells. Breaking all 25 cells leaves nothing,
        // which matches no shape.
        int kept = normalize(~broken & ALL);
        if (kept == 0) return null;
        for (NullShapes s : values())
            if (kept == s.mask || kept == s.mirrored) return s;
        return null;
    }

    public static NullShapes byIndex(int i) {
        // Out-of-range indices give null rather than throwing.
        return i >= 0 && i < values().length ? values()[i] : null;
    }
}
