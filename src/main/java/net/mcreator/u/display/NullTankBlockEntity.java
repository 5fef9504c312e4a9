/*
 * Block entity for a tank that holds up to 2000 units of null water, filled only from above
 * through an inlet two blocks up, and displays a posed mannequin wearing up to eight items. Pipes
 * call accepts and receive: each fill restarts a 20-tick inflow timer, and each tank change sets a
 * pending flag that serverTick turns into throttled block updates. Those updates carry the full
 * saved tag to the client, where clientTick eases the shown fill and animates the stream, wetness
 * and particles from it. Breaking the block calls dropAll to spill the items, the tank item and
 * the fluid.
 */
package net.mcreator.u.display;

import java.util.List;

import net.mcreator.u.cauldron.FluidFlow;
import net.mcreator.u.nullwater.Nullwater;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

public class NullTankBlockEntity extends BlockEntity implements SuitHolder, PipeInlet {
    public static final int CAPACITY = 2000;
    /**
     * Material choices copied from the placing item in initFrom and copied back out in toItem;
     * nested tags such as mannequin live inside it.
     */
    public CompoundTag mats = new CompoundTag();
    /**
     * Eight worn slots for SuitHolder, addressed by index; an empty slot holds ItemStack.EMPTY.
     */
    private final NonNullList<ItemStack> items = NonNullList.withSize(8, ItemStack.EMPTY);
    public String poseKey = "";
    public boolean showBody = true;
    public boolean jointed, thick;
    public boolean inflow;
    /**
     * Ticks left before inflow turns off; receive sets it to 20 and serverTick counts it down.
     */
    private int inTimer;
    /**
     * When set, dropAll leaves out the tank item itself.
     */
    boolean noDrop;
    /**
     * Set by tank changes and by inflow flips; serverTick clears it when it sends a block update.
     */
    private boolean syncPending;
    /**
     * Client animation state: shown fill fraction, the stream's front and tail distances in pixels
     * below the spout with their speeds, and wetness from 0 to 1.
     */
    public float fillShown, pourFront, pourSpeed, pourTail, pourTailSpeed, wet;
    public Object fake;
    public boolean itemView;

    /** Height in pixels above the block floor where the inflow stream lands: the fluid surface,
     *  or the mannequin's head while the body is shown. */
    public float streamFloor() {
        // The surface rises 37.6 pixels from a floor of 6, and w ramps from 0 to 1 as the fill
        // goes from 0.8 to 1. At fillShown 0.5 the surface is 24.8 and the head 38.35, so the
        // stream lands on the head; at 1 the surface of 43.6 beats the head's 39.9.
        float surf = 6f + 37.6f * fillShown;
        if (!showBody) return surf;
        float w = Math.max(0f, Math.min(1f, (fillShown - 0.8f) / 0.2f));
        float head = 37.6f + fillShown * 1.5f + w * 0.8f;
        return Math.max(surf, head);
    }

    /** Target wetness — full only under an active, fully-developed stream. */
    public float wetTarget() {
        // The front must be within half a pixel of the full drop, 43.6 minus streamFloor, with no
        // tail, which means the inflow is still running.
        return showBody && pourFront > 0f && pourTail <= 0f
                && pourFront >= 43.6f - streamFloor() - 0.5f ? 1f : 0f;
    }

    /**
     * Only null water passes the tank's validator; each content change marks the entity dirty and
     * flags a sync instead of sending one at once.
     */
    public final FluidTank tank = new FluidTank(CAPACITY, NullTankBlockEntity::isNull) {
        @Override
        protected void onContentsChanged() {
            setChanged();
            syncPending = true;
        }
    };

    public NullTankBlockEntity(BlockPos pos, BlockState state) {
        super(DisplayRegistry.TANK_BE.get(), pos, state);
    }

    static boolean isNull(FluidStack s) {
        // Empty stacks never count as null water.
        return !s.isEmpty() && s.getFluid().getFluidType() == Nullwater.TYPE.get();
    }

    public void initFrom(ItemStack stack) {
        // The tag is copied so the entity and the stack never share one tag.
        mats = DisplayMaterials.data(stack).copy();
        sync();
    }

