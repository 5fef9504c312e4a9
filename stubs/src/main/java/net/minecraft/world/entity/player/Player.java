// Stand-in for Minecraft's Player (not served here): only what this mod calls.
package net.minecraft.world.entity.player;

import java.util.EnumMap;
import java.util.Map;
import java.util.OptionalInt;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stat;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public abstract class Player extends LivingEntity {
    public static final String PERSISTED_NBT_TAG = "PlayerPersisted";
    public static final EntityDimensions STANDING_DIMENSIONS = EntityDimensions.scalable(0.6F, 1.8F).withEyeHeight(1.62F);
    private static final Map<Pose, EntityDimensions> POSES = new EnumMap<>(Pose.class);

    static {
        POSES.put(Pose.STANDING, STANDING_DIMENSIONS);
        POSES.put(Pose.SLEEPING, EntityDimensions.fixed(0.2F, 0.2F).withEyeHeight(0.2F));
        POSES.put(Pose.FALL_FLYING, EntityDimensions.scalable(0.6F, 0.6F).withEyeHeight(0.4F));
        POSES.put(Pose.SWIMMING, EntityDimensions.scalable(0.6F, 0.6F).withEyeHeight(0.4F));
        POSES.put(Pose.SPIN_ATTACK, EntityDimensions.scalable(0.6F, 0.6F).withEyeHeight(0.4F));
        POSES.put(Pose.CROUCHING, EntityDimensions.scalable(0.6F, 1.5F).withEyeHeight(1.27F));
        POSES.put(Pose.DYING, EntityDimensions.fixed(0.2F, 0.2F).withEyeHeight(1.62F));
    }

    private final Inventory inventory = new Inventory(this);
    protected final Abilities abilities = new Abilities();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private final GameProfile gameProfile;
    private HumanoidArm mainArm = HumanoidArm.RIGHT;
    private int modelCustomisation = 0x7F;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide(), this);
        this.containerMenu = inventoryMenu;
        moveTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, yRot, 0.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ATTACK_SPEED).add(Attributes.BLOCK_INTERACTION_RANGE).add(Attributes.ENTITY_INTERACTION_RANGE);
    }

    // ---- identity and state

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    public String getScoreboardName() {
        return gameProfile.getName();
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public void onUpdateAbilities() {
    }

    public boolean isCreative() {
        return abilities.instabuild;
    }

    /**
     * Always false here, while Minecraft's players answer from their game mode, so the spectator
     * checks in this class never pass.
     */
    @Override
    public boolean isSpectator() {
        return false;
    }

    public boolean hasInfiniteMaterials() {
        return abilities.instabuild;
    }

    public boolean mayBuild() {
        return abilities.mayBuild;
    }

    public double blockInteractionRange() {
        return getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE);
    }

    public double entityInteractionRange() {
        return getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE);
    }

    public boolean isModelPartShown(PlayerModelPart part) {
        return (modelCustomisation & part.getMask()) == part.getMask();
    }

    public void setModelPartShown(PlayerModelPart part, boolean shown) {
        modelCustomisation = shown ? modelCustomisation | part.getMask() : modelCustomisation & ~part.getMask();
    }

    @Override
    public HumanoidArm getMainArm() {
        return mainArm;
    }

    public void setMainArm(HumanoidArm arm) {
        this.mainArm = arm;
    }

    public boolean isScoping() {
        return isUsingItem() && getUseItem().is(Items.SPYGLASS);
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return POSES.getOrDefault(pose, STANDING_DIMENSIONS).scale(getScale());
    }

    /**
     * There is no spin-attack pose and no room check; Minecraft's version falls back to crouching
     * or swimming when the chosen pose would collide.
     */
    protected void updatePlayerPose() {
        Pose pose;
        if (isSleeping())
            pose = Pose.SLEEPING;
        else if (isSwimming())
            pose = Pose.SWIMMING;
        else if (isFallFlying())
            pose = Pose.FALL_FLYING;
        else if (isShiftKeyDown() && !abilities.flying)
            pose = Pose.CROUCHING;
        else
            pose = Pose.STANDING;
        if (!isSpectator() && !isPassenger() && pose != getPose())
            setPose(pose);
    }

    // ---- equipment

    @Override
    public Iterable<ItemStack> getArmorSlots() {
        return inventory.armor;
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.get(slot.getIndex());
            default -> ItemStack.EMPTY;
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        verifyEquippedItem(stack);
        ItemStack old;
        switch (slot) {
            case MAINHAND -> old = inventory.items.set(inventory.selected, stack);
            case OFFHAND -> old = inventory.offhand.set(0, stack);
            case FEET, LEGS, CHEST, HEAD -> old = inventory.armor.set(slot.getIndex(), stack);
            default -> {
                return;
            }
        }
        onEquipItem(slot, old, stack);
    }

    @Nullable
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        return drop(stack, false, includeThrowerName);
    }

    /** Throws a stack in front of the player (or scattered around it). */
    @Nullable
    public ItemEntity drop(ItemStack stack, boolean dropAround, boolean includeThrowerName) {
        if (stack.isEmpty())
            return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (includeThrowerName)
            item.setThrower(this);
        if (dropAround) {
            float speed = random.nextFloat() * 0.5F;
            float angle = random.nextFloat() * (float) (Math.PI * 2);
            item.setDeltaMovement(-Mth.sin(angle) * speed, 0.2, Mth.cos(angle) * speed);
        } else {
            // Throws exactly along the look direction, without the small random spread Minecraft
            // adds to the velocity.
            float yaw = getYRot() * ((float) Math.PI / 180F), pitch = getXRot() * ((float) Math.PI / 180F);
            item.setDeltaMovement(-Mth.sin(yaw) * Mth.cos(pitch) * 0.3, -Mth.sin(pitch) * 0.3 + 0.1, Mth.cos(yaw) * Mth.cos(pitch) * 0.3);
        }
        if (!level().isClientSide())
            level().addFreshEntity(item);
        return item;
    }

    @Override
    protected void dropEquipment() {
        super.dropEquipment();
        // Vanishing-cursed items are dropped too; Minecraft destroys them before dropping the
        // inventory.
        if (!level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY))
            inventory.dropAll();
    }

    // ---- saving: the inventory by slot and the selected hotbar slot

    @Override
    protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        net.minecraft.nbt.ListTag items = new net.minecraft.nbt.ListTag();
        // Slots are saved by flat index (armor 36-39, offhand 40), not Minecraft's 100-103 and
        // 150, so saves do not carry over; abilities are not saved.
        for (int i = 0; i < inventory.getContainerSize(); i++)
            if (!inventory.getItem(i).isEmpty()) {
                net.minecraft.nbt.CompoundTag slot = new net.minecraft.nbt.CompoundTag();
                slot.putByte("Slot", (byte) i);
                items.add(inventory.getItem(i).save(registryAccess(), slot));
            }
        tag.put("Inventory", items);
        tag.putInt("SelectedItemSlot", inventory.selected);
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        net.minecraft.nbt.ListTag items = tag.getList("Inventory", 10);
        // Slots absent from the tag keep their current stacks; Minecraft clears the inventory
        // before loading.
        for (int i = 0; i < items.size(); i++)
            inventory.setItem(items.getCompound(i).getByte("Slot"), ItemStack.parseOptional(registryAccess(), items.getCompound(i)));
        inventory.selected = tag.getInt("SelectedItemSlot");
    }

    // ---- menus, messages, stats (the server and client players do the real work)

    public void closeContainer() {
        containerMenu = inventoryMenu;
    }

    public OptionalInt openMenu(@Nullable MenuProvider menu) {
        return OptionalInt.empty();
    }

    public OptionalInt openMenu(@Nullable MenuProvider menu, Consumer<RegistryFriendlyByteBuf> extraData) {
        return openMenu(menu);
    }

    public void displayClientMessage(Component message, boolean actionBar) {
    }

    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void awardStat(Stat<?> stat) {
        awardStat(stat, 1);
    }

    public void awardStat(Stat<?> stat, int amount) {
    }

    // ---- combat

    public void attack(Entity target) {
        if (NeoForge.EVENT_BUS.post(new AttackEntityEvent(this, target)).isCanceled() || !target.isAttackable())
            return;
        // Only base damage, sprint knockback and the weapon's hit hook apply; Minecraft also
        // scales by attack cooldown and adds criticals, sweeps, enchantments and exhaustion.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        ItemStack weapon = getMainHandItem();
        if (target.hurt(damageSources().playerAttack(this), damage)) {
            float yaw = getYRot() * ((float) Math.PI / 180F);
            if (target instanceof LivingEntity living) {
                if (isSprinting())
                    living.knockback(0.5, Mth.sin(yaw), -Mth.cos(yaw));
                if (!weapon.isEmpty())
                    weapon.getItem().hurtEnemy(weapon, living, this);
            }
            setLastHurtMob(target);
        }
    }

    /** Right-click on an entity: the entity's own interaction. */
    public InteractionResult interactOn(Entity entity, InteractionHand hand) {
        // Minecraft falls back to the held item's use on a living entity when the entity passes,
        // and lets spectators open entity menus; this stub does neither.
        return isSpectator() ? InteractionResult.PASS : entity.interact(this, hand);
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Ignores the drowning, fall, fire and freeze damage game rules that Minecraft's player
        // consults.
        return super.isInvulnerableTo(source)
                || abilities.invulnerable && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        if (abilities.mayfly)
            return false;
        return super.causeFallDamage(fallDistance, multiplier, source);
    }

    // ---- ticking

    @Override
    public void tick() {
        // No hunger, sleep or attack-cooldown counters tick here, unlike in Minecraft.
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        noPhysics = isSpectator();
        super.tick();
        updatePlayerPose();
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }

    @Override
    public void aiStep() {
        setSpeed((float) getAttributeValue(Attributes.MOVEMENT_SPEED));
        // Runs no inventory tick and no peaceful-mode regeneration, both part of Minecraft's step.
        super.aiStep();
        if (!isSpectator() && !level().isClientSide() && getHealth() > 0.0F)
            for (Entity e : level().getEntities(this, getBoundingBox().inflate(1.0, 0.5, 1.0), e -> !e.isRemoved()))
                e.playerTouch(this);
    }

    @Override
    public void travel(Vec3 input) {
        if (!abilities.flying || isPassenger()) {
            super.travel(input);
            return;
        }
        moveRelative(abilities.getFlyingSpeed() * (isSprinting() ? 2.0F : 1.0F), input);
        move(MoverType.SELF, getDeltaMovement());
        Vec3 dm = getDeltaMovement();
        setDeltaMovement(dm.x * 0.91, dm.y * 0.6, dm.z * 0.91);
        resetFallDistance();
    }

    @Override
    protected boolean isImmobile() {
        return super.isImmobile() || isSleeping();
    }
}
