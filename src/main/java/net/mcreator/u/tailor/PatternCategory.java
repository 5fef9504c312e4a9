package net.mcreator.u.tailor;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * The body slot a pattern belongs to.
 */
public enum PatternCategory {
	/**
	 * The weights sum to 100, so while every category has pieces WAIST wins 30 of 100 rolls. roll
	 * walks the categories in declaration order, so reordering them changes which category a given
	 * random number picks.
	 */
	WAIST("waist", 0xFFC2952F, 30, Items.YELLOW_DYE),
	HAND("hand", 0xFF8A9E6E, 28, Items.GREEN_DYE),
	HEAD("head", 0xFF6E3A5E, 16, Items.PURPLE_DYE),
	SUIT("suit", 0xFF2E3D6B, 19, Items.BLUE_DYE),
	CAPE("cape", 0xFF6B1A24, 7, Items.RED_DYE);

	public final String id;
	/** Packed ARGB colour of the scroll's ribbon. */
	public final int ribbon;
	/** Relative weight of this category when rolling a random pattern. */
	public final int weight;
	/** The dye associated with this category. */
	public final Item dye;

	PatternCategory(String id, int ribbon, int weight, Item dye) {
		this.id = id;
		this.ribbon = ribbon;
		this.weight = weight;
		this.dye = dye;
	}
}
