/*
 * Registers the netherite cauldron and glass pipe as blocks, block items and block entity types,
 * and exposes each block entity's tank as a fluid handler. It also listens on the game bus for
 * right-clicks so that any cauldron clicked with a netherite ingot becomes a netherite cauldron in
 * its forging state. init must run once during mod construction, because it attaches the three
 * registers and both listeners; the capability lambdas and the right-click handler call get() on
 * holders that only resolve after registration.
 */
package net.mcreator.u.cauldron;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registers the netherite cauldron and the glass pipe (blocks, items, block entities), the netherite-ingot
 * right-click handler, and the fluid-handler capabilities of both block entities. */
public final class CauldronRegistry {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("u_");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("u_");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "u_");

    /**
     * Hardness 5.0 and blast resistance 1200 make it slow to mine and explosion-proof; noOcclusion
     * keeps neighboring faces drawn since the block does not fill its space.
     */
    public static final DeferredBlock<NetheriteCauldronBlock> NETHERITE_CAULDRON = BLOCKS.register("netherite_cauldron", () -> new NetheriteCauldronBlock(
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK).requiresCorrectToolForDrops()
                    .strength(5.0F, 1200.0F).sound(SoundType.NETHERITE_BLOCK).noOcclusion()));

    /**
     * The three false predicates mean the pipe neither blocks vision, suffocates entities nor
     * carries redstone power, as suits a thin glass block.
     */
    public static final DeferredBlock<GlassPipeBlock> GLASS_PIPE = BLOCKS.register("glass_pipe", () -> new GlassPipeBlock(
            BlockBehaviour.Properties.of().mapColor(MapColor.SNOW).strength(0.3F)
                    .sound(SoundType.GLASS).noOcclusion()
                    .isViewBlocking((s, l, p) -> false).isSuffocating((s, l, p) -> false)
                    .isRedstoneConductor((s, l, p) -> false)));

    /**
     * fireResistant lets the dropped item survive fire and lava.
     */
    public static final DeferredItem<BlockItem> NETHERITE_CAULDRON_ITEM = ITEMS.register("netherite_cauldron",
            () -> new BlockItem(NETHERITE_CAULDRON.get(), new Item.Properties().fireResistant()));

    public static final DeferredItem<BlockItem> GLASS_PIPE_ITEM = ITEMS.register("glass_pipe",
            () -> new BlockItem(GLASS_PIPE.get(), new Item.Properties()));

    /**
     * build(null) passes no data-fixer type, which is what mod block entity types normally do.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<NetheriteCauldronBlockEntity>> CAULDRON_BE = BLOCK_ENTITIES.register("netherite_cauldron",
            () -> BlockEntityType.Builder.of(NetheriteCauldronBlockEntity::new, NETHERITE_CAULDRON.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GlassPipeBlockEntity>> PIPE_BE = BLOCK_ENTITIES.register("glass_pipe",
            () -> BlockEntityType.Builder.of(GlassPipeBlockEntity::new, GLASS_PIPE.get()).build(null));

    private CauldronRegistry() {}

    public static void init(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        // Right-clicks fire on the game bus, not the mod bus, so this listener is attached to
        // NeoForge.EVENT_BUS.
        NeoForge.EVENT_BUS.addListener(PlayerInteractEvent.RightClickBlock.class, CauldronRegistry::onRightClick);
        // Capabilities must be registered on the mod bus during RegisterCapabilitiesEvent; each
        // lambda ignores the side, so every face of a block exposes the same tank.
        modBus.addListener(RegisterCapabilitiesEvent.class, e -> {
            e.registerBlockEntity(Capabilities.FluidHandler.BLOCK, CAULDRON_BE.get(),
                    (be, side) -> ((NetheriteCauldronBlockEntity) be).tank);
            e.registerBlockEntity(Capabilities.FluidHandler.BLOCK, PIPE_BE.get(),
                    (be, side) -> ((GlassPipeBlockEntity) be).tank);
        });
    }

    /** Right-clicking any cauldron with a netherite ingot turns it into a netherite cauldron in the FORGING state. */
    private static void onRightClick(PlayerInteractEvent.RightClickBlock e) {
        ItemStack held = e.getItemStack();
        Level level = e.getLevel();
        BlockPos pos = e.getPos();
        BlockState st = level.getBlockState(pos);
        // Both tests must pass: a non-ingot item or a non-cauldron block leaves the event
        // untouched for vanilla handling.
        if (!held.is(Items.NETHERITE_INGOT) || !st.is(BlockTags.CAULDRONS)) return;

        // Cancelling on both sides stops vanilla's own cauldron interaction; sidedSuccess reports
        // SUCCESS on the client, which swings the arm, and CONSUME on the server.
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.sidedSuccess(level.isClientSide));
        // The client stops here; the block swap runs on the server and reaches clients through the
        // block update.
        if (level.isClientSide) return;

        // Players in creative mode keep their ingot.
        if (!e.getEntity().getAbilities().instabuild) held.shrink(1);
        // The whole state is replaced, so whatever the old cauldron held is not carried over;
        // UPDATE_ALL notifies neighbors and sends the change to clients.
        level.setBlock(pos, NETHERITE_CAULDRON.get().defaultBlockState().setValue(NetheriteCauldronBlock.FORGING, true), Block.UPDATE_ALL);
        // A null player makes both sounds audible to everyone nearby, including the player who
        // clicked.
        level.playSound(null, pos, SoundEvents.SMITHING_TABLE_USE, SoundSource.BLOCKS, 1.0f, 0.85f);
        level.playSound(null, pos, SoundEvents.ARMOR_EQUIP_NETHERITE.value(), SoundSource.BLOCKS, 1.0f, 0.8f);
    }
}
