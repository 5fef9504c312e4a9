// Stand-in for Minecraft's Items (not served here): only what this mod calls, plus the items of a few common blocks.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

public final class Items {
    /**
     * Minecraft registers air with its own AirItem class; here it is a plain BlockItem.
     */
    public static final Item AIR = register("air", new BlockItem(Blocks.AIR, new Item.Properties()));
    public static final Item STONE = register("stone", new BlockItem(Blocks.STONE, new Item.Properties()));
    public static final Item GRASS_BLOCK = register("grass_block", new BlockItem(Blocks.GRASS_BLOCK,
            new Item.Properties()));
    public static final Item DIRT = register("dirt", new BlockItem(Blocks.DIRT, new Item.Properties()));
    public static final Item COARSE_DIRT = register("coarse_dirt", new BlockItem(Blocks.COARSE_DIRT,
            new Item.Properties()));
    public static final Item PODZOL = register("podzol", new BlockItem(Blocks.PODZOL, new Item.Properties()));
    public static final Item MYCELIUM = register("mycelium", new BlockItem(Blocks.MYCELIUM, new Item.Properties()));
    public static final Item COBBLESTONE = register("cobblestone", new BlockItem(Blocks.COBBLESTONE,
            new Item.Properties()));
    public static final Item OAK_PLANKS = register("oak_planks", new BlockItem(Blocks.OAK_PLANKS,
            new Item.Properties()));
    public static final Item BEDROCK = register("bedrock", new BlockItem(Blocks.BEDROCK, new Item.Properties()));
    public static final Item SAND = register("sand", new BlockItem(Blocks.SAND, new Item.Properties()));
    public static final Item GRAVEL = register("gravel", new BlockItem(Blocks.GRAVEL, new Item.Properties()));
    public static final Item OAK_LOG = register("oak_log", new BlockItem(Blocks.OAK_LOG, new Item.Properties()));
    public static final Item OAK_LEAVES = register("oak_leaves", new BlockItem(Blocks.OAK_LEAVES,
            new Item.Properties()));
    public static final Item GLASS = register("glass", new BlockItem(Blocks.GLASS, new Item.Properties()));
    public static final Item SANDSTONE = register("sandstone", new BlockItem(Blocks.SANDSTONE, new Item.Properties()));
    public static final Item OAK_SLAB = register("oak_slab", new BlockItem(Blocks.OAK_SLAB, new Item.Properties()));
    public static final Item COPPER_BLOCK = register("copper_block", new BlockItem(Blocks.COPPER_BLOCK,
            new Item.Properties()));
    public static final Item GOLD_BLOCK = register("gold_block", new BlockItem(Blocks.GOLD_BLOCK,
            new Item.Properties()));
    public static final Item BOOKSHELF = register("bookshelf", new BlockItem(Blocks.BOOKSHELF, new Item.Properties()));
    public static final Item TNT = register("tnt", new BlockItem(Blocks.TNT, new Item.Properties()));
    /**
     * Each wool item is added to the wool item tag by code when this class loads, while Minecraft
     * fills tags from data packs.
     */
    public static final Item WHITE_WOOL = register("white_wool", new BlockItem(Blocks.WHITE_WOOL,
            new Item.Properties()));
    public static final Item ORANGE_WOOL = register("orange_wool", new BlockItem(Blocks.ORANGE_WOOL,
            new Item.Properties()));
    public static final Item MAGENTA_WOOL = register("magenta_wool", new BlockItem(Blocks.MAGENTA_WOOL,
            new Item.Properties()));
    public static final Item LIGHT_BLUE_WOOL = register("light_blue_wool", new BlockItem(Blocks.LIGHT_BLUE_WOOL,
            new Item.Properties()));
    public static final Item YELLOW_WOOL = register("yellow_wool", new BlockItem(Blocks.YELLOW_WOOL,
            new Item.Properties()));
    public static final Item LIME_WOOL = register("lime_wool", new BlockItem(Blocks.LIME_WOOL, new Item.Properties()));
    public static final Item PINK_WOOL = register("pink_wool", new BlockItem(Blocks.PINK_WOOL, new Item.Properties()));
    public static final Item GRAY_WOOL = register("gray_wool", new BlockItem(Blocks.GRAY_WOOL, new Item.Properties()));
    public static final Item LIGHT_GRAY_WOOL = register("light_gray_wool", new BlockItem(Blocks.LIGHT_GRAY_WOOL,
            new Item.Properties()));
    public static final Item CYAN_WOOL = register("cyan_wool", new BlockItem(Blocks.CYAN_WOOL, new Item.Properties()));
    public static final Item PURPLE_WOOL = register("purple_wool", new BlockItem(Blocks.PURPLE_WOOL,
            new Item.Properties()));
    public static final Item BLUE_WOOL = register("blue_wool", new BlockItem(Blocks.BLUE_WOOL, new Item.Properties()));
    public static final Item BROWN_WOOL = register("brown_wool", new BlockItem(Blocks.BROWN_WOOL,
            new Item.Properties()));
    public static final Item GREEN_WOOL = register("green_wool", new BlockItem(Blocks.GREEN_WOOL,
            new Item.Properties()));
    public static final Item RED_WOOL = register("red_wool", new BlockItem(Blocks.RED_WOOL, new Item.Properties()));
    public static final Item BLACK_WOOL = register("black_wool", new BlockItem(Blocks.BLACK_WOOL,
            new Item.Properties()));
    /**
     * Minecraft's torch items are standing-and-wall block items tied to both the standing and the
     * wall block; these plain BlockItems name only the standing block.
     */
    public static final Item TORCH = register("torch", new BlockItem(Blocks.TORCH, new Item.Properties()));
    public static final Item SOUL_TORCH = register("soul_torch", new BlockItem(Blocks.SOUL_TORCH,
            new Item.Properties()));
    public static final Item SNOW = register("snow", new BlockItem(Blocks.SNOW, new Item.Properties()));
    public static final Item ICE = register("ice", new BlockItem(Blocks.ICE, new Item.Properties()));
    public static final Item SNOW_BLOCK = register("snow_block", new BlockItem(Blocks.SNOW_BLOCK,
            new Item.Properties()));
    public static final Item PACKED_ICE = register("packed_ice", new BlockItem(Blocks.PACKED_ICE,
            new Item.Properties()));
    public static final Item BLUE_ICE = register("blue_ice", new BlockItem(Blocks.BLUE_ICE, new Item.Properties()));
    public static final Item JUKEBOX = register("jukebox", new BlockItem(Blocks.JUKEBOX, new Item.Properties()));
    public static final Item GLOWSTONE = register("glowstone", new BlockItem(Blocks.GLOWSTONE, new Item.Properties()));
    public static final Item SOUL_SAND = register("soul_sand", new BlockItem(Blocks.SOUL_SAND, new Item.Properties()));
    public static final Item SOUL_SOIL = register("soul_soil", new BlockItem(Blocks.SOUL_SOIL, new Item.Properties()));
    public static final Item COBWEB = register("cobweb", new BlockItem(Blocks.COBWEB, new Item.Properties()));
    public static final Item SHORT_GRASS = register("short_grass", new BlockItem(Blocks.SHORT_GRASS,
            new Item.Properties()));
    public static final Item FERN = register("fern", new BlockItem(Blocks.FERN, new Item.Properties()));
    /**
     * Minecraft uses a double-high block item for tall grass and large fern; both are plain
     * BlockItems here.
     */
    public static final Item TALL_GRASS = register("tall_grass", new BlockItem(Blocks.TALL_GRASS,
            new Item.Properties()));
    public static final Item LARGE_FERN = register("large_fern", new BlockItem(Blocks.LARGE_FERN,
            new Item.Properties()));
    public static final Item SUGAR_CANE = register("sugar_cane", new BlockItem(Blocks.SUGAR_CANE,
            new Item.Properties()));
    public static final Item VINE = register("vine", new BlockItem(Blocks.VINE, new Item.Properties()));
    /**
     * Minecraft's lily pad item places onto the water surface; here it is a plain BlockItem.
     */
    public static final Item LILY_PAD = register("lily_pad", new BlockItem(Blocks.LILY_PAD, new Item.Properties()));
    public static final Item BROWN_MUSHROOM = register("brown_mushroom", new BlockItem(Blocks.BROWN_MUSHROOM,
            new Item.Properties()));
    public static final Item RED_MUSHROOM = register("red_mushroom", new BlockItem(Blocks.RED_MUSHROOM,
            new Item.Properties()));
    public static final Item AZALEA = register("azalea", new BlockItem(Blocks.AZALEA, new Item.Properties()));
    public static final Item FLOWERING_AZALEA = register("flowering_azalea", new BlockItem(Blocks.FLOWERING_AZALEA,
            new Item.Properties()));
    public static final Item PINK_PETALS = register("pink_petals", new BlockItem(Blocks.PINK_PETALS,
            new Item.Properties()));
    public static final Item BAMBOO = register("bamboo", new BlockItem(Blocks.BAMBOO, new Item.Properties()));
    public static final Item MOSS_BLOCK = register("moss_block", new BlockItem(Blocks.MOSS_BLOCK,
            new Item.Properties()));
    public static final Item MOSS_CARPET = register("moss_carpet", new BlockItem(Blocks.MOSS_CARPET,
            new Item.Properties()));
    public static final Item MUD = register("mud", new BlockItem(Blocks.MUD, new Item.Properties()));
    public static final Item MAGMA_BLOCK = register("magma_block", new BlockItem(Blocks.MAGMA_BLOCK,
            new Item.Properties()));
    public static final Item HAY_BLOCK = register("hay_block", new BlockItem(Blocks.HAY_BLOCK, new Item.Properties()));
    public static final Item LANTERN = register("lantern", new BlockItem(Blocks.LANTERN, new Item.Properties()));
    public static final Item SOUL_LANTERN = register("soul_lantern", new BlockItem(Blocks.SOUL_LANTERN,
            new Item.Properties()));
    public static final Item SEA_LANTERN = register("sea_lantern", new BlockItem(Blocks.SEA_LANTERN,
            new Item.Properties()));
    public static final Item SHROOMLIGHT = register("shroomlight", new BlockItem(Blocks.SHROOMLIGHT,
            new Item.Properties()));
    public static final Item OCHRE_FROGLIGHT = register("ochre_froglight", new BlockItem(Blocks.OCHRE_FROGLIGHT,
            new Item.Properties()));
    public static final Item VERDANT_FROGLIGHT = register("verdant_froglight", new BlockItem(Blocks.VERDANT_FROGLIGHT,
            new Item.Properties()));
    public static final Item PEARLESCENT_FROGLIGHT = register("pearlescent_froglight",
            new BlockItem(Blocks.PEARLESCENT_FROGLIGHT, new Item.Properties()));
    public static final Item CALCITE = register("calcite", new BlockItem(Blocks.CALCITE, new Item.Properties()));
    public static final Item TUFF = register("tuff", new BlockItem(Blocks.TUFF, new Item.Properties()));
    public static final Item DEEPSLATE = register("deepslate", new BlockItem(Blocks.DEEPSLATE, new Item.Properties()));
    public static final Item COBBLED_DEEPSLATE = register("cobbled_deepslate", new BlockItem(Blocks.COBBLED_DEEPSLATE,
            new Item.Properties()));
    public static final Item DRIPSTONE_BLOCK = register("dripstone_block", new BlockItem(Blocks.DRIPSTONE_BLOCK,
            new Item.Properties()));
    public static final Item POINTED_DRIPSTONE = register("pointed_dripstone", new BlockItem(Blocks.POINTED_DRIPSTONE,
            new Item.Properties()));
    public static final Item SMOOTH_BASALT = register("smooth_basalt", new BlockItem(Blocks.SMOOTH_BASALT,
            new Item.Properties()));
    public static final Item BLACKSTONE = register("blackstone", new BlockItem(Blocks.BLACKSTONE,
            new Item.Properties()));
    public static final Item STRUCTURE_VOID = register("structure_void", new BlockItem(Blocks.STRUCTURE_VOID,
            new Item.Properties()));
    public static final Item LIGHT = register("light", new BlockItem(Blocks.LIGHT, new Item.Properties()));
    public static final Item CAMPFIRE = register("campfire", new BlockItem(Blocks.CAMPFIRE, new Item.Properties()));
    public static final Item CANDLE = register("candle", new BlockItem(Blocks.CANDLE, new Item.Properties()));
    public static final Item GLASS_PANE = register("glass_pane", new BlockItem(Blocks.GLASS_PANE,
            new Item.Properties()));
    public static final Item CAULDRON = register("cauldron", new BlockItem(Blocks.CAULDRON, new Item.Properties()));
    public static final Item NETHERITE_BLOCK = register("netherite_block", new BlockItem(Blocks.NETHERITE_BLOCK,
            new Item.Properties().fireResistant()));
    public static final Item WHITE_DYE = register("white_dye", new DyeItem(DyeColor.WHITE, new Item.Properties()));
    public static final Item ORANGE_DYE = register("orange_dye", new DyeItem(DyeColor.ORANGE, new Item.Properties()));
    public static final Item MAGENTA_DYE = register("magenta_dye", new DyeItem(DyeColor.MAGENTA,
            new Item.Properties()));
    public static final Item LIGHT_BLUE_DYE = register("light_blue_dye", new DyeItem(DyeColor.LIGHT_BLUE,
            new Item.Properties()));
    public static final Item YELLOW_DYE = register("yellow_dye", new DyeItem(DyeColor.YELLOW, new Item.Properties()));
    public static final Item LIME_DYE = register("lime_dye", new DyeItem(DyeColor.LIME, new Item.Properties()));
    public static final Item PINK_DYE = register("pink_dye", new DyeItem(DyeColor.PINK, new Item.Properties()));
    public static final Item GRAY_DYE = register("gray_dye", new DyeItem(DyeColor.GRAY, new Item.Properties()));
    public static final Item LIGHT_GRAY_DYE = register("light_gray_dye", new DyeItem(DyeColor.LIGHT_GRAY,
            new Item.Properties()));
    public static final Item CYAN_DYE = register("cyan_dye", new DyeItem(DyeColor.CYAN, new Item.Properties()));
    public static final Item PURPLE_DYE = register("purple_dye", new DyeItem(DyeColor.PURPLE, new Item.Properties()));
    public static final Item BLUE_DYE = register("blue_dye", new DyeItem(DyeColor.BLUE, new Item.Properties()));
    public static final Item BROWN_DYE = register("brown_dye", new DyeItem(DyeColor.BROWN, new Item.Properties()));
    public static final Item GREEN_DYE = register("green_dye", new DyeItem(DyeColor.GREEN, new Item.Properties()));
    public static final Item RED_DYE = register("red_dye", new DyeItem(DyeColor.RED, new Item.Properties()));
    public static final Item BLACK_DYE = register("black_dye", new DyeItem(DyeColor.BLACK, new Item.Properties()));
    public static final Item STICK = register("stick", new Item(new Item.Properties()));
    public static final Item STRING = register("string", new Item(new Item.Properties()));
    public static final Item LEATHER = register("leather", new Item(new Item.Properties()));
    public static final Item PAPER = register("paper", new Item(new Item.Properties()));
    public static final Item INK_SAC = register("ink_sac", new Item(new Item.Properties()));
    public static final Item COAL = register("coal", new Item(new Item.Properties()));
    public static final Item CHARCOAL = register("charcoal", new Item(new Item.Properties()));
    public static final Item COPPER_INGOT = register("copper_ingot", new Item(new Item.Properties()));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item GOLD_INGOT = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item GOLD_NUGGET = register("gold_nugget", new Item(new Item.Properties()));
    public static final Item BLAZE_POWDER = register("blaze_powder", new Item(new Item.Properties()));
    public static final Item BLAZE_ROD = register("blaze_rod", new Item(new Item.Properties()));
    public static final Item MAGMA_CREAM = register("magma_cream", new Item(new Item.Properties()));
    /**
     * Fire charge, glass bottle, armor stand, flint and steel, shears and spyglass have their own
     * item classes in Minecraft; here each is a plain Item whose use and useOn only pass.
     */
    public static final Item FIRE_CHARGE = register("fire_charge", new Item(new Item.Properties()));
    public static final Item GLASS_BOTTLE = register("glass_bottle", new Item(new Item.Properties()));
    public static final Item NETHERITE_INGOT = register("netherite_ingot", new Item(new Item.Properties()
            .fireResistant()));
    public static final Item ARMOR_STAND = register("armor_stand", new Item(new Item.Properties().stacksTo(16)));
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", new Item(new Item.Properties()
            .durability(64)));
    public static final Item SHEARS = register("shears", new Item(new Item.Properties().durability(238)));
    /**
     * Minecraft's netherite pickaxe carries attack attribute modifiers and a tool component; this
     * plain Item has neither, so forEachModifier gives nothing for it.
     */
    public static final Item NETHERITE_PICKAXE = register("netherite_pickaxe", new Item(new Item.Properties()
            .durability(2031).fireResistant()));
    public static final Item SPYGLASS = register("spyglass", new Item(new Item.Properties().stacksTo(1)));
    public static final Item TRIDENT = register("trident", new TridentItem(new Item.Properties().durability(250)
            .attributes(TridentItem.createAttributes()).component(DataComponents.TOOL,
            TridentItem.createToolProperties())));
    public static final Item BOW = register("bow", new BowItem(new Item.Properties().durability(384)));
    public static final Item BUCKET = register("bucket", new BucketItem(Fluids.EMPTY, new Item.Properties()
            .stacksTo(16)));
    public static final Item WATER_BUCKET = register("water_bucket", new BucketItem(Fluids.WATER, new Item.Properties()
            .craftRemainder(BUCKET).stacksTo(1)));
    public static final Item LAVA_BUCKET = register("lava_bucket", new BucketItem(Fluids.LAVA, new Item.Properties()
            .craftRemainder(BUCKET).stacksTo(1)));

    static {
        // The vanilla wool item tag.
        for (Item wool : new Item[] {WHITE_WOOL, ORANGE_WOOL, MAGENTA_WOOL, LIGHT_BLUE_WOOL, YELLOW_WOOL, LIME_WOOL,
                PINK_WOOL, GRAY_WOOL, LIGHT_GRAY_WOOL, CYAN_WOOL, PURPLE_WOOL, BLUE_WOOL, BROWN_WOOL, GREEN_WOOL,
                RED_WOOL, BLACK_WOOL}) BuiltInRegistries.ITEM.addToTag(ItemTags.WOOL, wool);
    }

    private Items() {
    }

    /** Forces the constants to exist (DyeItem.byColor reads them). */
    static void bootstrap() {
    }

    private static Item register(String id, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(id), item);
    }
}
