// Stand-in for Minecraft's Entity (not served here): only what this mod calls.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.fluids.FluidType;

public abstract class Entity implements SyncedDataHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static final EntityDataAccessor<Boolean> DATA_NO_GRAVITY = SynchedEntityData.defineId(Entity.class, EntityDataSerializers.BOOLEAN);

    private final EntityType<?> type;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid;
    private Level level;
    /** Seeded from the id, so that an entity's draws do not hang on how many seeds other things took before it. */
    protected final RandomSource random = RandomSource.create(id * 0x9E3779B97F4A7C15L);
    protected final SynchedEntityData entityData;

    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public double xo, yo, zo;
    public double xOld, yOld, zOld;
    private AABB bb;
    private EntityDimensions dimensions;
    private float eyeHeight;
    private Pose pose = Pose.STANDING;

    public int tickCount;
    public boolean hurtMarked;
    public boolean hasImpulse;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean verticalCollisionBelow;
    public float fallDistance;
    public float walkDist;
    private float nextStep = 1.0F;
    public int invulnerableTime;
    public boolean noPhysics;
    public boolean wasInPowderSnow;
    public boolean isInPowderSnow;
    private boolean onGround;
    /**
     * Silent, invisible, shift-key, sprint and swim states are plain fields here and never enter
     * entityData, whereas Minecraft keeps them in synced data that clients see.
     */
    private boolean silent;
    private boolean invulnerable;
    private boolean invisible;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean swimming;
    private boolean sharedFlagOnFire;
    private int remainingFireTicks;

    @Nullable
    private RemovalReason removalReason;
    @Nullable
    private Entity vehicle;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.uuid = new UUID(random.nextLong(), random.nextLong());
        this.dimensions = type.getDimensions();
        this.eyeHeight = dimensions.eyeHeight();
        this.bb = dimensions.makeBoundingBox(0, 0, 0);
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        builder.define(DATA_NO_GRAVITY, false);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
    }

    @Override
    public void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values) {
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    // ---- identity

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    @Nullable
    public MinecraftServer getServer() {
        return level.getServer();
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    public RandomSource getRandom() {
        return random;
    }

    /**
     * Uses only the type's description, whereas Minecraft's Entity returns the custom name first
     * when one is set.
     */
    public Component getName() {
        return type.getDescription();
    }

    public Component getDisplayName() {
        return getName();
    }

    /**
     * Always false here, whereas Minecraft compares the two entities' teams.
     */
    public boolean isAlliedTo(Entity other) {
        return false;
    }

    public void sendSystemMessage(Component message) {
    }

    // ---- tags, persistent data, attachments

    public Set<String> getTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        return tags.size() < 1024 && tags.add(tag);
    }

    public boolean removeTag(String tag) {
        return tags.remove(tag);
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null)
            persistentData = new CompoundTag();
        return persistentData;
    }

    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        return (T) attachments.computeIfAbsent(type, t -> type.createDefault(this));
    }

    public <T> T getData(Supplier<AttachmentType<T>> type) {
        return getData(type.get());
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T setData(AttachmentType<T> type, T value) {
        return (T) attachments.put(type, value);
    }

    public <T> T setData(Supplier<AttachmentType<T>> type, T value) {
        return setData(type.get(), value);
    }

    public boolean hasData(AttachmentType<?> type) {
        return attachments.containsKey(type);
    }

    public <T> boolean hasData(Supplier<AttachmentType<T>> type) {
        return hasData(type.get());
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T removeData(AttachmentType<T> type) {
        return (T) attachments.remove(type);
    }

    public <T> T removeData(Supplier<AttachmentType<T>> type) {
        return removeData(type.get());
    }

    // ---- position and motion

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public double getX(double scale) {
        return position.x + getBbWidth() * scale;
    }

    public double getY(double scale) {
        return position.y + getBbHeight() * scale;
    }

    public double getZ(double scale) {
        return position.z + getBbWidth() * scale;
    }

    public int getBlockX() {
        return blockPosition.getX();
    }

    public int getBlockY() {
        return blockPosition.getY();
    }

    public int getBlockZ() {
        return blockPosition.getZ();
    }

    public BlockPos blockPosition() {
        return blockPosition;
    }

    public BlockPos getOnPos() {
        return BlockPos.containing(position.x, position.y - 0.2, position.z);
    }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, getX()), Mth.lerp(partialTick, yo, getY()), Mth.lerp(partialTick, zo, getZ()));
    }

    public double getEyeY() {
        return position.y + eyeHeight;
    }

    public float getEyeHeight() {
        return eyeHeight;
    }

    public float getEyeHeight(Pose pose) {
        return getDimensions(pose).eyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(getX(), getEyeY(), getZ());
    }

    public Vec3 getEyePosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, getX()), Mth.lerp(partialTick, yo, getY()) + eyeHeight,
                Mth.lerp(partialTick, zo, getZ()));
    }

    public final void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void setPos(double x, double y, double z) {
        setPosRaw(x, y, z);
        setBoundingBox(makeBoundingBox());
    }

    public void setPosRaw(double x, double y, double z) {
        if (position.x != x || position.y != y || position.z != z) {
            position = new Vec3(x, y, z);
            blockPosition = BlockPos.containing(x, y, z);
        }
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPosRaw(x, y, z);
        setOldPosAndRot();
        setYRot(yRot);
        setXRot(xRot);
        yRotO = yRot;
        xRotO = xRot;
        setPos(x, y, z);
    }

    public void moveTo(double x, double y, double z) {
        moveTo(x, y, z, getYRot(), getXRot());
    }

    public void moveTo(Vec3 pos) {
        moveTo(pos.x, pos.y, pos.z);
    }

    public void teleportTo(double x, double y, double z) {
        moveTo(x, y, z);
    }

    public void absMoveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot % 360.0F);
        setXRot(Mth.clamp(xRot, -90.0F, 90.0F) % 360.0F);
        yRotO = getYRot();
        xRotO = getXRot();
    }

    public void setOldPosAndRot() {
        xo = xOld = getX();
        yo = yOld = getY();
        zo = zOld = getZ();
        yRotO = yRot;
        xRotO = xRot;
    }

    /** Whether this side moves the entity: the server for its entities, the client for its own player. */
    public boolean isControlledByLocalInstance() {
        return !level.isClientSide();
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public void addDeltaMovement(Vec3 add) {
        setDeltaMovement(deltaMovement.add(add));
    }

    public void push(double x, double y, double z) {
        setDeltaMovement(deltaMovement.add(x, y, z));
        hasImpulse = true;
    }

    public void push(Vec3 v) {
        push(v.x, v.y, v.z);
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isNoGravity() {
        return entityData.get(DATA_NO_GRAVITY);
    }

    public void setNoGravity(boolean noGravity) {
        entityData.set(DATA_NO_GRAVITY, noGravity);
    }

    protected double getDefaultGravity() {
        return 0.0;
    }

    public final double getGravity() {
        return isNoGravity() ? 0.0 : getDefaultGravity();
    }

    protected void applyGravity() {
        double g = getGravity();
        if (g != 0.0)
            setDeltaMovement(deltaMovement.add(0.0, -g, 0.0));
    }

    public void resetFallDistance() {
        fallDistance = 0;
    }

    /** Moves by the given amount, stopped by blocks that block motion; updates onGround and the collision flags. */
    public void move(MoverType type, Vec3 movement) {
        if (noPhysics) {
            setPos(getX() + movement.x, getY() + movement.y, getZ() + movement.z);
            horizontalCollision = verticalCollision = false;
            return;
        }
        // Unlike Minecraft, this never steps the entity up onto a block and takes no account of
        // other entities' collision shapes.
        Vec3 allowed = collideBoundingBox(this, movement, getBoundingBox(), level, List.of());
        setPos(getX() + allowed.x, getY() + allowed.y, getZ() + allowed.z);
        boolean xHit = Math.abs(movement.x - allowed.x) > 1.0E-7;
        boolean zHit = Math.abs(movement.z - allowed.z) > 1.0E-7;
        horizontalCollision = xHit || zHit;
        verticalCollision = movement.y != allowed.y;
        verticalCollisionBelow = verticalCollision && movement.y < 0.0;
        setOnGround(verticalCollisionBelow);
        if (onGround && type != MoverType.PISTON) {
            walkDist += (float) Math.sqrt(allowed.x * allowed.x + allowed.z * allowed.z) * 0.6F;
            if (walkDist > nextStep) {
                nextStep = walkDist + 1.0F;
                BlockPos on = getOnPos();
                playStepSound(on, level.getBlockState(on));
            }
        }
        checkFallDamage(allowed.y, onGround);
        if (horizontalCollision || verticalCollision) {
            Vec3 m = getDeltaMovement();
            setDeltaMovement(xHit ? 0.0 : m.x, verticalCollision ? 0.0 : m.y, zHit ? 0.0 : m.z);
        }
    }

    /** Gathers the fall while going down; on landing, the fall gathered so far is checked. */
    protected void checkFallDamage(double y, boolean onGround) {
        if (onGround) {
            if (fallDistance > 0.0F)
                causeFallDamage(fallDistance, 1.0F, damageSources().fall());
            resetFallDistance();
        } else if (y < 0.0) {
            fallDistance -= (float) y;
        }
    }

    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    /** Axis by axis (Y, X, Z) clip of a movement against full-cube blocks that block motion. */
    public static Vec3 collideBoundingBox(@Nullable Entity entity, Vec3 movement, AABB box, Level level, List<?> entityShapes) {
        double dy = clip(level, box, 1, movement.y);
        box = box.move(0, dy, 0);
        double dx = clip(level, box, 0, movement.x);
        box = box.move(dx, 0, 0);
        double dz = clip(level, box, 2, movement.z);
        return new Vec3(dx, dy, dz);
    }

    /**
     * Any block with a non-empty collision shape counts here as a full cube, whereas Minecraft
     * clips against the block's real shape, so a slab stops this box at the block's full edge.
     */
    private static double clip(Level level, AABB box, int axis, double d) {
        if (d == 0.0 || level == null)
            return d;
        AABB swept = switch (axis) {
            case 0 -> box.expandTowards(d, 0, 0);
            case 1 -> box.expandTowards(0, d, 0);
            default -> box.expandTowards(0, 0, d);
        };
        int x0 = Mth.floor(swept.minX), x1 = Mth.floor(swept.maxX - 1.0E-7);
        int y0 = Mth.floor(swept.minY), y1 = Mth.floor(swept.maxY - 1.0E-7);
        int z0 = Mth.floor(swept.minZ), z1 = Mth.floor(swept.maxZ - 1.0E-7);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    pos.set(x, y, z);
                    if (!blocks(level, pos))
                        continue;
                    // Only blocks ahead of the box count; one it already overlaps does not push it back.
                    double near = switch (axis) {
                        case 0 -> d > 0 ? x - box.maxX : x + 1 - box.minX;
                        case 1 -> d > 0 ? y - box.maxY : y + 1 - box.minY;
                        default -> d > 0 ? z - box.maxZ : z + 1 - box.minZ;
                    };
                    if (d > 0 && near >= -1.0E-7)
                        d = Math.min(d, Math.max(0.0, near));
                    else if (d < 0 && near <= 1.0E-7)
                        d = Math.max(d, Math.min(0.0, near));
                }
            }
        }
        return Math.abs(d) < 1.0E-7 ? 0.0 : d;
    }

    private static boolean blocks(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return !state.isAir() && state.blocksMotion() && !state.getCollisionShape(level, pos).isEmpty();
    }

    // ---- rotation

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        if (Float.isFinite(yRot))
            this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        if (Float.isFinite(xRot))
            this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot % 360.0F));
    }

    /** The mouse's turn of the view: yaw and pitch move by 0.15 of the mouse's x and y (pitch held within ±90). */
    public void turn(double yRot, double xRot) {
        float dx = (float) xRot * 0.15F;
        float dy = (float) yRot * 0.15F;
        setXRot(getXRot() + dx);
        setYRot(getYRot() + dy);
        xRotO = Mth.clamp(xRotO + dx, -90.0F, 90.0F);
        yRotO += dy;
    }

    public float getYHeadRot() {
        return 0.0F;
    }

    public void setYHeadRot(float yHeadRot) {
    }

    public void setYBodyRot(float yBodyRot) {
    }

    public Direction getDirection() {
        return Direction.fromYRot(getYRot());
    }

    public float getViewYRot(float partialTick) {
        return partialTick == 1.0F ? getYRot() : Mth.lerp(partialTick, yRotO, getYRot());
    }

    public float getViewXRot(float partialTick) {
        return partialTick == 1.0F ? getXRot() : Mth.lerp(partialTick, xRotO, getXRot());
    }

    public Vec3 getViewVector(float partialTick) {
        return calculateViewVector(getViewXRot(partialTick), getViewYRot(partialTick));
    }

    public Vec3 getLookAngle() {
        return calculateViewVector(getXRot(), getYRot());
    }

    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        float pitch = xRot * ((float) Math.PI / 180F);
        float yaw = -yRot * ((float) Math.PI / 180F);
        float cy = Mth.cos(yaw), sy = Mth.sin(yaw);
        float cp = Mth.cos(pitch), sp = Mth.sin(pitch);
        return new Vec3(sy * cp, -sp, cy * cp);
    }

    public void lookAt(Vec3 target) {
        Vec3 eye = getEyePosition();
        double dx = target.x - eye.x, dy = target.y - eye.y, dz = target.z - eye.z;
        double h = Math.sqrt(dx * dx + dz * dz);
        setXRot(Mth.wrapDegrees((float) (-(Mth.atan2(dy, h) * 180.0F / (float) Math.PI))));
        setYRot(Mth.wrapDegrees((float) (Mth.atan2(dz, dx) * 180.0F / (float) Math.PI) - 90.0F));
        setYHeadRot(getYRot());
        xRotO = getXRot();
        yRotO = getYRot();
    }

    // ---- size and box

    public EntityDimensions getDimensions(Pose pose) {
        return type.getDimensions();
    }

    public final float getBbWidth() {
        return dimensions.width();
    }

    public final float getBbHeight() {
        return dimensions.height();
    }

    public void refreshDimensions() {
        dimensions = getDimensions(getPose());
        eyeHeight = dimensions.eyeHeight();
        setBoundingBox(makeBoundingBox());
    }

    protected AABB makeBoundingBox() {
        return dimensions.makeBoundingBox(position);
    }

    public final AABB getBoundingBox() {
        return bb;
    }

    public final void setBoundingBox(AABB bb) {
        this.bb = bb;
    }

    public Pose getPose() {
        return pose;
    }

    public void setPose(Pose pose) {
        this.pose = pose;
        refreshDimensions();
    }

    public boolean hasPose(Pose pose) {
        return this.pose == pose;
    }

    public boolean isCrouching() {
        return hasPose(Pose.CROUCHING);
    }

    public boolean isVisuallySwimming() {
        return hasPose(Pose.SWIMMING);
    }

    public boolean isVisuallyCrawling() {
        return isVisuallySwimming() && !isInWater();
    }

    public float getScale() {
        return 1.0F;
    }

    // ---- distances

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public double distanceToSqr(Vec3 v) {
        return distanceToSqr(v.x, v.y, v.z);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x, dy = getY() - y, dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean closerThan(Entity other, double distance) {
        return distanceToSqr(other) < distance * distance;
    }

    // ---- flags

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        this.shiftKeyDown = down;
    }

    public boolean isSteppingCarefully() {
        return isShiftKeyDown();
    }

    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    public boolean isDescending() {
        return isShiftKeyDown();
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean isSwimming() {
        return swimming;
    }

    public void setSwimming(boolean swimming) {
        this.swimming = swimming;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean isInvulnerableTo(DamageSource source) {
        return isRemoved() || invulnerable && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) && !source.isCreativePlayer()
                || source.is(DamageTypeTags.IS_FIRE) && fireImmune();
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean isPushable() {
        return false;
    }

    public boolean isPushedByFluid() {
        return true;
    }

    public boolean canBeCollidedWith() {
        return false;
    }

    public boolean isAttackable() {
        return true;
    }

    /**
     * Always false here, whereas Minecraft shows the name when a custom name is set and marked
     * visible.
     */
    public boolean shouldShowName() {
        return false;
    }

    public boolean displayFireAnimation() {
        return isOnFire() && !isSpectator();
    }

    // ---- fire

    public boolean fireImmune() {
        return type.fireImmune();
    }

    public int getRemainingFireTicks() {
        return remainingFireTicks;
    }

    public void setRemainingFireTicks(int ticks) {
        this.remainingFireTicks = ticks;
    }

    public void igniteForTicks(int ticks) {
        if (remainingFireTicks < ticks)
            setRemainingFireTicks(ticks);
    }

    public void igniteForSeconds(float seconds) {
        igniteForTicks(Mth.floor(seconds * 20.0F));
    }

    public void clearFire() {
        setRemainingFireTicks(0);
    }

    public boolean isOnFire() {
        boolean client = level != null && level.isClientSide();
        return !fireImmune() && (remainingFireTicks > 0 || client && sharedFlagOnFire);
    }

    public void setSharedFlagOnFire(boolean onFire) {
        this.sharedFlagOnFire = onFire;
    }

    // ---- fluids

    private boolean touching(TagKey<Fluid> fluid, AABB box) {
        if (level == null)
            return false;
        int x0 = Mth.floor(box.minX), x1 = Mth.floor(box.maxX - 1.0E-7);
        int y0 = Mth.floor(box.minY), y1 = Mth.floor(box.maxY - 1.0E-7);
        int z0 = Mth.floor(box.minZ), z1 = Mth.floor(box.maxZ - 1.0E-7);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++)
                    if (level.getFluidState(pos.set(x, y, z)).is(fluid))
                        return true;
        return false;
    }

    /**
     * Counts any overlapped block that holds water, whatever the fluid's height, whereas Minecraft
     * reads a flag it updates each tick by comparing the fluid height with the box.
     */
    public boolean isInWater() {
        return touching(FluidTags.WATER, getBoundingBox().deflate(0.001));
    }

    public boolean isInLava() {
        return touching(FluidTags.LAVA, getBoundingBox().deflate(0.001));
    }

    public boolean isUnderWater() {
        return isEyeInFluid(FluidTags.WATER);
    }

    public boolean isEyeInFluid(TagKey<Fluid> fluid) {
        return level != null && level.getFluidState(BlockPos.containing(getX(), getEyeY(), getZ())).is(fluid);
    }

    public boolean isInFluidType(FluidType fluidType) {
        if (level == null)
            return false;
        AABB box = getBoundingBox().deflate(0.001);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = Mth.floor(box.minX); x <= Mth.floor(box.maxX - 1.0E-7); x++)
            for (int y = Mth.floor(box.minY); y <= Mth.floor(box.maxY - 1.0E-7); y++)
                for (int z = Mth.floor(box.minZ); z <= Mth.floor(box.maxZ - 1.0E-7); z++)
                    if (level.getFluidState(pos.set(x, y, z)).getFluidType() == fluidType)
                        return true;
        return false;
    }

    /**
     * Bubble columns are not checked here, unlike Minecraft.
     */
    public boolean isInWaterOrBubble() {
        return isInWater();
    }

    public boolean isInWaterOrRain() {
        return isInWater() || isInRain();
    }

    public boolean isInWaterRainOrBubble() {
        return isInWater() || isInRain();
    }

    protected boolean isInRain() {
        return level != null && level.isRainingAt(blockPosition());
    }

    // ---- riding

    @Nullable
    public Entity getVehicle() {
        return vehicle;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    /**
     * Always false here, whereas Minecraft returns true while the entity carries passengers.
     */
    public boolean isVehicle() {
        return false;
    }

    public boolean shouldRiderSit() {
        return true;
    }

    // ---- life

    public boolean isAlive() {
        return !isRemoved();
    }

    public final boolean isRemoved() {
        return removalReason != null;
    }

    @Nullable
    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    public final void discard() {
        remove(RemovalReason.DISCARDED);
    }

    protected void setRemoved(RemovalReason reason) {
        if (removalReason == null)
            removalReason = reason;
    }

    /**
     * Minecraft also emits the entity-die game event here, while this stub only removes the
     * entity.
     */
    public void kill() {
        remove(RemovalReason.KILLED);
    }

    public boolean hurt(DamageSource source, float amount) {
        if (!isInvulnerableTo(source))
            hurtMarked = true;
        return false;
    }

    public void playerTouch(Player player) {
    }

    public InteractionResult interact(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public void handleEntityEvent(byte id) {
    }

    @Nullable
    public ItemStack getPickResult() {
        return null;
    }

    @Nullable
    public ItemEntity spawnAtLocation(ItemStack stack) {
        return spawnAtLocation(stack, 0.0F);
    }

    @Nullable
    public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (stack.isEmpty() || level.isClientSide())
            return null;
        ItemEntity item = new ItemEntity(level, getX(), getY() + yOffset, getZ(), stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }

    // ---- sound and game events

    public SoundSource getSoundSource() {
        return SoundSource.NEUTRAL;
    }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (!isSilent())
            level.playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
    }

    public void playSound(SoundEvent sound) {
        playSound(sound, 1.0F, 1.0F);
    }

    /**
     * Empty here, whereas Minecraft plays the step sound of the block stood on.
     */
    protected void playStepSound(BlockPos pos, BlockState state) {
    }

    public void gameEvent(Holder<GameEvent> event, @Nullable Entity entity) {
        level.gameEvent(entity, event, position());
    }

    public void gameEvent(Holder<GameEvent> event) {
        gameEvent(event, this);
    }

    // ---- ticking

    /** What the level runs for each entity: EntityTickEvent.Pre (cancelable), tick(), EntityTickEvent.Post. */
    public void levelTick() {
        if (isRemoved())
            return;
        if (NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(this)).isCanceled())
            return;
        tick();
        NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(this));
    }

    public void tick() {
        baseTick();
    }

    public void baseTick() {
        setOldPosAndRot();
        tickCount++;
        if (invulnerableTime > 0)
            invulnerableTime--;
        boolean server = !level.isClientSide();
        boolean inLava = isInLava();
        if (remainingFireTicks > 0) {
            // Fire-immune entities lose all their fire at once here, whereas Minecraft takes 4
            // ticks off per tick for them.
            if (fireImmune() || isInWaterRainOrBubble()) {
                remainingFireTicks = 0;
            } else {
                if (server && remainingFireTicks % 20 == 0 && !inLava)
                    hurt(damageSources().onFire(), 1.0F);
                remainingFireTicks--;
            }
        }
        // Minecraft also halves fallDistance on each tick in lava, which this stub does not do.
        if (inLava && !fireImmune()) {
            igniteForSeconds(15.0F);
            if (server)
                hurt(damageSources().lava(), 4.0F);
        }
        // Uses a fixed floor of -128, whereas Minecraft uses the level's lowest build height minus
        // 64, so dimensions with another floor behave differently.
        if (getY() < -128)
            onBelowWorld();
    }

    protected void onBelowWorld() {
        discard();
    }

    // ---- saving

    public boolean save(CompoundTag tag) {
        // Refuses any removed entity, whereas Minecraft still saves one whose removal reason says
        // to save, such as UNLOADED_TO_CHUNK, and refuses passengers.
        if (isRemoved())
            return false;
        tag.putString("id", EntityType.getKey(type).toString());
        saveWithoutId(tag);
        return true;
    }

    @SuppressWarnings("unchecked")
    public CompoundTag saveWithoutId(CompoundTag tag) {
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(getX()));
        pos.add(DoubleTag.valueOf(getY()));
        pos.add(DoubleTag.valueOf(getZ()));
        tag.put("Pos", pos);
        ListTag motion = new ListTag();
        motion.add(DoubleTag.valueOf(deltaMovement.x));
        motion.add(DoubleTag.valueOf(deltaMovement.y));
        motion.add(DoubleTag.valueOf(deltaMovement.z));
        tag.put("Motion", motion);
        ListTag rot = new ListTag();
        rot.add(FloatTag.valueOf(getYRot()));
        rot.add(FloatTag.valueOf(getXRot()));
        tag.put("Rotation", rot);
        // Writes fewer fields than Minecraft, which also stores air, invulnerability, silence,
        // custom name and passengers.
        tag.putFloat("FallDistance", fallDistance);
        tag.putShort("Fire", (short) remainingFireTicks);
        tag.putBoolean("OnGround", onGround);
        tag.putBoolean("NoGravity", isNoGravity());
        tag.putUUID("UUID", uuid);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags)
                list.add(StringTag.valueOf(t));
            tag.put("Tags", list);
        }
        if (persistentData != null)
            tag.put("NeoForgeData", persistentData.copy());
        CompoundTag saved = new CompoundTag();
        attachments.forEach((type, value) -> {
            net.minecraft.nbt.Tag t = ((AttachmentType<Object>) type).write(value, registryAccess());
            if (t != null)
                saved.put(attachmentTypes().getKey(type).toString(), t);
        });
        if (!saved.isEmpty())
            tag.put("neoforge:attachments", saved);
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", 6);
        if (pos.size() == 3)
            setPos(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        ListTag motion = tag.getList("Motion", 6);
        // Motion is taken as stored, whereas Minecraft zeroes any component larger than 10 in
        // size.
        if (motion.size() == 3)
            setDeltaMovement(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        ListTag rot = tag.getList("Rotation", 5);
        if (rot.size() == 2) {
            setYRot(rot.getFloat(0));
            setXRot(rot.getFloat(1));
        }
        setOldPosAndRot();
        fallDistance = tag.getFloat("FallDistance");
        remainingFireTicks = tag.getShort("Fire");
        onGround = tag.getBoolean("OnGround");
        setNoGravity(tag.getBoolean("NoGravity"));
        if (tag.hasUUID("UUID"))
            uuid = tag.getUUID("UUID");
        tags.clear();
        ListTag list = tag.getList("Tags", 8);
        for (int i = 0; i < list.size(); i++)
            tags.add(list.getString(i));
        if (tag.contains("NeoForgeData", 10))
            persistentData = tag.getCompound("NeoForgeData");
        CompoundTag saved = tag.getCompound("neoforge:attachments");
        for (String key : saved.getAllKeys()) {
            AttachmentType<?> type = attachmentTypes().get(net.minecraft.resources.ResourceLocation.parse(key));
            if (type != null)
                attachments.put(type, type.read(this, saved.get(key), registryAccess()));
        }
        readAdditionalSaveData(tag);
    }

    /** The attachment types by id: serializable attachments are saved under "neoforge:attachments" by their id. */
    private static net.minecraft.core.Registry<AttachmentType<?>> attachmentTypes() {
        return net.neoforged.neoforge.registries.NeoForgeRegistries.ATTACHMENT_TYPES;
    }

    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id=" + id + ", x=" + String.format("%.2f", getX()) + ", y="
                + String.format("%.2f", getY()) + ", z=" + String.format("%.2f", getZ()) + "]";
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() {
            return destroy;
        }

        public boolean shouldSave() {
            return save;
        }
    }
}
