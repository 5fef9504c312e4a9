/*
 * Holds the key names and default block ids for the "u_display" compound kept in an item's custom
 * data, plus helpers that classify block items. data reads a copy of that compound and with writes
 * one back. block and name turn a stored id into a Block, falling back to a default id when the
 * stored one is empty, malformed or unknown. The classifiers fullBlock, slab, pane and light all
 * go through blockOf and return false for items that are not blocks.
 */
package net.mcreator.u.display;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Vitrin malzemeleri: esyanin custom-data'sindaki {@code u_display} etiketinin anahtarlari,
 * varsayilan bloklar ve blok siniflandirma yardimcilari.
 */
public final class DisplayMaterials {
    private DisplayMaterials() {}

    // ── veri anahtarlari ──────────────────────────────────────────────────────────────────────────
    public static final String TAG = "u_display";
    /**
     * Keys inside the compound returned by data(); values are block id strings read with str and a
     * matching D_ default.
     */
    public static final String MAT = "mat";
    public static final String SLAB = "slab";
    public static final String TOP = "top";
    public static final String TOP_STRIPE = "top_stripe";
    public static final String BOT = "bot";
    public static final String BOT_STRIPE = "bot_stripe";
    public static final String PANE = "pane";
    public static final String LIGHT = "light";
    public static final String MANNEQUIN = "mannequin";
    public static final String BLOCK = "block";

    // ── varsayilan bloklar ────────────────────────────────────────────────────────────────────────
    public static final String D_MAT = "minecraft:oak_planks";
    public static final String D_SLAB = "minecraft:oak_slab";
    public static final String D_TOP = "minecraft:copper_block";
    public static final String D_STRIPE = "minecraft:gold_block";
    public static final String D_PANE = "minecraft:glass_pane";
    public static final String D_LIGHT = "minecraft:glowstone";
    /**
     * Same block as D_TOP.
     */
    public static final String D_PIPE = "minecraft:copper_block";

    // ── blok yardimcilari ─────────────────────────────────────────────────────────────────────────

    public static Block blockOf(ItemStack stack) {
        // Non-block items yield null; every classifier below handles that case.
        return stack.getItem() instanceof BlockItem bi ? bi.getBlock() : null;
    }

    /** Varlik/slab olmayan, varsayilan durumu tam kup modeli olan blok mu? */
    public static boolean fullBlock(ItemStack stack) {
        Block b = blockOf(stack);
        // Blocks with entities and slabs are rejected before their shape is checked.
        if (b == null || b instanceof EntityBlock || b instanceof SlabBlock) return false;
        BlockState st = b.defaultBlockState();
        // Uses an empty getter at the origin, so the result depends only on the block's default
        // state and not on any world.
        return st.getRenderShape() == RenderShape.MODEL
            && st.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
    }

    public static boolean slab(ItemStack stack) {
        // instanceof is false for null, so non-block items give false.
        return blockOf(stack) instanceof SlabBlock;
    }

    public static boolean pane(ItemStack stack) {
        Block b = blockOf(stack);
        // Matches by registry path suffix, so "glass_pane" and stained variants like
        // "red_stained_glass_pane" both count.
        return b != null && BuiltInRegistries.BLOCK.getKey(b).getPath().endsWith("glass_pane");
    }

    public static boolean light(ItemStack stack) {
        Block b = blockOf(stack);
        // A fixed set of six light blocks; any other block or non-block item gives false.
        return b == Blocks.GLOWSTONE || b == Blocks.SEA_LANTERN
            || b == Blocks.SHROOMLIGHT || b == Blocks.OCHRE_FROGLIGHT
            || b == Blocks.VERDANT_FROGLIGHT || b == Blocks.PEARLESCENT_FROGLIGHT;
    }

    public static String id(ItemStack stack) {
        Block b = blockOf(stack);
        // Non-block items report "minecraft:air" instead of null.
        return b == null ? "minecraft:air" : BuiltInRegistries.BLOCK.getKey(b).toString();
    }

    public static Block block(String id, String fallback) {
        // A null or empty id uses the fallback; tryParse gives null for a malformed id, which is
        // then treated like air.
        ResourceLocation rl = ResourceLocation.tryParse(id == null || id.isEmpty() ? fallback : id);
        Block b = rl == null ? Blocks.AIR : BuiltInRegistries.BLOCK.get(rl);
        // Unknown ids resolve to air in the block registry, so they, a stored "minecraft:air" and
        // malformed ids all switch to the fallback. The fallback is parsed strictly, e.g.
        // block("", D_MAT) gives oak planks.
        if (b == Blocks.AIR) b = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(fallback));
        return b;
    }

    public static String str(CompoundTag t, String key, String fallback) {
        // Only presence is checked; any stored value under the key is read with getString.
        return t.contains(key) ? t.getString(key) : fallback;
    }

    public static CompoundTag data(ItemStack stack) {
        // copyTag returns a copy, so changing the result does not change the stack until it is
        // passed to with(). A missing tag gives an empty compound.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
            .copyTag().getCompound(TAG);
    }

    public static ItemStack with(ItemStack stack, CompoundTag t) {
        // Replaces the whole u_display compound, keeps other custom-data keys, and changes the
        // given stack in place before returning it.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, root -> root.put(TAG, t));
        return stack;
    }

    /** Blok kimliginin gorunen adi; gecersizse yedek blogunki. */
    public static Component name(String id, String fallback) {
        // Goes through block(), so an invalid id shows the fallback block's name.
        return block(id, fallback).getName();
    }
}
