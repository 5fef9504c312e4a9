// Stand-in for Minecraft's Mob (not served here): only what this mod calls.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathType;

/** A living entity with goals, navigation and look/move/jump controls, run on the server side each tick. */
public abstract class Mob extends LivingEntity {
    public final GoalSelector goalSelector = new GoalSelector();
    public final GoalSelector targetSelector = new GoalSelector();
    protected LookControl lookControl;
    protected MoveControl moveControl;
    protected JumpControl jumpControl;
    protected PathNavigation navigation;
    private final Sensing sensing;
    @Nullable
    private LivingEntity target;
    private boolean noAi;
    private boolean persistenceRequired;
    public int ambientSoundTime;
    private final Map<PathType, Float> pathfindingMalus = new HashMap<>();
    private final Set<EquipmentSlot> guaranteedDrops = EnumSet.noneOf(EquipmentSlot.class);

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.lookControl = new LookControl(this);
        this.moveControl = new MoveControl(this);
        this.jumpControl = new JumpControl(this);
        this.navigation = createNavigation(level);
        this.sensing = new Sensing(this);
        if (level != null && !level.isClientSide())
            registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0).add(Attributes.ATTACK_DAMAGE);
    }

    protected void registerGoals() {
    }

    protected PathNavigation createNavigation(Level level) {
        return new PathNavigation(this, level);
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public LookControl getLookControl() {
        return lookControl;
    }

    public MoveControl getMoveControl() {
        return moveControl;
    }

    public JumpControl getJumpControl() {
        return jumpControl;
    }

    public Sensing getSensing() {
        return sensing;
    }

    @Nullable
    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(@Nullable LivingEntity target) {
        this.target = target;
    }

    public boolean isNoAi() {
        return noAi;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only NoAI is written here, while Minecraft's Mob also saves PersistenceRequired,
        // equipment, drop chances and leash data, so setPersistenceRequired does not survive a
        // reload in this stub.
        if (noAi)
            tag.putBoolean("NoAI", true);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        setNoAi(tag.getBoolean("NoAI"));
    }

    public float getPathfindingMalus(PathType type) {
        return pathfindingMalus.getOrDefault(type, type.getMalus());
    }

    public void setPathfindingMalus(PathType type, float malus) {
        pathfindingMalus.put(type, malus);
    }

    public int getMaxHeadYRot() {
        return 75;
    }

    public int getMaxHeadXRot() {
        return 40;
    }

    public boolean canBeLeashed() {
        return true;
    }

    public boolean removeWhenFarAway(double distance) {
        return true;
    }

    public boolean isPersistenceRequired() {
        return persistenceRequired;
    }

    public void setPersistenceRequired() {
        persistenceRequired = true;
    }

    public boolean canHoldItem(ItemStack stack) {
        return true;
    }

    public void setGuaranteedDrop(EquipmentSlot slot) {
        guaranteedDrops.add(slot);
    }

    @Override
    protected void dropCustomDeathLoot(DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(source, recentlyHit);
        // Only slots marked with setGuaranteedDrop drop here, unlike Minecraft, which also rolls
        // each slot's drop chance and skips items with Curse of Vanishing.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            if (!stack.isEmpty() && guaranteedDrops.contains(slot)) {
                spawnAtLocation(stack);
                setItemSlot(slot, ItemStack.EMPTY);
            }
        }
    }

    @Override
    public final InteractionResult interact(Player player, InteractionHand hand) {
        // Goes straight to mobInteract, unlike Minecraft, which first handles leads and spawn eggs
        // before reaching mobInteract.
        return isAlive() ? mobInteract(player, hand) : InteractionResult.PASS;
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public boolean doHurtTarget(Entity target) {
        // Only the attack damage attribute counts here, with no enchantment bonus, knockback or
        // fire as Minecraft applies.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        boolean hit = target.hurt(damageSources().mobAttack(this), damage);
        if (hit)
            setLastHurtMob(target);
        return hit;
    }

    @Nullable
    protected SoundEvent getAmbientSound() {
        return null;
    }

    public int getAmbientSoundInterval() {
        return 80;
    }

    public void playAmbientSound() {
        SoundEvent sound = getAmbientSound();
        if (sound != null)
            playSound(sound, getSoundVolume(), getVoicePitch());
    }

    @Override
    public void baseTick() {
        super.baseTick();
        if (isAlive() && random.nextInt(1000) < ambientSoundTime++) {
            ambientSoundTime = -getAmbientSoundInterval();
            playAmbientSound();
        }
    }

    @Override
    protected void serverAiStep() {
        if (noAi)
            return;
        sensing.tick();
        // Uses the entity's own tick count, unlike Minecraft, which uses the server tick count and
        // runs full goal selection on the first ticks; this stub also never calls
        // customServerAiStep.
        if ((tickCount + getId()) % 2 == 0 && tickCount > 1) {
            targetSelector.tick();
            goalSelector.tick();
        } else {
            targetSelector.tickRunningGoals(false);
            goalSelector.tickRunningGoals(false);
        }
        navigation.tick();
        moveControl.tick();
        lookControl.tick();
        jumpControl.tick();
    }

    @Override
    public void aiStep() {
        if (noAi) {
            xxa = zza = 0.0F;
            jumping = false;
        }
        super.aiStep();
    }
}