    public ItemStack toItem() {
        return NullTankItem.make(mats.copy());
    }

    public String mat(String key, String fallback) {
        return DisplayMaterials.str(mats, key, fallback);
    }

    public CompoundTag mannequin() {
        return mats.getCompound("mannequin");
    }

    public float fill() {
        // Fraction of capacity from 0 to 1; for example 500 units gives 0.25.
        return (float) tank.getFluidAmount() / CAPACITY;
    }

    public boolean full() {
        return tank.getFluidAmount() >= CAPACITY;
    }

    /** True when the block two above is an inlet opening down into the tank. */
    public boolean hole() {
        return level != null && NullTankBlock.inletFromAbove(level.getBlockState(worldPosition.above(2)));
    }

    public List<String> kits() {
        return SuitHolder.kits(this);
    }

    public DisplayPoses.Pose currentPose() {
        return DisplayPoses.resolve(kits(), poseKey);
    }

    @Override
    public boolean accepts(FluidStack s, Direction fromSide) {
        /** Only null water coming down through the hole is taken, up to capacity. */
        return fromSide == Direction.UP && hole() && isNull(s) && tank.getFluidAmount() < CAPACITY;
    }

    @Override
    public int receive(FluidStack s, Direction fromSide) {
        if (!accepts(s, fromSide)) return 0;
        // Only the room left is taken, and that amount is returned; any positive amount restarts
        // the inflow timer.
        int acc = tank.fill(s, IFluidHandler.FluidAction.EXECUTE);
        if (acc > 0) inTimer = 20;
        return acc;
    }

    // ---- SuitHolder ----

    @Override
    public ItemStack getSuit(int i) {
        return items.get(i);
    }

    @Override
    public void setSuit(int i, ItemStack s) {
        items.set(i, s.isEmpty() ? ItemStack.EMPTY : s);
    }

    @Override
    public boolean stillValidFor(Player p) {
        // Valid only while this entity is still the one at its position and the player is within 9
        // blocks (81 squared) of a point 1.5 above the base centre.
        return !isRemoved() && level != null && level.getBlockEntity(worldPosition) == this
                && p.distanceToSqr(worldPosition.getX() + 0.5, worldPosition.getY() + 1.5, worldPosition.getZ() + 0.5) < 81;
    }

    @Override
    public void suitChanged() {
        setChanged();
        sync();
    }

    public void cyclePose(int d) {
        // Server only; the client learns the new key through the sync in suitChanged.
        if (level == null || level.isClientSide()) return;
        // The step starts from the resolved pose's key rather than from the raw poseKey.
        poseKey = DisplayPoses.next(kits(), currentPose().key(), d);
        level.playSound(null, worldPosition.above(), SoundEvents.BUBBLE_COLUMN_UPWARDS_INSIDE, SoundSource.BLOCKS, 0.6F, 1.2F);
        suitChanged();
    }

    void sync() {
        if (level == null || level.isClientSide()) return;
        BlockState s = getBlockState();
        // Passing the same old and new state with flag 3 notifies neighbours and sends the update
        // to clients.
        level.sendBlockUpdated(worldPosition, s, s, 3);
    }

    /** Break drops: the worn items, the tank item unless noDrop is set, and the stored fluid
     *  deposited per full 1000 units. */
    void dropAll(Level level, BlockPos pos) {
        // Copies are dropped and then the slots are cleared, so the entity keeps no items.
        for (ItemStack s : items) if (!s.isEmpty()) Block.popResource(level, pos, s.copy());
        items.clear();
        if (!noDrop) Block.popResource(level, pos, toItem());
        FluidStack f = tank.getFluid().copy();
        // Only whole 1000-unit portions are deposited, each at the landing spot FluidFlow finds
        // for that fluid; 2500 units make two deposits, and then the tank is emptied.
        for (int amt = f.getAmount(); amt >= 1000; amt -= 1000)
            FluidFlow.deposit(level, FluidFlow.landing(level, pos, f.getFluid()), f.copyWithAmount(1000));
        tank.setFluid(FluidStack.EMPTY);
    }

