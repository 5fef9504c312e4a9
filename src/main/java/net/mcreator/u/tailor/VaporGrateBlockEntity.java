package net.mcreator.u.tailor;

import net.mcreator.u.cauldron.NetheriteCauldronBlockEntity;
import net.mcreator.u.nullwater.Nullwater;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds at most one {@link PatternScrollItem}. While steaming ({@link #steaming}) the scroll reveals
 * over {@link #REVEAL_TICKS}. The steam comes from the nullwater sitting in the cauldron below.
 */
public class VaporGrateBlockEntity extends BlockEntity {
    /** Ticks for a scroll to fully reveal once it's steaming. 10 seconds. */
    public static final int REVEAL_TICKS = 200;

    /** Gap positions along a face, in block pixels. */
    private static final double[] GAPS = {2.75, 6.25, 9.75, 13.25};

    /** The hosted, possibly still blank scroll. */
    public ItemStack scroll = ItemStack.EMPTY;
    /** Its yaw, rounded to 90° so it lies square. */
    public float rot;
    /** Locally eased reveal progress for the renderer (0..1). */
    public float shown;
    /** Client gameTime when the scroll arrived (Long.MIN_VALUE = none). */
    public long placedAt = Long.MIN_VALUE;

    public VaporGrateBlockEntity(BlockPos pos, BlockState state) {
        super(TailorRegistry.GRATE_BE.get(), pos, state);
    }

    /**
     * True when the cauldron directly below holds Nullwater.
     */
    public static boolean steaming(Level level, BlockPos pos) {
        // Needs a netheritecauldron block entity directly below whose tank is non-empty and holds
        // the Nullwater fluid type.
        return level.getBlockEntity(pos.below()) instanceof NetheriteCauldronBlockEntity c
                && !c.tank.isEmpty() && c.tank.getFluid().getFluid().getFluidType() == Nullwater.TYPE.get();
    }

    /**
     * Stores the given stack itself, replacing any scroll already held.
     */
    void place(ItemStack s, float yaw) {
        scroll = s;
        // Snaps to the nearest multiple of 90, e.g. 130 / 90 = 1.44, which rounds to 1 and gives
        // 90; -100 gives -90.
        rot = Math.round(yaw / 90f) * 90f;
        sync();
    }

    /**
     * Hands back the held stack, or EMPTY if none, and leaves the grate empty.
     */
    ItemStack take() {
        ItemStack s = scroll;
        scroll = ItemStack.EMPTY;
        sync();
        return s;
    }

    private void sync() {
        setChanged();
        // level is null before the entity is placed in a world; flag 3 notifies neighbours and
        // sends the change to clients.
        if (level != null)
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    static void serverTick(Level level, BlockPos pos, BlockState s, VaporGrateBlockEntity be) {
        // Progress only ever rises here and is kept, not lost, while the steam is off.
        if (be.scroll.isEmpty() || PatternScrollItem.revealed(be.scroll) || !steaming(level, pos)) return;
        // Fully revealed after REVEAL_TICKS ticks of steam.
        float p = PatternScrollItem.progress(be.scroll) + 0.005f;
        // 0.005 × 200 = 1.0 matches REVEAL_TICKS, but it is not derived from it, so change both
        // together.
        PatternScrollItem.setProgress(be.scroll, p);
        be.setChanged();
        // Completion syncs at once. Otherwise progress syncs every 10 game ticks, though it is
        // marked for saving every tick.
        if (p >= 1f) {
            level.playSound(null, pos, SoundEvents.BOOK_PAGE_TURN, SoundSource.BLOCKS, 1f, 0.7f);
            level.playSound(null, pos, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.2f, 1.8f);
            be.sync();
        } else if (level.getGameTime() % 10 == 0) {
            be.sync();
        }
    }

    static void clientTick(Level level, BlockPos pos, BlockState s, VaporGrateBlockEntity be) {
        boolean steam = steaming(level, pos);
        if (!be.scroll.isEmpty()) {
            float truth = PatternScrollItem.progress(be.scroll);
            // Extrapolate between the server's 10-tick syncs, at most 0.05 ahead of the synced progress.
            if (steam && truth < 1f) be.shown = Math.min(be.shown + 0.005f, truth + 0.05f);
            // The eased value never drops below the synced progress and never exceeds 1.
            be.shown = Math.min(1f, Math.max(be.shown, truth));
        } else {
            // Reset so the next scroll eases up from 0.
            be.shown = 0f;
        }

        if (!steam) return;

        boolean drinking = !be.scroll.isEmpty() && be.shown < 1f;
        // Per-tick chance of one particle: 0.5 while a scroll is still revealing, 0.16 otherwise.
        if (level.random.nextFloat() < (drinking ? 0.5f : 0.16f)) {
            // Vapor rises through a random gap, running along either horizontal axis.
            double gap = GAPS[level.random.nextInt(GAPS.length)] / 16.0;
            // Keeps vapor within 0.15..0.85 of the block, off the edges.
            double along = 0.15 + level.random.nextDouble() * 0.7;
            boolean swap = level.random.nextBoolean();
            double x = pos.getX() + (swap ? along : gap);
            double z = pos.getZ() + (swap ? gap : along);
            // Horizontal drift within ±0.002, rising at 0.012..0.022 per tick.
            level.addParticle(ParticleTypes.WHITE_SMOKE, x, pos.getY() + 0.095, z,
                    (level.random.nextDouble() - 0.5) * 0.004,
                    0.012 + level.random.nextDouble() * 0.01,
                    (level.random.nextDouble() - 0.5) * 0.004);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider regs) {
        super.saveAdditional(tag, regs);
        // An empty scroll writes no tag; loading treats a missing tag as EMPTY, so removal
        // round-trips.
        if (!scroll.isEmpty()) tag.put("Scroll", scroll.save(regs));
        tag.putFloat("Rot", rot);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider regs) {
        super.loadAdditional(tag, regs);
        // Read before overwriting, so placedAt is set only when the grate goes from empty to
        // holding a scroll, not on every sync.
        boolean had = !scroll.isEmpty();
        scroll = tag.contains("Scroll") ? ItemStack.parseOptional(regs, tag.getCompound("Scroll")) : ItemStack.EMPTY;
        rot = tag.getFloat("Rot");
        // A scroll newly arrived on the client: remember when.
        if (!had && !scroll.isEmpty() && level != null && level.isClientSide)
            placedAt = level.getGameTime();
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider regs) {
        // Sends the full scroll and rotation to clients on chunk load and on each block update.
        return saveWithoutMetadata(regs);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
