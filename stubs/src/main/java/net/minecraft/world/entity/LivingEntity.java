// Stand-in for Minecraft's LivingEntity (not served here): only what this mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    protected boolean dead;
    private float lastHurt;

    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    public boolean swinging;
    public InteractionHand swingingArm = InteractionHand.MAIN_HAND;
    public int swingTime;
    public float attackAnim;
    public float oAttackAnim;
    public float xxa;
    public float yya;
    public float zza;
    protected boolean jumping;
    private float speed;
    private boolean fallFlying;

    @Nullable
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    @Nullable
    private Player lastHurtByPlayer;
    @Nullable
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    @Nullable
    private DamageSource lastDamageSource;

    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    @Nullable
    private InteractionHand usedHand;
    @Nullable
    private Collection<ItemEntity> capturedDrops;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        this.health = getMaxHealth();
        this.yRotO = getYRot();
        this.yBodyRot = this.yHeadRot = getYRot();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED).add(Attributes.ARMOR).add(Attributes.JUMP_STRENGTH).add(Attributes.SCALE);
    }

    // ---- attributes and health

    public AttributeMap getAttributes() {
        return attributes;
    }

    @Nullable
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.getInstance(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return attributes.getValue(attribute);
    }

    public double getAttributeBaseValue(Holder<Attribute> attribute) {
        return attributes.getBaseValue(attribute);
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Mth.clamp(health, 0.0F, getMaxHealth());
    }

    public final float getMaxHealth() {
        // With no max-health attribute this stub returns 20. Minecraft reads the attribute
        // directly, and reading an attribute the map lacks throws there.
        return attributes.hasAttribute(Attributes.MAX_HEALTH) ? (float) getAttributeValue(Attributes.MAX_HEALTH) : 20.0F;
    }

    public void heal(float amount) {
        // No LivingHealEvent is posted, unlike NeoForge, so listeners can neither change nor
        // cancel the heal.
        if (amount > 0 && getHealth() > 0.0F)
            setHealth(getHealth() + amount);
    }

    @Override
    protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only health is saved here. Minecraft also writes attributes, active effects, and the
        // hurt and death timers.
        tag.putFloat("Health", getHealth());
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("Health", 99))
            setHealth(tag.getFloat("Health"));
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    public boolean isBaby() {
        return false;
    }

    @Override
    public float getScale() {
        float scale = attributes.hasAttribute(Attributes.SCALE) ? (float) getAttributeValue(Attributes.SCALE) : 1.0F;
        return isBaby() ? scale * 0.5F : scale;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        // Babies are halved inside getScale here, whereas Minecraft keeps the age factor out of
        // getScale. Minecraft's fixed 0.2-block sleeping size is not used either.
        return super.getDimensions(pose).scale(getScale());
    }

    // ---- damage

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level().isClientSide() || isDeadOrDying())
            return false;
        LivingIncomingDamageEvent incoming = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (incoming.isCanceled())
            return false;
        amount = incoming.getAmount();
        walkAnimation.setSpeed(1.5F);
        boolean fresh = true;
        if (invulnerableTime > 10 && !source.is(DamageTypeTags.BYPASSES_COOLDOWN)) {
            if (amount <= lastHurt)
                return false;
            actuallyHurt(source, amount - lastHurt);
            lastHurt = amount;
            fresh = false;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            actuallyHurt(source, amount);
            hurtDuration = 10;
            hurtTime = hurtDuration;
        }
        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity living && !(attacker == this))
            setLastHurtByMob(living);
        if (attacker instanceof Player player)
            lastHurtByPlayer = player;
        if (fresh) {
            hurtMarked = true;
            Entity direct = source.getDirectEntity();
            if (direct != null && !source.is(DamageTypeTags.NO_KNOCKBACK)) {
                double dx = direct.getX() - getX(), dz = direct.getZ() - getZ();
                if (dx * dx + dz * dz < 1.0E-4) {
                    dx = (random.nextDouble() - random.nextDouble()) * 0.01;
                    dz = (random.nextDouble() - random.nextDouble()) * 0.01;
                }
                knockback(0.4, dx, dz);
            }
        }
        // Minecraft checks for a totem of undying before dying; this stub goes straight to die.
        if (isDeadOrDying()) {
            SoundEvent death = getDeathSound();
            if (death != null)
                playSound(death, getSoundVolume(), getVoicePitch());
            die(source);
        } else if (fresh) {
            SoundEvent hurt = getHurtSound(source);
            if (hurt != null)
                playSound(hurt, getSoundVolume(), getVoicePitch());
        }
        lastDamageSource = source;
        return true;
    }

    /** Lowers health by the amount the LivingDamageEvent.Pre listeners leave, then posts LivingDamageEvent.Post. */
    protected void actuallyHurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source))
            return;
        // No armor, enchantment, resistance or absorption reduction happens here, unlike
        // Minecraft, so the Pre event receives the amount that hurt passed in.
        float damage = Math.max(0.0F, NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, source, amount)).getNewDamage());
        if (damage > 0.0F)
            setHealth(getHealth() - damage);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, amount, damage));
    }

    @Nullable
    public DamageSource getLastDamageSource() {
        return lastDamageSource;
    }

    public void die(DamageSource source) {
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled())
            return;
        if (isRemoved() || dead)
            return;
        dead = true;
        if (source.getEntity() instanceof LivingEntity killer)
            killer.setLastHurtMob(this);
        if (!level().isClientSide())
            dropAllDeathLoot(source);
        level().broadcastEntityEvent(this, (byte) 3);
        setPose(Pose.DYING);
    }

    /** Drops the death loot through LivingDropsEvent; what its listeners leave in the list is spawned. */
    protected void dropAllDeathLoot(DamageSource source) {
        capturedDrops = new ArrayList<>();
        // True if a player has ever hurt this entity, since lastHurtByPlayer is never cleared
        // here. Minecraft counts only hits within the last 100 ticks.
        boolean recentlyHit = lastHurtByPlayer != null;
        // Unlike Minecraft, no loot table is rolled and no experience is dropped. Only what
        // subclasses spawn in these two hooks reaches LivingDropsEvent.
        dropCustomDeathLoot(source, recentlyHit);
        dropEquipment();
        Collection<ItemEntity> drops = capturedDrops;
        capturedDrops = null;
        if (!NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, recentlyHit)).isCanceled())
            for (ItemEntity drop : drops)
                level().addFreshEntity(drop);
    }

    protected void dropCustomDeathLoot(DamageSource source, boolean recentlyHit) {
    }

    protected void dropEquipment() {
    }

    @Override
    @Nullable
    public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (capturedDrops == null)
            return super.spawnAtLocation(stack, yOffset);
        if (stack.isEmpty())
            return null;
        ItemEntity item = new ItemEntity(level(), getX(), getY() + yOffset, getZ(), stack);
        item.setDefaultPickUpDelay();
        capturedDrops.add(item);
        return item;
    }

    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !level().isClientSide() && !isRemoved()) {
            level().broadcastEntityEvent(this, (byte) 60);
            remove(RemovalReason.KILLED);
        }
    }

    @Override
    protected void onBelowWorld() {
        hurt(damageSources().fellOutOfWorld(), 4.0F);
    }

    @Override
    public void kill() {
        hurt(damageSources().genericKill(), Float.MAX_VALUE);
    }

    public void knockback(double strength, double x, double z) {
        // No LivingKnockBackEvent is posted here, unlike NeoForge, so listeners cannot change or
        // cancel the push.
        if (attributes.hasAttribute(Attributes.KNOCKBACK_RESISTANCE))
            strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0.0)
            return;
        hasImpulse = true;
        Vec3 dm = getDeltaMovement();
        Vec3 push = new Vec3(x, 0.0, z).normalize().scale(strength);
        setDeltaMovement(dm.x / 2.0 - push.x, onGround() ? Math.min(0.4, dm.y / 2.0 + strength) : dm.y, dm.z / 2.0 - push.z);
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        LivingFallEvent event = NeoForge.EVENT_BUS.post(new LivingFallEvent(this, fallDistance, multiplier));
        if (event.isCanceled())
            return false;
        // Minecraft subtracts the safe-fall-distance attribute and also applies the
        // fall-damage-multiplier attribute and jump boost. Here the safe distance is a fixed 3, so
        // a 5.5-block fall at multiplier 1 gives ceil(2.5) = 3 damage.
        int damage = Mth.ceil((event.getDistance() - 3.0F) * event.getDamageMultiplier());
        if (damage <= 0)
            return false;
        hurt(source, damage);
        return true;
    }

    @Nullable
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.GENERIC_HURT;
    }

    @Nullable
    protected SoundEvent getDeathSound() {
        return SoundEvents.GENERIC_DEATH;
    }

    protected float getSoundVolume() {
        return 1.0F;
    }

    public float getVoicePitch() {
        return isBaby() ? (random.nextFloat() - random.nextFloat()) * 0.2F + 1.5F : (random.nextFloat() - random.nextFloat()) * 0.2F + 1.0F;
    }

    // ---- who hurt whom

    @Nullable
    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public int getLastHurtByMobTimestamp() {
        return lastHurtByMobTimestamp;
    }

    public void setLastHurtByMob(@Nullable LivingEntity mob) {
        lastHurtByMob = mob;
        lastHurtByMobTimestamp = tickCount;
    }

    @Nullable
    public LivingEntity getLastHurtMob() {
        return lastHurtMob;
    }

    public int getLastHurtMobTimestamp() {
        return lastHurtMobTimestamp;
    }

    public void setLastHurtMob(Entity entity) {
        lastHurtMob = entity instanceof LivingEntity living ? living : null;
        lastHurtMobTimestamp = tickCount;
    }

    public boolean canAttack(LivingEntity target) {
        return !(target instanceof Player p && p.isCreative()) && target.isAlive();
    }

    // ---- effects

    public boolean isAffectedByPotions() {
        return !isDeadOrDying();
    }

    public boolean canBeAffected(MobEffectInstance effect) {
        return true;
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return Collections.unmodifiableCollection(activeEffects.values());
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect.value());
    }

    @Nullable
    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect.value());
    }

    public final boolean addEffect(MobEffectInstance effect) {
        return addEffect(effect, null);
    }

    public boolean addEffect(MobEffectInstance effect, @Nullable Entity source) {
        // No MobEffectEvent is posted when effects are added or removed, unlike NeoForge, so
        // listeners can neither block nor observe these changes.
        if (!isAffectedByPotions() || !canBeAffected(effect))
            return false;
        MobEffect key = effect.getEffect().value();
        MobEffectInstance old = activeEffects.get(key);
        if (old == null) {
            activeEffects.put(key, effect);
            key.addAttributeModifiers(this, effect.getAmplifier());
            key.onEffectStarted(this, effect.getAmplifier());
            return true;
        }
        if (old.update(effect)) {
            key.addAttributeModifiers(this, old.getAmplifier());
            return true;
        }
        return false;
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance removed = activeEffects.remove(effect.value());
        if (removed == null)
            return false;
        effect.value().removeAttributeModifiers(this);
        return true;
    }

    public boolean removeAllEffects() {
        if (activeEffects.isEmpty())
            return false;
        for (MobEffect e : new ArrayList<>(activeEffects.keySet()))
            e.removeAttributeModifiers(this);
        activeEffects.clear();
        return true;
    }

    protected void tickEffects() {
        Iterator<Map.Entry<MobEffect, MobEffectInstance>> it = activeEffects.entrySet().iterator();
        List<MobEffect> ended = new ArrayList<>();
        while (it.hasNext()) {
            Map.Entry<MobEffect, MobEffectInstance> entry = it.next();
            if (!entry.getValue().tick(this, () -> {
            }))
                ended.add(entry.getKey());
        }
        for (MobEffect e : ended) {
            activeEffects.remove(e);
            e.removeAttributeModifiers(this);
        }
    }

    // ---- equipment and hands

    public Iterable<ItemStack> getArmorSlots() {
        List<ItemStack> out = new ArrayList<>();
        for (EquipmentSlot slot : EquipmentSlot.values())
            if (slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR)
                out.add(getItemBySlot(slot));
        return out;
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        verifyEquippedItem(stack);
        onEquipItem(slot, equipment.put(slot, stack), stack);
    }

    public void verifyEquippedItem(ItemStack stack) {
    }

    public void onEquipItem(EquipmentSlot slot, @Nullable ItemStack oldItem, ItemStack newItem) {
    }

    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }

    public static EquipmentSlot getSlotForHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
    }

    public EquipmentSlot getEquipmentSlotForItem(ItemStack stack) {
        // Only ArmorItem maps to an armor slot here. Minecraft also puts other equippable items,
        // such as elytra, in their slots.
        return stack.getItem() instanceof ArmorItem armor ? armor.getEquipmentSlot() : EquipmentSlot.MAINHAND;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(getSlotForHand(hand));
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(getSlotForHand(hand), stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getItemHeldByArm(HumanoidArm arm) {
        return getMainArm() == arm ? getMainHandItem() : getOffhandItem();
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    /** Moves the attribute modifiers of changed equipment (e.g. a weapon's attack damage) onto this entity. */
    protected void detectEquipmentUpdates() {
        // No LivingEquipmentChangeEvent is posted and nothing is sent to clients here, unlike
        // NeoForge and Minecraft.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack now = getItemBySlot(slot);
            ItemStack before = lastEquipment.getOrDefault(slot, ItemStack.EMPTY);
            if (ItemStack.matches(now, before))
                continue;
            if (!before.isEmpty())
                before.forEachModifier(slot, (attr, mod) -> {
                    AttributeInstance instance = getAttribute(attr);
                    if (instance != null)
                        instance.removeModifier(mod.id());
                });
            if (!now.isEmpty())
                now.forEachModifier(slot, (attr, mod) -> {
                    AttributeInstance instance = getAttribute(attr);
                    if (instance != null)
                        instance.addOrUpdateTransientModifier(mod);
                });
            lastEquipment.put(slot, now.copy());
        }
    }

    /** The pickup animation a client would show; nothing to do here. */
    public void take(Entity entity, int amount) {
    }

    // ---- using items and swinging

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    public InteractionHand getUsedItemHand() {
        return usedHand == null ? InteractionHand.MAIN_HAND : usedHand;
    }

    public int getUseItemRemainingTicks() {
        return useItemRemaining;
    }

    public int getTicksUsingItem() {
        return isUsingItem() ? useItem.getUseDuration(this) - useItemRemaining : 0;
    }

    /**
     * No LivingEntityUseItemEvent is posted on start, tick, stop or finish, unlike NeoForge, so
     * listeners cannot change the use duration.
     */
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (!stack.isEmpty() && !isUsingItem()) {
            useItem = stack;
            useItemRemaining = stack.getUseDuration(this);
            usedHand = hand;
        }
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
        usedHand = null;
    }

    public void releaseUsingItem() {
        if (!useItem.isEmpty())
            useItem.releaseUsing(level(), this, useItemRemaining);
        stopUsingItem();
    }

    protected void updatingUsingItem() {
        if (!isUsingItem())
            return;
        ItemStack held = getItemInHand(getUsedItemHand());
        if (held.getItem() != useItem.getItem()) {
            stopUsingItem();
            return;
        }
        useItem = held; // the same item re-sent (a new stack) goes on being used
        useItem.onUseTick(level(), this, useItemRemaining);
        if (--useItemRemaining == 0 && !level().isClientSide()) {
            ItemStack result = useItem.finishUsingItem(level(), this);
            if (result != useItem)
                setItemInHand(getUsedItemHand(), result);
            stopUsingItem();
        }
    }

    public void swing(InteractionHand hand) {
        swing(hand, false);
    }

    /**
     * updateSelf is ignored, and no swing animation is sent to watching clients, unlike Minecraft.
     */
    public void swing(InteractionHand hand, boolean updateSelf) {
        if (!swinging || swingTime >= 3 || swingTime < 0) {
            swingTime = -1;
            swinging = true;
            swingingArm = hand;
        }
    }

    protected void updateSwingTime() {
        // Minecraft shortens this with Haste and lengthens it with Mining Fatigue; here it is
        // always 6 ticks.
        int duration = 6;
        if (swinging) {
            swingTime++;
            if (swingTime >= duration) {
                swingTime = 0;
                swinging = false;
            }
        } else {
            swingTime = 0;
        }
        attackAnim = (float) swingTime / duration;
    }

    public float getAttackAnim(float partialTick) {
        float d = attackAnim - oAttackAnim;
        if (d < 0.0F)
            d++;
        return oAttackAnim + d * partialTick;
    }

    // ---- rotation

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    @Override
    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    public float getVisualRotationYInDegrees() {
        return yBodyRot;
    }

    /** Turns the body toward the head when they drift apart; returns the animation step. */
    protected float tickHeadTurn(float yRot, float animStep) {
        float d = Mth.wrapDegrees(yRot - yBodyRot);
        yBodyRot += d * 0.3F;
        float h = Mth.wrapDegrees(getYRot() - yBodyRot);
        if (Math.abs(h) > 50.0F)
            yBodyRot += h - Math.signum(h) * 50.0F;
        return animStep;
    }

    // ---- movement

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setJumping(boolean jumping) {
        this.jumping = jumping;
    }

    public void setZza(float zza) {
        this.zza = zza;
    }

    public void setXxa(float xxa) {
        this.xxa = xxa;
    }

    public void setYya(float yya) {
        this.yya = yya;
    }

    @Override
    protected double getDefaultGravity() {
        return 0.08;
    }

    protected float getJumpPower() {
        return (float) (attributes.hasAttribute(Attributes.JUMP_STRENGTH) ? getAttributeValue(Attributes.JUMP_STRENGTH) : 0.42);
    }

    public void jumpFromGround() {
        // Minecraft also multiplies by the block's jump factor, adds jump boost and posts
        // LivingJumpEvent; none of these happen here.
        float power = getJumpPower();
        if (power <= 1.0E-5F)
            return;
        Vec3 dm = getDeltaMovement();
        setDeltaMovement(dm.x, Math.max(power, dm.y), dm.z);
        if (isSprinting()) {
            float yaw = getYRot() * ((float) Math.PI / 180F);
            addDeltaMovement(new Vec3(-Mth.sin(yaw) * 0.2, 0.0, Mth.cos(yaw) * 0.2));
        }
        hasImpulse = true;
    }

    public boolean onClimbable() {
        return !isSpectator() && level().getBlockState(blockPosition()).is(BlockTags.CLIMBABLE);
    }

    public boolean isFallFlying() {
        return fallFlying;
    }

    public void setFallFlying(boolean fallFlying) {
        this.fallFlying = fallFlying;
    }

    public boolean isSleeping() {
        return hasPose(Pose.SLEEPING);
    }

    /** Adds the input (strafe, up, forward) turned by the yaw, scaled by the given speed. */
    protected void moveRelative(float amount, Vec3 input) {
        double len = input.lengthSqr();
        if (len < 1.0E-7)
            return;
        Vec3 v = (len > 1.0 ? input.normalize() : input).scale(amount);
        float sin = Mth.sin(getYRot() * ((float) Math.PI / 180F));
        float cos = Mth.cos(getYRot() * ((float) Math.PI / 180F));
        addDeltaMovement(new Vec3(v.x * cos - v.z * sin, v.y, v.z * cos + v.x * sin));
    }

    public void travel(Vec3 input) {
        if (isInWater() || isInLava()) {
            moveRelative(0.02F, input);
            move(MoverType.SELF, getDeltaMovement());
            Vec3 dm = getDeltaMovement().scale(isInWater() ? 0.8 : 0.5);
            setDeltaMovement(dm.x, dm.y - getGravity() / 4.0, dm.z);
            return;
        }
        // Minecraft reads the friction of the block underfoot. Here it is fixed at 0.6, the
        // ordinary value, so ice acts like stone. With 0.6 the factor 0.21600002 / 0.216 is about
        // 1, so ground acceleration equals getSpeed(). Climbing, gliding and levitation get no
        // special handling.
        float friction = onGround() ? 0.6F * 0.91F : 0.91F;
        float accel = onGround() ? getSpeed() * (0.21600002F / (0.6F * 0.6F * 0.6F)) : 0.02F;
        moveRelative(accel, input);
        move(MoverType.SELF, getDeltaMovement());
        Vec3 dm = getDeltaMovement();
        setDeltaMovement(dm.x * friction, (dm.y - getGravity()) * 0.98, dm.z * friction);
    }

    public void aiStep() {
        Vec3 dm = getDeltaMovement();
        setDeltaMovement(Math.abs(dm.x) < 0.003 ? 0.0 : dm.x, Math.abs(dm.y) < 0.003 ? 0.0 : dm.y, Math.abs(dm.z) < 0.003 ? 0.0 : dm.z);
        if (isImmobile()) {
            jumping = false;
            xxa = zza = 0.0F;
        } else if (!level().isClientSide()) {
            serverAiStep();
        }
        // Minecraft waits 10 ticks between held jumps and swims upward in fluids. Here a held jump
        // fires on every grounded tick and does nothing in water.
        if (jumping && onGround())
            jumpFromGround();
        xxa *= 0.98F;
        zza *= 0.98F;
        if (isControlledByLocalInstance())
            travel(new Vec3(xxa, yya, zza));
        pushEntities();
    }

    protected boolean isImmobile() {
        return isDeadOrDying();
    }

    protected void serverAiStep() {
    }

    protected void pushEntities() {
        for (Entity other : level().getEntities(this, getBoundingBox(), e -> e.isPushable() && e != this))
            doPush(other);
    }

    protected void doPush(Entity entity) {
        double dx = entity.getX() - getX(), dz = entity.getZ() - getZ();
        double max = Math.max(Math.abs(dx), Math.abs(dz));
        if (max < 0.01)
            return;
        double d = Math.sqrt(max);
        dx = dx / d * Math.min(1.0, 1.0 / d) * 0.05;
        dz = dz / d * Math.min(1.0, 1.0 / d) * 0.05;
        if (!entity.isVehicle() && entity.isPushable())
            entity.push(dx, 0.0, dz);
        if (!isVehicle() && isPushable())
            push(-dx, 0.0, -dz);
    }

    @Override
    public boolean isPushable() {
        return isAlive() && !isSpectator() && !onClimbable();
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level())
            return false;
        Vec3 from = getEyePosition();
        Vec3 to = other.getEyePosition();
        if (to.distanceToSqr(from) > 128.0 * 128.0)
            return false;
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType()
                == HitResult.Type.MISS;
    }

    // ---- ticking

    @Override
    public void baseTick() {
        oAttackAnim = attackAnim;
        // Minecraft's living base tick also handles air supply, drowning and suffocation inside
        // blocks; none of that runs here.
        super.baseTick();
        if (isDeadOrDying())
            tickDeath();
        if (hurtTime > 0)
            hurtTime--;
        if (!level().isClientSide())
            tickEffects();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        if (lastHurtByMob != null && (!lastHurtByMob.isAlive() || tickCount - lastHurtByMobTimestamp > 100))
            setLastHurtByMob(null);
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide())
            detectEquipmentUpdates();
        updatingUsingItem();
        updateSwingTime();
        if (!isRemoved())
            aiStep();
        double dx = getX() - xo, dz = getZ() - zo;
        tickHeadTurn(getYRot(), (float) Math.sqrt(dx * dx + dz * dz));
        calculateEntityAnimation(false);
    }

    /** Feeds the distance moved this tick into the walk animation. */
    public void calculateEntityAnimation(boolean includeHeight) {
        double dx = getX() - xo, dy = includeHeight ? getY() - yo : 0.0, dz = getZ() - zo;
        updateWalkAnimation((float) Math.sqrt(dx * dx + dy * dy + dz * dz));
    }

    protected void updateWalkAnimation(float distance) {
        walkAnimation.update(Math.min(distance * 4.0F, 1.0F), 0.4F);
    }
}