    /** Interior of the tank, from which loose items and experience orbs are pushed out. */
    private static AABB interior(BlockPos pos) {
        // The box reaches 0.42 past each side and runs from 0.37 to 2.76 above the base, covering
        // the tall tank.
        return new AABB(pos.getX() - 0.42, pos.getY() + 0.37, pos.getZ() - 0.42,
                pos.getX() + 1.42, pos.getY() + 2.76, pos.getZ() + 1.42);
    }

    private static void ejectLoose(Level level, BlockPos pos) {
        AABB box = interior(pos);
        for (Entity e : level.getEntities((Entity) null, box,
                x -> x instanceof ItemEntity || x instanceof ExperienceOrb)) {
            double cx = pos.getX() + 0.5, cz = pos.getZ() + 0.5;
            double dx = e.getX() - cx, dz = e.getZ() - cz;
            // The entity moves along whichever horizontal axis it is farther from the centre, to
            // just outside the box: a 0.25-wide item ends 1.175 from the centre, past the box edge
            // at 0.92. An entity exactly on the centre goes to the positive side, and it never
            // drops below the base's y.
            double out = 1.0 + e.getBbWidth() / 2f + 0.05;
            if (Math.abs(dx) >= Math.abs(dz))
                e.setPos(cx + Math.signum(dx == 0 ? 1 : dx) * out, Math.max(e.getY(), pos.getY()), e.getZ());
            else
                e.setPos(e.getX(), Math.max(e.getY(), pos.getY()), cz + Math.signum(dz == 0 ? 1 : dz) * out);
            // Horizontal velocity is reversed and cut to 30%, and vertical velocity is halved.
            e.setDeltaMovement(e.getDeltaMovement().multiply(-0.3, 0.5, -0.3));
        }
    }

    static void serverTick(Level level, BlockPos pos, BlockState s, NullTankBlockEntity be) {
        // Loose entities are pushed out every other game tick.
        if (level.getGameTime() % 2 == 0) ejectLoose(level, pos);
        if (be.inTimer > 0) be.inTimer--;
        // Inflow stays true until about 20 ticks after the last accepted fill; each flip is synced
        // so the client starts or stops the stream.
        boolean in = be.inTimer > 0;
        if (in != be.inflow) {
            be.inflow = in;
            be.syncPending = true;
        }
        /** Pending syncs go out every 5 ticks, or at once when the tank is full. */
        if (be.syncPending && (level.getGameTime() % 5 == 0 || be.full())) {
            be.syncPending = false;
            be.sync();
        }
    }

