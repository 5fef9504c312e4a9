// Stand-in for Minecraft's Blocks (not served here): only what this mod calls, plus blocks of the items it names.
// Generated list; hardness, light and sound follow the vanilla values.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class Blocks {
    public static final Block AIR = register("air", new AirBlock(BlockBehaviour.Properties.of().noCollission()
            .noLootTable().air().replaceable()));
    public static final Block STONE = register("stone", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.STONE).strength(1.5F, 6.0F).sound(SoundType.STONE)));
    /**
     * A plain Block here, unlike Minecraft's GrassBlock, so it has no snowy property and never
     * spreads onto dirt.
     */
    public static final Block GRASS_BLOCK = register("grass_block", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.GRASS).strength(0.6F).sound(SoundType.GRASS)));
    public static final Block DIRT = register("dirt", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.DIRT)
            .strength(0.5F).sound(SoundType.GRAVEL)));
    public static final Block COARSE_DIRT = register("coarse_dirt", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.DIRT).strength(0.5F).sound(SoundType.GRAVEL)));
    public static final Block PODZOL = register("podzol", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.DIRT).strength(0.5F).sound(SoundType.GRAVEL)));
    public static final Block MYCELIUM = register("mycelium", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_GRAY).strength(0.6F).sound(SoundType.GRASS)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.STONE).strength(2.0F, 6.0F).sound(SoundType.STONE)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.WOOD).strength(2.0F, 3.0F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block BEDROCK = register("bedrock", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.STONE).strength(-1.0F, 3600000.0F).sound(SoundType.STONE).noLootTable()));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, BlockBehaviour.Properties.of()
            .mapColor(MapColor.WATER).replaceable().noCollission().strength(100.0F).pushReaction(PushReaction.DESTROY)
            .noLootTable().liquid().sound(SoundType.EMPTY)));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, BlockBehaviour.Properties.of()
            .mapColor(MapColor.FIRE).replaceable().noCollission().strength(100.0F).lightLevel(s -> 15)
            .pushReaction(PushReaction.DESTROY).noLootTable().liquid().sound(SoundType.EMPTY)));
    public static final Block SAND = register("sand", new FallingBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.SAND).strength(0.5F).sound(SoundType.SAND)));
    public static final Block GRAVEL = register("gravel", new FallingBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.STONE).strength(0.6F).sound(SoundType.GRAVEL)));
    /**
     * A plain Block here, while Minecraft's oak log is a RotatedPillarBlock, so this state has no
     * axis property.
     */
    public static final Block OAK_LOG = register("oak_log", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block OAK_LEAVES = register("oak_leaves", new LeavesBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.PLANT).strength(0.2F).sound(SoundType.GRASS).noOcclusion().ignitedByLava()));
    public static final Block GLASS = register("glass", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.NONE).strength(0.3F).sound(SoundType.GLASS).noOcclusion()));
    public static final Block SANDSTONE = register("sandstone", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.SAND).strength(0.8F).sound(SoundType.STONE)));
    public static final Block OAK_SLAB = register("oak_slab", new SlabBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.WOOD).strength(2.0F, 3.0F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block COPPER_BLOCK = register("copper_block", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_ORANGE).strength(3.0F, 6.0F).sound(SoundType.COPPER)
            .requiresCorrectToolForDrops()));
    public static final Block GOLD_BLOCK = register("gold_block", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_YELLOW).strength(3.0F, 6.0F).sound(SoundType.METAL)
            .requiresCorrectToolForDrops()));
    public static final Block BOOKSHELF = register("bookshelf", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.WOOD).strength(1.5F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block TNT = register("tnt", new TntBlock(BlockBehaviour.Properties.of().mapColor(MapColor.FIRE)
            .instabreak().sound(SoundType.GRASS).ignitedByLava()));
    public static final Block WHITE_WOOL = register("white_wool", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.WOOL).strength(0.8F).sound(SoundType.WOOL).ignitedByLava()));
    public static final Block ORANGE_WOOL = register("orange_wool", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.WOOL).strength(0.8F).sound(SoundType.WOOL).ignitedByLava()));
    public static final Block MAGENTA_WOOL = register("magenta_wool", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.WOOL).strength(0.8F).sound(SoundType.WOOL).ignitedByLava()));
    public static final Block LIGHT_BLUE_WOOL = register("light_blue_wool", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.WOOL).strength(0.8F).sound(SoundType.WOOL).ignitedByLava()));
    public static final Block YELLOW_WOOL = register("yellow_wool", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.WOOL).strength(0.8F).sound(SoundType.WOOL).ignitedByLava()));
    public static final Block LIME_WOOL = register("lime_wool", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.WOOL).strength(0.8F).sound(SoundType.WOOL).ignitedByLava()));
    public static final Block PINK_WOOL = register("pink_wool", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.WOOL).strength(0.8F).sound(SoundType.WOOL).ignitedByLava()));
    public static final Block GRAY_WOOL = register("gray_wool", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.WOOL).strength(0.8F).sound(SoundType.WOOL).ignitedByLava()));
    public static final Block LIGHT_GRAY_WOOL = register("light_gray_wool", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.WOOL).strength(0.8F).sound(SoundType.WOOL).ignitedByLava()));
    public static final Block CYAN_WOOL = register("cyan_wool", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.WOOL).strength(0.8F).sound(SoundType.WOOL).ignitedByLava()));
    public static final Block PURPLE_WOOL = register("purple_wool", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.WOOL).strength(0.8F).sound(SoundType.WOOL).ignitedByLava()));
    public static final Block BLUE_WOOL = register("blue_wool", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.WOOL).strength(0.8F).sound(SoundType.WOOL).ignitedByLava()));
    public static final Block BROWN_WOOL = register("brown_wool", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.WOOL).strength(0.8F).sound(SoundType.WOOL).ignitedByLava()));
    public static final Block GREEN_WOOL = register("green_wool", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.WOOL).strength(0.8F).sound(SoundType.WOOL).ignitedByLava()));
    public static final Block RED_WOOL = register("red_wool", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.WOOL).strength(0.8F).sound(SoundType.WOOL).ignitedByLava()));
    public static final Block BLACK_WOOL = register("black_wool", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.WOOL).strength(0.8F).sound(SoundType.WOOL).ignitedByLava()));
    public static final Block ANVIL = register("anvil", new AnvilBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.METAL).strength(5.0F, 1200.0F).sound(SoundType.METAL)));
    public static final Block TORCH = register("torch", new TorchBlock(BlockBehaviour.Properties.of().noCollission()
            .instabreak().lightLevel(s -> 14).sound(SoundType.WOOD).pushReaction(PushReaction.DESTROY)));
    /**
     * Minecraft makes this a WallTorchBlock with a horizontal facing property; here it is the same
     * TorchBlock as the standing torch, so it has no facing.
     */
    public static final Block WALL_TORCH = register("wall_torch", new TorchBlock(BlockBehaviour.Properties.of()
            .noCollission().instabreak().lightLevel(s -> 14).sound(SoundType.WOOD).pushReaction(PushReaction.DESTROY)));
    public static final Block SOUL_TORCH = register("soul_torch", new TorchBlock(BlockBehaviour.Properties.of()
            .noCollission().instabreak().lightLevel(s -> 10).sound(SoundType.WOOD).pushReaction(PushReaction.DESTROY)));
    public static final Block SOUL_WALL_TORCH = register("soul_wall_torch",
            new TorchBlock(BlockBehaviour.Properties.of().noCollission().instabreak().lightLevel(s -> 10)
            .sound(SoundType.WOOD).pushReaction(PushReaction.DESTROY)));
    public static final Block FIRE = register("fire", new FireBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.FIRE).replaceable().noCollission().instabreak().lightLevel(s -> 15)
            .sound(SoundType.WOOL).pushReaction(PushReaction.DESTROY)));
    public static final Block SOUL_FIRE = register("soul_fire", new SoulFireBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.ICE).replaceable().noCollission().instabreak().lightLevel(s -> 10).sound(SoundType.WOOL)
            .pushReaction(PushReaction.DESTROY)));
    public static final Block SNOW = register("snow", new SnowLayerBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.SNOW).replaceable().strength(0.1F).sound(SoundType.SNOW)
            .pushReaction(PushReaction.DESTROY)));
    /**
     * Minecraft gives ice, packed ice and frosted ice a friction of 0.98 and blue ice 0.989; these
     * entries keep the default, so entities do not slide on them, and this ice never melts.
     */
    public static final Block ICE = register("ice", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.ICE)
            .strength(0.5F).sound(SoundType.GLASS).noOcclusion()));
    public static final Block SNOW_BLOCK = register("snow_block", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.SNOW).strength(0.2F).sound(SoundType.SNOW)));
    public static final Block PACKED_ICE = register("packed_ice", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.ICE).strength(0.5F).sound(SoundType.GLASS)));
    public static final Block BLUE_ICE = register("blue_ice", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.ICE).strength(2.8F).sound(SoundType.GLASS)));
    public static final Block FROSTED_ICE = register("frosted_ice", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.ICE).strength(0.5F).sound(SoundType.GLASS).noOcclusion()));
    /**
     * A plain Block with no collision here, so entities drop straight through; Minecraft's
     * PowderSnowBlock lets them sink slowly and freezes them.
     */
    public static final Block POWDER_SNOW = register("powder_snow", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.SNOW).strength(0.25F).sound(SoundType.POWDER_SNOW).noCollission()));
    public static final Block JUKEBOX = register("jukebox", new JukeboxBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.DIRT).strength(2.0F, 6.0F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block GLOWSTONE = register("glowstone", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.SAND).strength(0.3F).sound(SoundType.GLASS).lightLevel(s -> 15)));
    /**
     * Minecraft's soul sand slows walkers with a speed factor of 0.4; this plain Block keeps full
     * speed.
     */
    public static final Block SOUL_SAND = register("soul_sand", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_BROWN).strength(0.5F).sound(SoundType.SOUL_SAND)));
    public static final Block SOUL_SOIL = register("soul_soil", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_BROWN).strength(0.5F).sound(SoundType.SOUL_SOIL)));
    /**
     * A plain Block here, so entities pass through at full speed instead of being slowed and stuck
     * as in Minecraft's WebBlock.
     */
    public static final Block COBWEB = register("cobweb", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.WOOL).noCollission().requiresCorrectToolForDrops().strength(4.0F)
            .pushReaction(PushReaction.DESTROY)));
    public static final Block SHORT_GRASS = register("short_grass", new BushBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.PLANT).noCollission().instabreak().sound(SoundType.GRASS)
            .pushReaction(PushReaction.DESTROY).replaceable().ignitedByLava()));
    public static final Block FERN = register("fern", new BushBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.PLANT).noCollission().instabreak().sound(SoundType.GRASS)
            .pushReaction(PushReaction.DESTROY).replaceable().ignitedByLava()));
    public static final Block TALL_GRASS = register("tall_grass", new DoublePlantBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.PLANT).noCollission().instabreak().sound(SoundType.GRASS)
            .pushReaction(PushReaction.DESTROY).replaceable().ignitedByLava()));
    public static final Block LARGE_FERN = register("large_fern", new DoublePlantBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.PLANT).noCollission().instabreak().sound(SoundType.GRASS)
            .pushReaction(PushReaction.DESTROY).replaceable().ignitedByLava()));
    public static final Block SUGAR_CANE = register("sugar_cane", new BushBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.PLANT).noCollission().instabreak().sound(SoundType.GRASS)
            .pushReaction(PushReaction.DESTROY)));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush",
            new BushBlock(BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noCollission().instabreak()
            .sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    /**
     * A plain Block here, without the per-face properties and thin outlines of Minecraft's
     * VineBlock.
     */
    public static final Block VINE = register("vine", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.PLANT)
            .noCollission().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY).replaceable()
            .ignitedByLava()));
    public static final Block LILY_PAD = register("lily_pad", new BushBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.PLANT).noCollission().instabreak().sound(SoundType.GRASS)
            .pushReaction(PushReaction.DESTROY)));
    /**
     * Kelp and kelp plant share one class in this stub, so neither has the age property or the
     * growth of Minecraft's kelp.
     */
    public static final Block KELP = register("kelp", new UnderwaterPlantBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.PLANT).noCollission().instabreak().sound(SoundType.GRASS)
            .pushReaction(PushReaction.DESTROY)));
    public static final Block KELP_PLANT = register("kelp_plant",
            new UnderwaterPlantBlock(BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noCollission()
            .instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final Block SEAGRASS = register("seagrass", new UnderwaterPlantBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.PLANT).noCollission().instabreak().sound(SoundType.GRASS)
            .pushReaction(PushReaction.DESTROY).replaceable()));
    public static final Block TALL_SEAGRASS = register("tall_seagrass",
            new UnderwaterPlantBlock(BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noCollission()
            .instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY).replaceable()));
    /**
     * Minecraft's bubble column has a drag property and pushes entities up or down; this one only
     * reports water and the bush outline.
     */
    public static final Block BUBBLE_COLUMN = register("bubble_column",
            new UnderwaterPlantBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WATER).replaceable()
            .noCollission().noLootTable().liquid().pushReaction(PushReaction.DESTROY).sound(SoundType.EMPTY)));
    public static final Block BROWN_MUSHROOM = register("brown_mushroom", new BushBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.PLANT).noCollission().instabreak().sound(SoundType.GRASS)
            .pushReaction(PushReaction.DESTROY).lightLevel(s -> 1)));
    public static final Block RED_MUSHROOM = register("red_mushroom", new BushBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.PLANT).noCollission().instabreak().sound(SoundType.GRASS)
            .pushReaction(PushReaction.DESTROY)));
    public static final Block AZALEA = register("azalea", new BushBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.PLANT).noCollission().instabreak().sound(SoundType.GRASS)
            .pushReaction(PushReaction.DESTROY)));
    public static final Block FLOWERING_AZALEA = register("flowering_azalea",
            new BushBlock(BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noCollission().instabreak()
            .sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final Block PINK_PETALS = register("pink_petals", new BushBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.PLANT).noCollission().instabreak().sound(SoundType.GRASS)
            .pushReaction(PushReaction.DESTROY)));
    public static final Block BAMBOO_SAPLING = register("bamboo_sapling", new BushBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.PLANT).noCollission().instabreak().sound(SoundType.GRASS)
            .pushReaction(PushReaction.DESTROY)));
    /**
     * A plain full-cube Block here, without the age, leaves and stage properties or the thin stalk
     * shape of Minecraft's bamboo.
     */
    public static final Block BAMBOO = register("bamboo", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.PLANT).strength(1.0F).sound(SoundType.BAMBOO).noOcclusion().ignitedByLava()));
    public static final Block MOSS_BLOCK = register("moss_block", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_GREEN).strength(0.1F).sound(SoundType.MOSS)));
    /**
     * Minecraft gives moss carpet its own moss carpet sound and a destroy push reaction; this
     * entry uses the moss sound and the default push reaction.
     */
    public static final Block MOSS_CARPET = register("moss_carpet", new CarpetBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_GREEN).strength(0.1F).sound(SoundType.MOSS)));
    public static final Block MUD = register("mud", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_GRAY).strength(0.5F).sound(SoundType.MUD)));
    /**
     * A plain Block here: it does not hurt entities standing on it, and unlike Minecraft's magma
     * block it does not require the correct tool for drops.
     */
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.FIRE).strength(0.5F).sound(SoundType.STONE).lightLevel(s -> 3)));
    public static final Block NETHERITE_BLOCK = register("netherite_block", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_BLACK).strength(50.0F, 1200.0F).sound(SoundType.NETHERITE_BLOCK)
            .requiresCorrectToolForDrops()));
    public static final Block HAY_BLOCK = register("hay_block", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_YELLOW).strength(0.5F).sound(SoundType.GRASS).ignitedByLava()));
    /**
     * A full cube here; Minecraft's LanternBlock has hanging and waterlogged properties and a
     * small outline.
     */
    public static final Block LANTERN = register("lantern", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.METAL).strength(3.5F).sound(SoundType.LANTERN).lightLevel(s -> 15).noOcclusion()));
    public static final Block SOUL_LANTERN = register("soul_lantern", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.METAL).strength(3.5F).sound(SoundType.LANTERN).lightLevel(s -> 10).noOcclusion()));
    public static final Block SEA_LANTERN = register("sea_lantern", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_LIGHT_GRAY).strength(0.3F).sound(SoundType.GLASS).lightLevel(s -> 15)));
    public static final Block SHROOMLIGHT = register("shroomlight", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_RED).strength(1.0F).sound(SoundType.SHROOMLIGHT).lightLevel(s -> 15)));
    public static final Block OCHRE_FROGLIGHT = register("ochre_froglight", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.SAND).strength(0.3F).sound(SoundType.FROGLIGHT).lightLevel(s -> 15)));
    public static final Block VERDANT_FROGLIGHT = register("verdant_froglight",
            new Block(BlockBehaviour.Properties.of().mapColor(MapColor.SAND).strength(0.3F).sound(SoundType.FROGLIGHT)
            .lightLevel(s -> 15)));
    public static final Block PEARLESCENT_FROGLIGHT = register("pearlescent_froglight",
            new Block(BlockBehaviour.Properties.of().mapColor(MapColor.SAND).strength(0.3F).sound(SoundType.FROGLIGHT)
            .lightLevel(s -> 15)));
    public static final Block CALCITE = register("calcite", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_LIGHT_GRAY).strength(0.75F).sound(SoundType.CALCITE)
            .requiresCorrectToolForDrops()));
    public static final Block TUFF = register("tuff", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_GRAY).strength(1.5F, 6.0F).sound(SoundType.TUFF).requiresCorrectToolForDrops()));
    public static final Block DEEPSLATE = register("deepslate", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.DEEPSLATE).strength(3.0F, 6.0F).sound(SoundType.DEEPSLATE)
            .requiresCorrectToolForDrops()));
    public static final Block COBBLED_DEEPSLATE = register("cobbled_deepslate",
            new Block(BlockBehaviour.Properties.of().mapColor(MapColor.DEEPSLATE).strength(3.5F, 6.0F)
            .sound(SoundType.DEEPSLATE).requiresCorrectToolForDrops()));
    public static final Block DRIPSTONE_BLOCK = register("dripstone_block", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_BROWN).strength(1.5F, 1.0F).sound(SoundType.DRIPSTONE_BLOCK)
            .requiresCorrectToolForDrops()));
    public static final Block POINTED_DRIPSTONE = register("pointed_dripstone",
            new PointedDripstoneBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BROWN).noOcclusion()
            .sound(SoundType.DRIPSTONE_BLOCK).strength(1.5F, 3.0F).pushReaction(PushReaction.DESTROY)));
    public static final Block SMOOTH_BASALT = register("smooth_basalt", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_BLACK).strength(1.25F, 4.2F).sound(SoundType.STONE)
            .requiresCorrectToolForDrops()));
    public static final Block BLACKSTONE = register("blackstone", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_BLACK).strength(1.5F, 6.0F).sound(SoundType.STONE).requiresCorrectToolForDrops()));
    public static final Block STRUCTURE_VOID = register("structure_void", new AirBlock(BlockBehaviour.Properties.of()
            .replaceable().noCollission().noLootTable()));
    public static final Block LIGHT = register("light", new LightBlock(BlockBehaviour.Properties.of().replaceable()
            .strength(-1.0F, 3600000.8F).noLootTable().noOcclusion()));
    public static final Block CAVE_AIR = register("cave_air", new AirBlock(BlockBehaviour.Properties.of().replaceable()
            .noCollission().noLootTable().air()));
    public static final Block CAMPFIRE = register("campfire", new CampfireBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD)
            .lightLevel(s -> s.getValue(CampfireBlock.LIT) ? 15 : 0).noOcclusion().ignitedByLava()));
    public static final Block CANDLE = register("candle", new CandleBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.SAND).noOcclusion().strength(0.1F).pushReaction(PushReaction.DESTROY)));
    public static final Block CANDLE_CAKE = register("candle_cake", new CandleCakeBlock(BlockBehaviour.Properties.of()
            .strength(0.5F).sound(SoundType.WOOL).pushReaction(PushReaction.DESTROY)));
    /**
     * A full-cube plain Block here; Minecraft's glass pane is an IronBarsBlock with four
     * connection properties and a thin shape.
     */
    public static final Block GLASS_PANE = register("glass_pane", new Block(BlockBehaviour.Properties.of()
            .strength(0.3F).sound(SoundType.GLASS).noOcclusion()));
    /**
     * A full-cube plain Block here, while Minecraft's CauldronBlock is hollow and can be filled.
     */
    public static final Block CAULDRON = register("cauldron", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(2.0F).noOcclusion()));

    static {
        // Vanilla block tags, as in the game's data pack, for the blocks present here.
        tag(BlockTags.FIRE, FIRE, SOUL_FIRE);
        tag(BlockTags.CAMPFIRES, CAMPFIRE);
        tag(BlockTags.CANDLES, CANDLE);
        tag(BlockTags.CAULDRONS, CAULDRON);
        tag(net.neoforged.neoforge.common.Tags.Blocks.GLASS_BLOCKS, GLASS); // NeoForge's common tags
        tag(net.neoforged.neoforge.common.Tags.Blocks.GLASS_PANES, GLASS_PANE);
        tag(BlockTags.LEAVES, OAK_LEAVES);
        tag(BlockTags.PLANKS, OAK_PLANKS);
        tag(BlockTags.LOGS_THAT_BURN, OAK_LOG);
        tag(BlockTags.WOODEN_SLABS, OAK_SLAB);
        tag(BlockTags.WOOL, WHITE_WOOL, ORANGE_WOOL, MAGENTA_WOOL, LIGHT_BLUE_WOOL, YELLOW_WOOL, LIME_WOOL, PINK_WOOL,
                GRAY_WOOL, LIGHT_GRAY_WOOL, CYAN_WOOL, PURPLE_WOOL, BLUE_WOOL, BROWN_WOOL, GREEN_WOOL, RED_WOOL,
                BLACK_WOOL);
        tag(BlockTags.DIRT, DIRT, GRASS_BLOCK, PODZOL, COARSE_DIRT, MYCELIUM, MOSS_BLOCK, MUD);
        // Tags hold only blocks defined in this stub: Minecraft's base_stone_overworld also lists
        // granite, diorite and andesite, and the other tags here are partial in the same way.
        tag(BlockTags.BASE_STONE_OVERWORLD, STONE, TUFF, DEEPSLATE);
        tag(BlockTags.DEEPSLATE_ORE_REPLACEABLES, DEEPSLATE, TUFF);
        tag(BlockTags.ICE, ICE, PACKED_ICE, BLUE_ICE, FROSTED_ICE);
        tag(BlockTags.SAND, SAND);
        tag(BlockTags.SNOW, SNOW, SNOW_BLOCK, POWDER_SNOW);
        tag(BlockTags.SAPLINGS, AZALEA, FLOWERING_AZALEA);
        tag(BlockTags.FLOWERS, FLOWERING_AZALEA, PINK_PETALS);
        tag(BlockTags.FEATURES_CANNOT_REPLACE, BEDROCK);
        tag(BlockTags.REPLACEABLE, AIR, WATER, LAVA, SHORT_GRASS, FERN, SEAGRASS, TALL_SEAGRASS, FIRE, SOUL_FIRE, SNOW,
                VINE, LIGHT, TALL_GRASS, LARGE_FERN, STRUCTURE_VOID, CAVE_AIR, BUBBLE_COLUMN);
        tag(BlockTags.REPLACEABLE_BY_TREES, OAK_LEAVES, SHORT_GRASS, FERN, VINE, SEAGRASS, TALL_SEAGRASS, TALL_GRASS,
                LARGE_FERN, PINK_PETALS);
    }

    private Blocks() {
    }

    /**
     * Minecraft fills block tags from data-pack JSON when resources load, and its registries have
     * no addToTag; here tags are bound during class initialization.
     */
    private static void tag(TagKey<Block> tag, Block... blocks) {
        for (Block b : blocks) BuiltInRegistries.BLOCK.addToTag(tag, b);
    }

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block);
    }

    /** Kelp, seagrass and bubble columns: plants that always stand in water. */
    private static final class UnderwaterPlantBlock extends BushBlock {
        UnderwaterPlantBlock(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected FluidState getFluidState(BlockState state) {
            return Fluids.WATER.getSource(false);
        }
    }

    /** A one-pixel carpet. */
    private static final class CarpetBlock extends Block {
        /**
         * Matches the one-pixel shape of Minecraft's CarpetBlock, but lacks its rule that a carpet
         * breaks when the block below is air.
         */
        private static final VoxelShape SHAPE = Block.box(0.0, 0.0, 0.0, 16.0, 1.0, 16.0);

        CarpetBlock(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return SHAPE;
        }
    }
}
