package net.mcreator.u.cauldron;

import net.mcreator.u.display.PipeInlet;
import net.mcreator.u.display.SealedPipeBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

/**
 * One cauldron tank of {@value #CAPACITY} millibuckets, shared by all sides.
 * Every open side pours while there is head above it, into a pipe or onto the ground.
 */
public class NetheriteCauldronBlockEntity extends BlockEntity {
    /** Top of the wrap-height curve, in blocks. */
    public static final float TOP = 1f;
    public static final int CAPACITY = 6000;

    public int forgeTicks, linger;
    /** Set when the tank changed and clients still need an update. */
    private boolean syncPending;

    // --- in-place forging timeline, in ticks ---
    public static final int START = 2, LAND = 28, DONE = 30;

    // --- the pour tap ---

    /** Fractional pour owed per side, and millibuckets spilled per side toward the next deposited block. */
    private final float[] owed = new float[4];
    public final int[] spilled = new int[4];

    // --- the melt tank ---

    /** Any change marks the block entity dirty and flags a client sync. */
    public final FluidTank tank = new FluidTank(CAPACITY) {
        @Override protected void onContentsChanged() {
            NetheriteCauldronBlockEntity.this.setChanged();
            NetheriteCauldronBlockEntity.this.syncPending = true;
        }
    };
    public NetheriteCauldronBlockEntity(BlockPos p, BlockState s) {
        super(CauldronRegistry.CAULDRON_BE.get(), p, s);
    }

    /**
     * Forge tick → how far up the walls the forging ring has climbed, eased
     * smoothly from 0 at START to TOP at LAND.
     */
    public static float wrapHeight(float t) {
        // Smoothstep between START and LAND. At tick 15, u = 0.5 and the height is 0.5 × TOP.
        // Before START the result is 0, and from LAND on it is TOP.
        float u = Mth.clamp((t - START) / (float) (LAND - START), 0, 1);
        float ease = u * u * (3f - 2f * u);
        return TOP * ease;
    }

    /** The melt surface in px from the bottom, from empty to full. */
    public static final float FLOOR = 4, FULL = 15;

    /**
     * Linear from 4 px when empty to 15 px when full. For example, 3000 mB gives 4 + 11 × 0.5 =
     * 9.5 px.
     */
    public float surfacePx() { return FLOOR + (FULL - FLOOR) * tank.getFluidAmount() / CAPACITY; }

    /** Height of the melt surface above the pour mouths in px; 0 when empty. */
    public float head() {
        // Negative while the surface sits below the pour mouths. A full 6000 mB tank gives 15 -
        // 7.59, about 7.41 px of head.
        return tank.isEmpty() ? 0 : surfacePx() - FluidFlow.DRAIN_Y;
    }

    /** Whether side {@code d} can pour: there is head, the side is open, and a pipe there accepts the fluid or the ground can take a spill. */
    public boolean outflow(Direction d) {
        // level is null until the block entity is placed in a world.
        if (level != null && head() > 0.05f
                && NetheriteCauldronBlock.openToward(getBlockState(), d)) {
            BlockPos n = worldPosition.relative(d);
            PipeInlet in = inlet(n, d);
            // When a pipe is attached, only its acceptance counts. The ground is not tried as a
            // fallback.
            if (in != null) return in.accepts(tank.getFluid(), d.getOpposite());
            return FluidFlow.canSpill(level, n, tank.getFluid().getFluid());
        }
        return false;
    }

    /** Pouring freely onto the ground, not into a pipe. */
    public boolean pouring(Direction d) { return outflow(d) && inlet(worldPosition.relative(d), d) == null; }

    /** The pipe attached at a pour mouth, if any — glass or sealed. */
    private PipeInlet inlet(BlockPos n, Direction d) {
        if (level.getBlockEntity(n) instanceof GlassPipeBlockEntity g) return g;
        if (level.getBlockEntity(n) instanceof SealedPipeBlockEntity sp) return sp;
        return null;
    }