    static void clientTick(Level level, BlockPos pos, BlockState s, NullTankBlockEntity be) {
        /** Ease the shown fill level toward the real one. */
        be.fillShown += (be.fill() - be.fillShown) * 0.08f;
        /** The stream falls from y43.6 down to its landing height. */
        float surf = 6f + 37.6f * be.fillShown;
        // Drop length in pixels; with a full tank and no body it is 0.
        float fall = 43.6f - be.streamFloor();
        if (be.inflow && be.hole()) {
            be.pourTail = 0;
            be.pourTailSpeed = 0;
            if (be.pourFront < fall) {
                // The front speeds up by 0.45 per tick up to 6: after three ticks it has moved
                // 0.45 + 0.9 + 1.35 = 2.7 pixels, and it is clamped to fall.
                be.pourSpeed = Math.min(6f, be.pourSpeed + 0.45f);
                be.pourFront = Math.min(fall, be.pourFront + be.pourSpeed);
            } else {
                // Snaps to fall, which shrinks as the surface rises.
                be.pourFront = fall;
                be.pourSpeed = 0;
            }
        } else if (be.pourFront > 0) {
            /** Inflow stopped: the tail falls after the front until the stream is gone. */
            be.pourTailSpeed = Math.min(6f, be.pourTailSpeed + 0.45f);
            // The tail speeds up the same way; once it catches the front, all stream state resets
            // to zero.
            be.pourTail += be.pourTailSpeed;
            if (be.pourTail >= be.pourFront) {
                be.pourTailSpeed = 0;
                be.pourSpeed = 0;
                be.pourTail = 0;
                be.pourFront = 0;
            }
        }
        /** Drying runs slower than wetting. */
        be.wet += (be.wetTarget() - be.wet) * (be.wetTarget() > be.wet ? 0.12f : 0.03f);
        /** The stream has reached its landing height and its tail hasn't passed it yet. */
        boolean landed = be.pourFront > 0 && be.pourFront >= fall - 0.5f && be.pourTail < fall;
        double cx = pos.getX() + 0.5, cz = pos.getZ() + 0.5;
        /** Impact splash where the stream lands. */
        if (landed && level.random.nextInt(2) == 0) {
            // Heights in pixels are divided by 16 to give blocks above the base.
            level.addParticle(ParticleTypes.SPLASH,
                    cx + (level.random.nextDouble() - 0.5) * 0.2,
                    pos.getY() + be.streamFloor() / 16.0 + 0.02,
                    cz + (level.random.nextDouble() - 0.5) * 0.2, 0, 0, 0);
        }
        /** Drips around the centre while wet, somewhere above the fluid surface. */
        if (be.wet > 0.3f && level.random.nextInt(3) == 0) {
            double a = level.random.nextDouble() * Math.PI * 2;
            double r = 0.2 + level.random.nextDouble() * 0.15;
            level.addParticle(ParticleTypes.DRIPPING_WATER, cx + Math.cos(a) * r,
                    pos.getY() + (surf + 4f + level.random.nextDouble() * 20f) / 16.0,
                    cz + Math.sin(a) * r, 0, 0, 0);
        }
        /** Bubbles just below the surface while the stream lands. */
        if (landed && be.fillShown > 0.03f && level.random.nextInt(2) == 0) {
            level.addParticle(ParticleTypes.BUBBLE,
                    cx + (level.random.nextDouble() - 0.5) * 0.5,
                    pos.getY() + (surf - 2f - level.random.nextDouble() * 3f) / 16.0,
                    cz + (level.random.nextDouble() - 0.5) * 0.5, 0, 0.03, 0);
        }
        /** Occasional bubbles rising from the floor once the tank holds some fluid. */
        if (be.fillShown > 0.2f && level.random.nextInt(14) == 0) {
            // Spread over 1.6 blocks, starting 0.3 outside the base corner on each axis.
            level.addParticle(ParticleTypes.BUBBLE, pos.getX() - 0.3 + level.random.nextDouble() * 1.6,
                    pos.getY() + 0.45, pos.getZ() - 0.3 + level.random.nextDouble() * 1.6, 0, 0.04, 0);
        }
    }

    // ---- persistence ----

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider regs) {
        super.saveAdditional(tag, regs);
        tag.put("Mats", mats.copy());
        // The true flag writes the item list even when every slot is empty.
        ContainerHelper.saveAllItems(tag, items, true, regs);
        tag.put("Tank", tank.writeToNBT(regs, new CompoundTag()));
        tag.putString("PoseKey", poseKey);
        // Stored inverted so that a tag without the key loads with the body shown, since
        // getBoolean returns false for a missing key.
        tag.putBoolean("HideBody", !showBody);
        tag.putBoolean("Jointed", jointed);
        tag.putBoolean("Thick", thick);
        tag.putBoolean("Inflow", inflow);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider regs) {
        super.loadAdditional(tag, regs);
        mats = tag.getCompound("Mats");
        // Cleared first because loadAllItems only fills the slots present in the tag.
        items.clear();
        ContainerHelper.loadAllItems(tag, items, regs);
        tank.readFromNBT(regs, tag.getCompound("Tank"));
        poseKey = tag.getString("PoseKey");
        showBody = !tag.getBoolean("HideBody");
        jointed = tag.getBoolean("Jointed");
        thick = tag.getBoolean("Thick");
        inflow = tag.getBoolean("Inflow");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider regs) {
        // Client updates carry the full saved state: materials, items, tank, pose and flags.
        return saveWithoutMetadata(regs);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet's payload comes from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
