/*
 * Registers a custom fluid through deferred registers: its fluid type, still and flowing variants,
 * liquid block, bucket and bottle items, plus a harmful effect. init attaches the registers to the
 * mod bus, then adds a bucket capability and, at common setup, a lava interaction. The fluid
 * properties refer to the holders rather than their values, so the suppliers resolve only once
 * registration runs. weight and lerpColor are stateless helpers; weight measures how much
 * nullwater surrounds a position.
 */
package net.mcreator.u.nullwater;

import java.util.List;
import java.util.Set;

import net.mcreator.u.cauldron.CauldronRegistry;
import net.mcreator.u.display.DisplayRegistry;
import net.mcreator.u.nullforge.NullForgeRegistry;
import net.mcreator.u.tailor.TailorRegistry;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.EffectCure;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.SoundActions;
import net.neoforged.neoforge.fluids.BaseFlowingFluid;
import net.neoforged.neoforge.fluids.FluidInteractionRegistry;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.fluids.capability.wrappers.FluidBucketWrapper;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class Nullwater {
    /**
     * COLOR is opaque ARGB; FLUID_TINT has the same RGB with alpha 0xD0. The fog components are
     * floats in the 0 to 1 range.
     */
    public static final int COLOR = 0xFF8CE6D2;
    public static final int FLUID_TINT = 0xD08CE6D2;
    public static final float FOG_R = 0.42f;
    public static final float FOG_G = 0.74f;
    public static final float FOG_B = 0.68f;

    /**
     * Every register uses the "u_" namespace and binds nothing until init attaches it to the mod
     * bus.
     */
    public static final DeferredRegister<FluidType> FLUID_TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.FLUID_TYPES, "u_");
    public static final DeferredRegister<Fluid> FLUIDS =
            DeferredRegister.create(Registries.FLUID, "u_");
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("u_");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("u_");
    public static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(Registries.MOB_EFFECT, "u_");

    /**
     * canConvertToSource(false) means two sources never create a third, and a fall distance
     * modifier of 0 scales the fall distance of entities inside it to zero.
     */
    public static final DeferredHolder<FluidType, FluidType> TYPE = FLUID_TYPES.register("nullwater",
            () -> new FluidType(FluidType.Properties.create()
                    .descriptionId("block.u_.nullwater")
                    .fallDistanceModifier(0)
                    .canExtinguish(true)
                    .canConvertToSource(false)
                    .supportsBoating(true)
                    .canHydrate(false)
                    .canSwim(true)
                    .canDrown(true)
                    .canPushEntity(true)
                    .motionScale(0.014)
                    .pathType(PathType.WATER)
                    .adjacentPathType(null)
                    .sound(SoundActions.BUCKET_FILL, SoundEvents.BUCKET_FILL)
                    .sound(SoundActions.BUCKET_EMPTY, SoundEvents.BUCKET_EMPTY)
                    .sound(SoundActions.FLUID_VAPORIZE, SoundEvents.FIRE_EXTINGUISH)));

    public static final DeferredHolder<Fluid, BaseFlowingFluid.Source> SOURCE = FLUIDS.register("nullwater",
            () -> new BaseFlowingFluid.Source(props()) {
                // Vanilla water, still or flowing, counts as the same fluid as this source, in
                // addition to nullwater's own variants.
                @Override public boolean isSame(Fluid f) { return super.isSame(f) || isWater(f); }
            });
    public static final DeferredHolder<Fluid, BaseFlowingFluid.Flowing> FLOWING =
            FLUIDS.register("flowing_nullwater", () -> new BaseFlowingFluid.Flowing(props()) {
                // Same water equivalence as the source, so either variant matches both water
                // forms.
                @Override public boolean isSame(Fluid f) { return super.isSame(f) || isWater(f); }
            });

    /**
     * The liquid block is built on the source fluid; it has no loot table and is destroyed when
     * pushed.
     */
    public static final DeferredBlock<LiquidBlock> BLOCK =
            BLOCKS.register("nullwater", () -> new LiquidBlock(SOURCE.get(),
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.WATER)
                            .replaceable()
                            .noCollission()
                            .strength(100f)
                            .pushReaction(PushReaction.DESTROY)
                            .noLootTable()
                            .liquid()
                            .sound(SoundType.EMPTY)));

    /**
     * The bucket stacks to one, leaves an empty bucket as its crafting remainder, and adds the
     * lore lines to its tooltip.
     */
    public static final DeferredItem<BucketItem> BUCKET = ITEMS.register("nullwater_bucket",
            () -> new BucketItem(SOURCE.get(),
                    new Item.Properties().craftRemainder(Items.BUCKET).stacksTo(1)) {
                @Override public void appendHoverText(ItemStack stack, Item.TooltipContext ctx,
                                                      List<Component> lines, TooltipFlag flag) {
                    lore(lines);
                }
            });
    public static final DeferredItem<NullwaterBottleItem> BOTTLE =
            ITEMS.register("nullwater_bottle", NullwaterBottleItem::new);

    /**
     * Uses the same RGB as COLOR.
     */
    public static final DeferredHolder<MobEffect, MobEffect> POWERLESS = EFFECTS.register("powerless",
            () -> new MobEffect(MobEffectCategory.HARMFUL, 0x8CE6D2) {
                // No cures: the effect cannot be removed by milk or similar.
                @Override
                public void fillEffectCures(Set<EffectCure> cures, MobEffectInstance instance) {
                }
            });

    private Nullwater() {
    }

    /**
     * The bucket item is exposed as a fluid handler through FluidBucketWrapper, so capability
     * queries on it can read and empty its contents.
     */
    private static void capabilities(RegisterCapabilitiesEvent e) {
        e.registerItem(Capabilities.FluidHandler.ITEM,
                (stack, ctx) -> new FluidBucketWrapper(stack), BUCKET.get());
    }

    /**
     * Appends two translatable lines to the caller's list, gray italic then dark aqua italic; the
     * list is changed in place.
     */
    public static void lore(List<Component> lines) {
        lines.add(Component.translatable("u13.nullwater.lore_1").withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        lines.add(Component.translatable("u13.nullwater.lore_2").withStyle(ChatFormatting.DARK_AQUA, ChatFormatting.ITALIC));
    }

    /**
     * The predicate checks all six neighbours of the nullwater position for any lava fluid state.
     * When one matches, the action removes the nullwater, fires level event 1501 and, on the
     * server, spawns four cloud particles.
     */
    private static void lavaInteraction() {
        FluidInteractionRegistry.addInteraction(TYPE.value(),
                new FluidInteractionRegistry.InteractionInformation(
                        (level, pos, rel, state) -> {
                            // The rel argument is ignored, so lava on any side, above or below,
                            // counts.
                            for (Direction d : Direction.values())
                                if (level.getFluidState(pos.relative(d)).is(FluidTags.LAVA)) return true;
                            return false;
                        },
                        (level, pos, rel, state) -> {
                            // Only the nullwater position is cleared; the lava block is left as it
                            // is.
                            level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
                            level.levelEvent(1501, pos, 0);
                            // sendParticles exists only on ServerLevel; it broadcasts the
                            // particles to clients, so nothing spawns when the level is not a
                            // server level.
                            if (level instanceof ServerLevel sl) {
                                sl.sendParticles(ParticleTypes.CLOUD, pos.getX() + 0.5, pos.getY() + 0.6,
                                        pos.getZ() + 0.5, 4, 0.3, 0.2, 0.3, 0.02);
                            }
                        }));
    }

    /**
     * A fresh Properties is built for each variant. Holding holders instead of values makes it
     * legal to call this inside the SOURCE and FLOWING suppliers. Flow reaches 4 blocks sideways
     * when seeking a slope, drops one level per block and ticks every 5 game ticks.
     */
    private static BaseFlowingFluid.Properties props() {
        return new BaseFlowingFluid.Properties(TYPE, SOURCE, FLOWING)
                .bucket(BUCKET).block(BLOCK).slopeFindDistance(4).levelDecreasePerBlock(1)
                .tickRate(5).explosionResistance(100f);
    }

    /**
     * An identity comparison against vanilla water's two variants only; other fluids in the water
     * tag do not match.
     */
    public static boolean isWater(Fluid f) {
        return f == Fluids.WATER || f == Fluids.FLOWING_WATER;
    }

    // Distance-weighted share of nullwater among fluids in the surrounding 5x5 area, smoothstepped;
    // -1 when there is no fluid around.
    public static float weight(BlockGetter g, BlockPos pos) {
        // Weights use Chebyshev distance: 3 at the centre, 2 on the inner ring and 1 on the outer
        // ring, so the largest total is 3 + 8×2 + 16×1 = 35. For example, with nullwater at the
        // centre and water on all 16 outer cells, t = 3/19 ≈ 0.158 and the result is about 0.067.
        int nul = 0, total = 0;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
            // Only the same Y layer is sampled, and one mutable position is reused for all 25
            // lookups.
            Fluid f = g.getFluidState(m.set(pos.getX() + x, pos.getY(), pos.getZ() + z)).getType();
            if (f == Fluids.EMPTY) continue;
            int w = 3 - Math.max(Math.abs(x), Math.abs(z));
            // Fluids that are neither nullwater nor vanilla water, such as lava, add to neither
            // sum.
            if (f instanceof BaseFlowingFluid && f.getFluidType() == TYPE.value()) {
                nul += w;
                total += w;
            } else if (isWater(f)) total += w;
        }
        // Callers must handle the -1 sentinel; the client tint clamps it to 0.
        if (total == 0) return -1f;
        float t = nul / (float) total;
        // Smoothstep 3t² − 2t³ keeps 0, 0.5 and 1 fixed and flattens the curve near both ends.
        return t * t * (3f - 2f * t);
    }

    /**
     * Keeps a's alpha and interpolates only the RGB channels, rounding each one. For example, a =
     * 0xFF000000, b = 0x00FFFFFF and t = 0.5 give round(127.5) = 128 per channel, so the result is
     * 0xFF808080.
     */
    public static int lerpColor(int a, int b, float t) {
        int ar = a >> 16 & 0xFF, ag = a >> 8 & 0xFF, ab = a & 0xFF;
        int br = b >> 16 & 0xFF, bg = b >> 8 & 0xFF, bb = b & 0xFF;
        return (a & 0xFF000000) | (Math.round(ar + (br - ar) * t) << 16)
                | (Math.round(ag + (bg - ag) * t) << 8) | Math.round(ab + (bb - ab) * t);
    }

    /**
     * Valid only after the fluid registry has been populated.
     */
    public static FlowingFluid source() {
        return SOURCE.get();
    }

    /**
     * Each register must be attached here before the registry events fire, or the holders stay
     * unbound and get() throws.
     */
    public static void init(IEventBus modBus) {
        FLUID_TYPES.register(modBus);
        FLUIDS.register(modBus);
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        EFFECTS.register(modBus);
        LazarusPitFeature.FEATURES.register(modBus);
        CauldronRegistry.init(modBus);
        NullForgeRegistry.init(modBus);
        TailorRegistry.init(modBus);
        DisplayRegistry.init(modBus);
        modBus.addListener(RegisterCapabilitiesEvent.class, Nullwater::capabilities);
        // enqueueWork runs the registration on the main thread after the parallel setup phase, by
        // which time TYPE is bound.
        modBus.addListener(FMLCommonSetupEvent.class, e -> e.enqueueWork(Nullwater::lavaInteraction));
        // Registering the class object subscribes its static event handlers.
        NeoForge.EVENT_BUS.register(PowerDrain.class);
    }

}