    static void serverTick(Level level, BlockPos pos, BlockState s, NetheriteCauldronBlockEntity be) {
        // while forging, nothing pours
        if (s.getValue(NetheriteCauldronBlock.FORGING)) { be.forgeTick(level, pos, s); return; }
        be.forgeTicks = 0;

        // each open side pours on its own, at a rate set by the head
        for (Direction d : FluidFlow.HORIZ) {
            int i = FluidFlow.index(d);
            // A side that cannot pour drops its fractional debt, so nothing banks up while it is
            // closed or blocked.
            if (!be.outflow(d)) { be.owed[i] = 0; continue; }

            // Head sets the rate, clamped to 0.15–1.8 mB per tick. A full tank's 7.41 px head
            // would give 1.85, so it is capped at 1.8. A barely open pour owes about one mB every
            // 7 ticks.
            be.owed[i] += Mth.clamp(be.head() * FluidFlow.HEAD_RATE, FluidFlow.MIN_RATE, FluidFlow.MAX_RATE);
            // Can be zero or negative at or below 2000 mB, which makes want non-positive and skips
            // this side.
            int above = be.tank.getFluidAmount() - FluidFlow.RESIDUAL; // never pours the last 2000 mB
            // The cast truncates, so the fractional part stays in owed for later ticks.
            int want = Math.min((int) be.owed[i], above);
            if (want <= 0) { if (above <= 0) be.owed[i] = 0; continue; }
            be.owed[i] -= want;

            BlockPos n = pos.relative(d);
            // The fluid is copied before draining, so the deposited block uses the kind that was
            // poured.
            FluidStack kind = be.tank.getFluid().copy();
            PipeInlet pipe = be.inlet(n, d);
            if (pipe != null) {
                // offer a simulated drain and only take what the pipe accepted
                int acc = pipe.receive(be.tank.drain(want, IFluidHandler.FluidAction.SIMULATE), d.getOpposite());
                if (acc > 0) be.tank.drain(acc, IFluidHandler.FluidAction.EXECUTE);
            } else {
                // spilled fluid becomes a placed fluid block every 1000 mB
                be.spilled[i] += be.tank.drain(want, IFluidHandler.FluidAction.EXECUTE).getAmount();
                // One fluid block per full 1000 mB. The remainder carries over in spilled, per
                // side.
                if (be.spilled[i] >= FluidFlow.BUCKET) {
                    be.spilled[i] -= FluidFlow.BUCKET;
                    FluidFlow.deposit(level, FluidFlow.landing(level, n, kind.getFluid()), kind);
                }
            }
        }
        // Client syncs are batched to every 4th game tick, except that an emptied tank is sent at
        // once so clients stop showing fluid.
        if (be.syncPending && (level.getGameTime() % 4 == 0 || be.tank.isEmpty())) {
            be.syncPending = false;
            level.sendBlockUpdated(pos, s, s, 3);
        }
    }

    // --- the forge's own timeline (server owns the state flip) ---

    private void forgeTick(Level level, BlockPos pos, BlockState s) {
        forgeTicks++;
        int t = forgeTicks;
        // rising taps while the ring climbs, then a landing sound
        if (t > START && t < LAND && t % 3 == 0) {
            float p = (t - START) / (float) (LAND - START);
            level.playSound(null, pos, SoundEvents.NETHERITE_BLOCK_HIT, SoundSource.BLOCKS, 0.55f, 0.7f + p * 0.7f);
        }
        if (t == LAND)
            level.playSound(null, pos, SoundEvents.NETHERITE_BLOCK_PLACE, SoundSource.BLOCKS, 0.7f, 0.8f);
        // Clears FORGING at tick 30. The next server tick then resets forgeTicks to 0.
        if (t >= DONE) level.setBlock(pos, s.setValue(NetheriteCauldronBlock.FORGING, false), 3);
    }

