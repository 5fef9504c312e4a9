/*
 * Models a mannequin that stands still and holds eight suit slots: four armor pieces and four
 * accessories, stored in synced entity data so clients can render them. Two synced material
 * strings and a thickness flag describe the stand. A player's right-click opens the suit menu or
 * swaps the whole suit. A quick second hit, a creative hit, an explosion or any fluid breaks it
 * apart and drops its contents. Pushing, potions, fall damage and free head turning are switched
 * off, so it keeps the yaw it was placed with. Materials, thickness and all eight slots are saved
 * and loaded through NBT.
 */
package net.mcreator.u.display;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;

/**
 * Suit Mannequin: a standing entity holding four armor slots and four accessory slots,
 * with synced stand materials.
 */
public class MannequinEntity extends LivingEntity implements SuitHolder {
    private static final EntityDataAccessor<String> MAT = SynchedEntityData.defineId(MannequinEntity.class, EntityDataSerializers.STRING); // plank/frame material
    private static final EntityDataAccessor<String> SLAB = SynchedEntityData.defineId(MannequinEntity.class, EntityDataSerializers.STRING); // slab material

    /**
     * Synced flag, saved under "Thick"; its default is false.
     */
    private static final EntityDataAccessor<Boolean> THICK = SynchedEntityData.defineId(MannequinEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Synced stacks for suit slots 4 to 7, in order, so ACC[0] holds slot 4.
     */
    private static final EntityDataAccessor<ItemStack>[] ACC = new EntityDataAccessor[]{
            SynchedEntityData.defineId(MannequinEntity.class, EntityDataSerializers.ITEM_STACK),
            SynchedEntityData.defineId(MannequinEntity.class, EntityDataSerializers.ITEM_STACK),
            SynchedEntityData.defineId(MannequinEntity.class, EntityDataSerializers.ITEM_STACK),
            SynchedEntityData.defineId(MannequinEntity.class, EntityDataSerializers.ITEM_STACK)};

    /**
     * Armor stacks are indexed by EquipmentSlot.getIndex, 0 to 3.
     */
    private final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    /**
     * Game time of the last hit that did not break the mannequin. It starts at -100, so the first
     * hit is never taken as a double hit: at tick 0 the gap is already 100, well over 5.
     */
    private long lastHit = -100;

    /**
     * Nothing in this class reads these fields or saves or syncs them, apart from wobbleStart.
     */
    public Object clientDummy;
    /**
     * Set on the client to the game time when entity event 32 arrives.
     */
    public long wobbleStart = -100L;
    public DisplayPoses.Pose pose;
    public float poseWeight, lift, windFw, windUp;
    public boolean inTank;
    public float wet;
    public boolean hideStand;
    public boolean showBody = true;
    public boolean jointed;

    public MannequinEntity(EntityType<? extends MannequinEntity> type, Level level) {
        super(type, level);
    }

    /**
     * These defaults match the fallbacks used when loading a save, so a fresh mannequin and one
     * with missing tags look the same.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(MAT, "minecraft:oak_planks");
        b.define(SLAB, "minecraft:oak_slab");
        b.define(THICK, false);
        for (EntityDataAccessor<ItemStack> a : ACC)
            b.define(a, ItemStack.EMPTY);
    }

    public boolean thick() {
        return entityData.get(THICK);
    }

    public void setThick(boolean thick) {
        entityData.set(THICK, thick);
    }

    public String mat() {
        return entityData.get(MAT);
    }

    public String slab() {
        return entityData.get(SLAB);
    }

    public void setMaterials(String mat, String slab) {
        entityData.set(MAT, mat);
        entityData.set(SLAB, slab);
    }

    /**
     * Uses the lower-case keys "mat" and "slab", like MannequinItem.make. Entity save data uses
     * "Mat" and "Slab" instead.
     */
    public CompoundTag materialTag() {
        CompoundTag t = new CompoundTag();
        t.putString("mat", mat());
        t.putString("slab", slab());
        return t;
    }

    /** Vanilla equipment API; only the HUMANOID_ARMOR slots hold items. */
    @Override public Iterable<ItemStack> getArmorSlots() {
        return armor;
    }
    @Override public ItemStack getItemBySlot(EquipmentSlot slot) {
        // Only humanoid armor slots return a stack; hands always read empty, and setItemSlot
        // ignores them.
        return slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR ? armor.get(slot.getIndex()) : ItemStack.EMPTY;
    }
    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot.getType() != EquipmentSlot.Type.HUMANOID_ARMOR) return;
        this.verifyEquippedItem(stack);
        // armor.set returns the stack it replaced, which is passed as the old item so equip
        // handling sees both the old and the new piece.
        this.onEquipItem(slot, armor.set(slot.getIndex(), stack), stack);
    }
    @Override public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }

    // SuitHolder
    @Override public ItemStack getSuit(int i) {
        // Indices 0-3 go through the armor slots listed in ARMOR, and 4-7 read synced accessories;
        // for example, i = 6 reads ACC[2]. An index below 0 or above 7 throws.
        return i < 4 ? getItemBySlot(ARMOR[i]) : entityData.get(ACC[i - 4]);
    }

    @Override public void setSuit(int i, ItemStack s) {
        if (i < 4) setItemSlot(ARMOR[i], s);
        else entityData.set(ACC[i - 4], s.copy());
    }

    @Override public boolean stillValidFor(Player player) {
        // 64 is the squared distance, so the menu stays open only within 8 blocks.
        return isAlive() && player.distanceToSqr(this) < 64;
    }

    @Override public void suitChanged() {}

    @Override public InteractionResult interact(Player player, InteractionHand hand) {
        // The off-hand call is passed on, so one click is handled only once. The client returns
        // SUCCESS so the arm swings while the server does the work.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (level().isClientSide) return InteractionResult.SUCCESS;
        if (player.isSecondaryUseActive()) {
            SuitHolder.swap(player, this);
        } else if (player instanceof ServerPlayer sp) {
            sp.openMenu(new SimpleMenuProvider((id, inv, pl) -> new SuitStandMenu(id, inv, this, null),
                    Component.translatable("entity.u_.suit_mannequin")), buf -> {
                // The client's menu constructor reads this buffer: a false flag, then the entity
                // id that lets it find this mannequin.
                buf.writeBoolean(false);
                buf.writeVarInt(getId());
            });
        }
        return InteractionResult.CONSUME;
    }

    /**
     * The order of checks matters. Bypass damage removes it with no drops, explosions break it
     * with drops, and other non-player damage is ignored. A player who may build breaks it in
     * creative mode or with two hits no more than 5 ticks apart. With hits at ticks 100 and 104
     * (gap 4) it breaks; at 100 and 106 (gap 6) it only wobbles again and lastHit becomes 106.
     */
    @Override public boolean hurt(DamageSource src, float amount) {
        if (level().isClientSide || isRemoved()) return false;
        if (src.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            kill();
            return false;
        }
        if (isInvulnerableTo(src)) return false;
        if (src.is(DamageTypeTags.IS_EXPLOSION)) {
            breakApart(null);
            return false;
        }
        if (src.getEntity() instanceof Player p) {
            if (!p.getAbilities().mayBuild) return false;
            long now = level().getGameTime();
            if (p.isCreative() || now - lastHit <= 5) {
                breakApart(p);
            } else {
                lastHit = now;
                level().broadcastEntityEvent(this, (byte)32); // whole-body wobble
                gameEvent(GameEvent.ENTITY_DAMAGE, p);
                level().playSound(null, getX(), getY(), getZ(), SoundEvents.ARMOR_STAND_HIT, SoundSource.NEUTRAL, 0.8f, 1f);
            }
            return true;
        }
        return false;
    }

    private void breakApart(Player player) {
        // A null player, meaning an explosion or fluid, still drops the mannequin item with its
        // materials; only a creative player gets no item.
        if (player == null || !player.isCreative()) spawnAtLocation(MannequinItem.make(mat(), slab()));
        for (int i = 0; i < 8; i++) {
            ItemStack s = getSuit(i);
            if (!s.isEmpty()) spawnAtLocation(s.copy());
            // Each slot is cleared after its copy drops, so the entity holds nothing when it is
            // discarded.
            setSuit(i, ItemStack.EMPTY);
        }
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.ARMOR_STAND_BREAK, SoundSource.NEUTRAL, 1f, 1f);
        gameEvent(GameEvent.ENTITY_DIE);
        discard();
    }

    /** Removes the mannequin without dropping anything. */
    public void kill() {
        // Replaces the usual death handling with direct removal, so no loot or death effects
        // happen.
        remove(Entity.RemovalReason.KILLED);
        gameEvent(GameEvent.ENTITY_DIE);
    }

    /**
     * On the client, event 32 only records when the wobble started; every other event goes to the
     * default handling.
     */
    @Override public void handleEntityEvent(byte b) {
        if (b == 32)
            wobbleStart = level().getGameTime();
        else
            super.handleEntityEvent(b);
    }

    /**
     * The picked stack carries the current stand materials.
     */
    @Override public ItemStack getPickResult() {
        return MannequinItem.make(mat(), slab());
    }

    @Override public boolean isPushedByFluid() {
        return false;
    }

    @Override public boolean isPushable() {
        return false;
    }

    @Override public boolean canBeCollidedWith() {
        return isAlive();
    }

    @Override protected void doPush(Entity entity) {}

    @Override protected void pushEntities() {}

    @Override public boolean isAffectedByPotions() {
        return false;
    }

    @Override public boolean canBeAffected(MobEffectInstance effect) {
        return false;
    }

    @Override public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    /**
     * Locks the body yaw to the entity yaw each tick instead of letting it turn toward the head.
     */
    @Override protected float tickHeadTurn(float bodyRot, float yRot) {
        yBodyRotO = yRotO;
        yBodyRot = getYRot();
        return 0.0F;
    }

    /**
     * The previous-tick rotations are set to the new angle as well, so the renderer does not swing
     * in from the old one.
     */
    @Override public void setYBodyRot(float yBodyRot) {
        yRotO = yBodyRot;
        yBodyRotO = yBodyRot;
        yHeadRot = yBodyRot;
        yHeadRotO = yBodyRot;
    }

    /**
     * Same as setYBodyRot, except the body's current yaw is left for tickHeadTurn to sync.
     */
    @Override public void setYHeadRot(float yHeadRot) {
        yRotO = yHeadRot;
        yBodyRotO = yHeadRot;
        this.yHeadRot = yHeadRot;
        yHeadRotO = yHeadRot;
    }

    @Override public boolean shouldShowName() {
        return false;
    }

    @Override public void tick() {

        super.tick();
        // On the server, any fluid at its position breaks it apart, including fluid that isInWater
        // and isInLava miss.
        if (!level().isClientSide && isAlive() && (isInWater() || isInLava() || !level().getFluidState(blockPosition()).isEmpty()))
            breakApart(null);
    }

    @Override public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("Mat", mat());
        tag.putString("Slab", slab());
        tag.putBoolean("Thick", thick());
        ListTag suit = new ListTag();
        for (int i = 0; i < 8; i++) {
            ItemStack s = getSuit(i);
            // Empty slots are written as empty compounds, so all eight list positions keep their
            // index.
            suit.add(s.isEmpty() ? new CompoundTag() : s.save(registryAccess()));
        }
        tag.put("Suit", suit);
    }

    @Override public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        setMaterials(DisplayMaterials.str(tag, "Mat", "minecraft:oak_planks"), DisplayMaterials.str(tag, "Slab", "minecraft:oak_slab"));
        setThick(tag.getBoolean("Thick"));
        // 10 is the NBT compound tag id. The loop stops at 8 or at the list's end, whichever comes
        // first, so in a shorter list the missing slots keep their current stacks.
        ListTag suit = tag.getList("Suit", 10);
        for (int i = 0; i < 8 && i < suit.size(); i++)
            setSuit(i, ItemStack.parseOptional(registryAccess(), suit.getCompound(i)));
    }
}
