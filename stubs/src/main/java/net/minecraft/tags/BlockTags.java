// Stand-in for Minecraft's BlockTags (not served here): only what this mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> BASE_STONE_OVERWORLD = create("base_stone_overworld");
    public static final TagKey<Block> BEDS = create("beds");
    public static final TagKey<Block> CAMPFIRES = create("campfires");
    public static final TagKey<Block> CANDLES = create("candles");
    public static final TagKey<Block> CAULDRONS = create("cauldrons");
    public static final TagKey<Block> CAVE_VINES = create("cave_vines");
    public static final TagKey<Block> CLIMBABLE = create("climbable");
    public static final TagKey<Block> CROPS = create("crops");
    public static final TagKey<Block> DEEPSLATE_ORE_REPLACEABLES = create("deepslate_ore_replaceables");
    public static final TagKey<Block> DIRT = create("dirt");
    public static final TagKey<Block> FEATURES_CANNOT_REPLACE = create("features_cannot_replace");
    public static final TagKey<Block> FENCE_GATES = create("fence_gates");
    public static final TagKey<Block> FIRE = create("fire");
    public static final TagKey<Block> FLOWERS = create("flowers");
    public static final TagKey<Block> ICE = create("ice");
    public static final TagKey<Block> INCORRECT_FOR_WOODEN_TOOL = create("incorrect_for_wooden_tool");
    public static final TagKey<Block> LEAVES = create("leaves");
    public static final TagKey<Block> LOGS_THAT_BURN = create("logs_that_burn");
    public static final TagKey<Block> PLANKS = create("planks");
    public static final TagKey<Block> REPLACEABLE = create("replaceable");
    public static final TagKey<Block> REPLACEABLE_BY_TREES = create("replaceable_by_trees");
    public static final TagKey<Block> SAND = create("sand");
    public static final TagKey<Block> SAPLINGS = create("saplings");
    public static final TagKey<Block> SMALL_FLOWERS = create("small_flowers");
    public static final TagKey<Block> SNOW = create("snow");
    public static final TagKey<Block> TERRACOTTA = create("terracotta");
    public static final TagKey<Block> WOODEN_DOORS = create("wooden_doors");
    public static final TagKey<Block> WOODEN_FENCES = create("wooden_fences");
    public static final TagKey<Block> WOODEN_SLABS = create("wooden_slabs");
    public static final TagKey<Block> WOODEN_STAIRS = create("wooden_stairs");
    public static final TagKey<Block> WOODEN_TRAPDOORS = create("wooden_trapdoors");
    public static final TagKey<Block> WOOL = create("wool");
    public static final TagKey<Block> WOOL_CARPETS = create("wool_carpets");

    private BlockTags() {
    }

    private static TagKey<Block> create(String id) {
        return TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(id));
    }
}