    /** Client-side: forging particles while forging; afterwards a short linger countdown and simmering. */
    static void clientTick(Level level, BlockPos pos, BlockState s, NetheriteCauldronBlockEntity be) {
        if (!s.getValue(NetheriteCauldronBlock.FORGING)) {
            // forgeTicks is non-zero here only on the first client tick after forging ends, so
            // linger restarts at 4 once and then counts down.
            if (be.forgeTicks > 0) be.linger = 4; // forging just stopped — start the fade-out
            else if (be.linger > 0) be.linger--;
            be.forgeTicks = 0;
            be.simmer(level, pos);
            return;
        }
        be.forgeTicks++;
        int t = be.forgeTicks;
        if (t <= START || t >= LAND) return;

        double y = pos.getY() + wrapHeight(t);           // the forging ring, climbing in place
        var crumb = new BlockParticleOption(ParticleTypes.BLOCK,
                Blocks.NETHERITE_BLOCK.defaultBlockState());
        for (int i = 0; i < 3; i++) {
            double a = level.random.nextDouble() * Math.PI * 2, r = 0.52;
            // A 0.75 radius clamped to ±0.52 squares the ring just outside the block faces.
            double px = pos.getX() + 0.5 + Mth.clamp(Math.cos(a) * 0.75, -r, r);
            double pz = pos.getZ() + 0.5 + Mth.clamp(Math.sin(a) * 0.75, -r, r);
            level.addParticle(crumb, px, y, pz, Math.cos(a) * 0.04, 0.02, Math.sin(a) * 0.04);
        }
        if (level.random.nextInt(3) == 0)
            level.addParticle(ParticleTypes.SMOKE,
                    pos.getX() + 0.5 + (level.random.nextDouble() - .5), y,
                    pos.getZ() + 0.5 + (level.random.nextDouble() - .5), 0, 0.01, 0);
    }

    // --- smoke, bubbles and pour splashes while it holds fluid ---

    private void simmer(Level level, BlockPos pos) {
        if (tank.isEmpty()) return;
        // particles at the melt surface
        double y = pos.getY() + surfacePx() / 16.0 + 0.02;
        // Fluids hotter than 600 give dark smoke, and cooler ones give white smoke.
        boolean hot = tank.getFluid().getFluid().getFluidType().getTemperature() > 600;
        if (level.random.nextFloat() < 0.05f) {
            double x = pos.getX() + 0.2 + level.random.nextDouble() * 0.6;
            double z = pos.getZ() + 0.2 + level.random.nextDouble() * 0.6;
            level.addParticle(hot ? ParticleTypes.SMOKE : ParticleTypes.WHITE_SMOKE, x, y, z, 0, 0.006 + level.random.nextDouble() * 0.006, 0);
        }
        if (level.random.nextFloat() < 0.03f) {
            double x = pos.getX() + 0.25 + level.random.nextDouble() * 0.5;
            double z = pos.getZ() + 0.25 + level.random.nextDouble() * 0.5;
            level.addParticle(ParticleTypes.BUBBLE_POP, x, y, z, 0, 0.01, 0);
        }
        for (Direction d : FluidFlow.HORIZ) if (pouring(d))
            FluidFlow.splash(level, worldPosition, d, 0.94, tank.getFluid().getFluid());

    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.saveAdditional(tag, reg);
        tag.put("Tank", tank.writeToNBT(reg, new CompoundTag()));
        // Spill progress survives reloads, while the fractional owed does not.
        tag.putIntArray("Spilled", spilled);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.loadAdditional(tag, reg);
        tank.readFromNBT(reg, tag.getCompound("Tank"));
        // a short or missing array leaves the remaining entries as they are
        int[] sp = tag.getIntArray("Spilled");
        for (int i = 0; i < 4 && i < sp.length; i++) spilled[i] = sp[i];
    }

    /**
     * The client update carries the full saved data, including the tank, so clients can draw the
     * surface.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider reg) { return saveWithoutMetadata(reg); }
    @Override public Packet<ClientGamePacketListener> getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
}
