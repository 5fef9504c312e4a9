/*
 * Defines three shaped 3×3 crafting recipes whose ingredients are checked by material category
 * rather than fixed items, each turning the chosen materials into an item that records them. Every
 * matches first requires the input to be exactly 3×3, then reads cells by column and row through
 * at and compares cells by item only through same. assemble reads the same cells again and passes
 * their material ids to the result item's factory, and each recipe names its serializer from
 * DisplayRegistry.
 */
package net.mcreator.u.display;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

public final class DisplayRecipes {
    private DisplayRecipes() {
    }

    /**
     * Cells are row-major, so (x, y) = (2, 1) in a 3-wide grid is index 5.
     */
    static ItemStack at(CraftingInput in, int x, int y) {
        return in.getItem(x + y * in.width());
    }

    /**
     * Requires exactly 3×3; any other width or height fails every recipe here.
     */
    static boolean grid(CraftingInput in) {
        return in.width() == 3 && in.height() == 3;
    }

    /**
     * Compares item type only, ignoring count and any attached data.
     */
    static boolean same(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem();
    }

    /**
     * Expects the pattern B B B / B A B / S S S: one full-block item B, an armor stand A in the
     * centre, and a bottom row of one slab item S.
     */
    public static final class Mannequin extends CustomRecipe {
        public Mannequin(CraftingBookCategory category) {
            super(category);
        }

        @Override
        public boolean matches(CraftingInput in, Level level) {
            if (!grid(in)) {
                return false;
            }
            ItemStack base = at(in, 0, 0);
            ItemStack stripe = at(in, 0, 2);
            if (!DisplayMaterials.fullBlock(base) || !DisplayMaterials.slab(stripe)
                    || !at(in, 1, 1).is(Items.ARMOR_STAND)) {
                return false;
            }
            // The top row and the middle left and right cells must be the same item as the
            // top-left block, and the bottom row must all match the bottom-left slab.
            int[][] body = {{0, 0}, {1, 0}, {2, 0}, {0, 1}, {2, 1}};
            for (int[] p : body) {
                if (!same(at(in, p[0], p[1]), base)) {
                    return false;
                }
            }
            for (int x = 0; x < 3; x++) {
                if (!same(at(in, x, 2), stripe)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public ItemStack assemble(CraftingInput in, HolderLookup.Provider regs) {
            // The result records the block and slab ids taken from the top-left and bottom-left
            // cells.
            return MannequinItem.make(
                    DisplayMaterials.id(at(in, 0, 0)),
                    DisplayMaterials.id(at(in, 0, 2)));
        }

        @Override
        public boolean canCraftInDimensions(int w, int h) {
            return w >= 3 && h >= 3;
        }

        @Override
        public RecipeSerializer<?> getSerializer() {
            return DisplayRegistry.MANNEQUIN_RECIPE.get();
        }
    }

    /**
     * Matches eight identical full blocks around a pane in the centre.
     */
    public static final class Pipe extends CustomRecipe {
        public Pipe(CraftingBookCategory category) {
            super(category);
        }

        @Override
        public boolean matches(CraftingInput in, Level level) {
            if (!grid(in)) {
                return false;
            }
            ItemStack base = at(in, 0, 0);
            if (!DisplayMaterials.fullBlock(base) || !DisplayMaterials.pane(at(in, 1, 1))) {
                return false;
            }
            for (int y = 0; y < 3; y++) {
                for (int x = 0; x < 3; x++) {
                    // The centre holds the pane checked above, so the ring check skips it.
                    if (x == 1 && y == 1) {
                        continue;
                    }
                    if (!same(at(in, x, y), base)) {
                        return false;
                    }
                }
            }
            return true;
        }

        @Override
        public ItemStack assemble(CraftingInput in, HolderLookup.Provider regs) {
            // Passes the block id, the pane id and the constant 2 to the pipe factory.
            return SealedPipeItem.make(
                    DisplayMaterials.id(at(in, 0, 0)),
                    DisplayMaterials.id(at(in, 1, 1)),
                    2);
        }

        @Override
        public boolean canCraftInDimensions(int w, int h) {
            return w >= 3 && h >= 3;
        }

        @Override
        public RecipeSerializer<?> getSerializer() {
            return DisplayRegistry.PIPE_RECIPE.get();
        }
    }

    /**
     * Pattern F N F / P M P / F L F: four full blocks that may differ, a netherite ingot at top
     * centre, a matching pair of panes, a mannequin item in the centre and a light at bottom
     * centre.
     */
    public static final class Tank extends CustomRecipe {
        public Tank(CraftingBookCategory category) {
            super(category);
        }

        @Override
        public boolean matches(CraftingInput in, Level level) {
            if (!grid(in)) {
                return false;
            }
            return DisplayMaterials.fullBlock(at(in, 0, 0))
                    && at(in, 1, 0).is(Items.NETHERITE_INGOT)
                    && DisplayMaterials.fullBlock(at(in, 2, 0))
                    && DisplayMaterials.pane(at(in, 0, 1))
                    && same(at(in, 0, 1), at(in, 2, 1))
                    && at(in, 1, 1).is(DisplayRegistry.MANNEQUIN_ITEM.get())
                    && DisplayMaterials.fullBlock(at(in, 0, 2))
                    && DisplayMaterials.light(at(in, 1, 2))
                    && DisplayMaterials.fullBlock(at(in, 2, 2));
        }

        @Override
        public ItemStack assemble(CraftingInput in, HolderLookup.Provider regs) {
            // The ingot and the right pane are not stored; the corner blocks, left pane and light
            // are saved by id under fixed keys.
            CompoundTag tag = new CompoundTag();
            tag.putString("top", DisplayMaterials.id(at(in, 0, 0)));
            tag.putString("top_stripe", DisplayMaterials.id(at(in, 2, 0)));
            tag.putString("pane", DisplayMaterials.id(at(in, 0, 1)));
            tag.putString("bot", DisplayMaterials.id(at(in, 0, 2)));
            tag.putString("bot_stripe", DisplayMaterials.id(at(in, 2, 2)));
            tag.putString("light", DisplayMaterials.id(at(in, 1, 2)));
            CompoundTag mannequin = DisplayMaterials.data(at(in, 1, 1));
            // Fills a missing mat or slab with oak defaults, so the stored mannequin data always
            // carries both.
            if (!mannequin.contains("mat")) {
                mannequin.putString("mat", "minecraft:oak_planks");
            }
            if (!mannequin.contains("slab")) {
                mannequin.putString("slab", "minecraft:oak_slab");
            }
            tag.put("mannequin", mannequin);
            return NullTankItem.make(tag);
        }

        @Override
        public boolean canCraftInDimensions(int w, int h) {
            return w >= 3 && h >= 3;
        }

        @Override
        public RecipeSerializer<?> getSerializer() {
            return DisplayRegistry.TANK_RECIPE.get();
        }
    }
}
