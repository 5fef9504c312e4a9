/*
 * Runs a tamable pet mob whose behaviour is driven by one synced action id plus a server-side
 * countdown. On the server, tick() drains or refills energy and steps the cooldowns, then runs the
 * current action's per-tick logic and ends it. Ending an action can chain a follow-up. After that,
 * mood flags, combat targets and reactions to the owner, creepers, lightning and jukeboxes decide
 * what starts next. The goals in registerGoals gate movement around the current action. Synced
 * entityData carries state to the client, where clientTick turns it into smoothed blend weights
 * and icon timers that the pt-lerp accessors expose. Static handlers wake or startle nearby
 * instances on game events and explosions.
 */
package net.mcreator.u.pet;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import net.mcreator.u.procedures.KindleProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.GameEventTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.JukeboxBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.VanillaGameEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

import org.joml.Matrix4f;

public class KozEntity extends TamableAnimal {

	// ---- synced
	private static final EntityDataAccessor<Boolean> SLEEPING = SynchedEntityData.defineId(KozEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Remaining petting ticks: each petting interaction sets it to PET_TICKS and every server tick
	 * lowers it by one, so any value above zero means the pet is being petted.
	 */
	private static final EntityDataAccessor<Integer> PET = SynchedEntityData.defineId(KozEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Boolean> RUNNING = SynchedEntityData.defineId(KozEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Current action id, one of the constants below; NONE (0) means idle.
	 */
	private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(KozEntity.class, EntityDataSerializers.INT);
	/**
	 * Full length of the current action in ticks; the server derives the action's age from this
	 * and actionLeft.
	 */
	private static final EntityDataAccessor<Integer> ACTION_LEN = SynchedEntityData.defineId(KozEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> MODE = SynchedEntityData.defineId(KozEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> PET_VAR = SynchedEntityData.defineId(KozEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> MOOD = SynchedEntityData.defineId(KozEntity.class, EntityDataSerializers.INT);
	/**
	 * Heat level from 0 to 5: successful hits raise it, EAT sets it to 5, ATK_SPIN empties it, and
	 * it decays slowly in tick().
	 */
	private static final EntityDataAccessor<Integer> HEAT = SynchedEntityData.defineId(KozEntity.class, EntityDataSerializers.INT);
	/**
	 * Id of the current target for clients, or -1 when there is none; rewritten every server tick
	 * in tickCombatTargets.
	 */
	private static final EntityDataAccessor<Integer> TARGET_ID = SynchedEntityData.defineId(KozEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Boolean> SUMMONED = SynchedEntityData.defineId(KozEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Selects the FORM scale curve in renderScale: 1 and 3 animate the size, any other value draws
	 * at full size.
	 */
	private static final EntityDataAccessor<Integer> SPAWN_VAR = SynchedEntityData.defineId(KozEntity.class, EntityDataSerializers.INT);

	// ---- actions
	public static final int NONE = 0;
	public static final int SNIFF = 1;
	public static final int SNEEZE = 2;           // 18t
	public static final int CHASE = 3;
	public static final int STRETCH = 4;          // 44t, on waking
	public static final int SIT = 5;
	public static final int SCRATCH = 6;          // 34t
	public static final int POUNCE = 7;           // crouch, then leap
	public static final int SHAKE = 8;            // 26t water shake
	public static final int FLOP = 9;
	public static final int BASK = 10;
	public static final int TILT_L = 11;
	public static final int TILT_R = 12;
	public static final int DIG = 13;
	public static final int ROLL = 14;
	public static final int DANCE = 15;           // 80t jukebox
	public static final int WATCH = 16;           // 80t owner holding something fiery
	public static final int HOP = 17;             // 16t
	public static final int STARTLE = 18;         // 22t lightning/explosion reaction
	public static final int GROWL = 19;           // 40t hostiles nearby
	public static final int BEG = 20;             // 70t owner eating
	public static final int ZOOMIES = 21;
	public static final int PLAY_CHASE = 22;
	public static final int DIZZY = 23;
	public static final int YAWN = 24;
	public static final int PLAY_BOW = 25;        // 26t invite play
	public static final int FORM = 26;            // 38t summon arrival
	public static final int RECALL = 27;          // 18t dismiss
	public static final int KAMIKAZE = 28;        // 180t charge, then detonate
	public static final int BURST = 29;           // 56t explosion
	public static final int ATK_CLAW = 30;        // 14t front swipe
	public static final int ATK_TAIL = 31;        // 18t radial sweep
	public static final int ATK_POUNCE = 32;      // 30t
	public static final int ATK_SPIT = 33;        // 24t homing bolts
	public static final int ATK_BREATH = 34;      // 28t flame cone
	public static final int ATK_SPIN = 35;        // 22t spin, empties heat
	public static final int PICKUP = 36;          // 16t
	public static final int DROP = 37;            // 20t drop the carried item
	public static final int RUB = 38;            // 56t nuzzle the owner
	public static final int PRESENT = 39;        // 70t
	public static final int TRIP = 40;           // 40t stumble while running
	public static final int SNAP_EMBER = 41;     // 46t
	public static final int FACEPLANT = 42;      // 32t clumsy pounce landing
	public static final int NOT_NOW = 43;       // 20t refuses petting
	public static final int EAT = 44;           // 50t fuel
	public static final int TOSS_PLAY = 45;     // 64t toss and catch an item
	public static final int PUZZLED = 46;       // looks around
	public static final int WATCH_OWNER = 47;   // 90t
	public static final int NOTICE = 48;        // 30t
	public static final int KEEP_AWAY = 49;    // runs around the owner
	public static final int FLEE = 50;         // runs from a creeper
	/**
	 * Count of action ids; it sizes STATIONARY, actW and actWO, so it must stay one above the
	 * largest id (FLEE = 50).
	 */
	public static final int ACTIONS = 51;
	// ---- modes
	public static final int MODE_FOLLOW = 0;
	public static final int MODE_STAY = 1;
	public static final int MODE_ROAM = 2;
	/**
	 * Marks the actions that halt navigation when they start and on every tick they run. NONE,
	 * POUNCE, ZOOMIES, PLAY_CHASE, KAMIKAZE, ATK_POUNCE, KEEP_AWAY and FLEE are left false, so
	 * those keep pathing.
	 */
	private static final boolean[] STATIONARY = new boolean[ACTIONS];
	static {
		for (int a : new int[]{SNIFF, SNEEZE, CHASE, STRETCH, SIT, SCRATCH, SHAKE, FLOP, BASK, DIG, ROLL, DANCE, WATCH,
				HOP, STARTLE, GROWL, BEG, YAWN, PLAY_BOW, DIZZY, FORM, RECALL, BURST, TILT_L, TILT_R, ATK_CLAW,
				ATK_TAIL, ATK_SPIT, ATK_BREATH, ATK_SPIN, TRIP, SNAP_EMBER, FACEPLANT, NOT_NOW, EAT, PICKUP, DROP,
				RUB, PRESENT, TOSS_PLAY, PUZZLED, WATCH_OWNER, NOTICE})
			STATIONARY[a] = true;
	}
	// ---- lengths
	public static final int CHASE_LEN = 64;
	public static final int SNEEZE_LEN = 18;
	public static final int STRETCH_LEN = 44;
	public static final int SCRATCH_LEN = 34;
	public static final int SHAKE_LEN = 26;
	public static final int TILT_LEN = 34;
	public static final int POUNCE_CROUCH = 24;
	public static final int FORM_LEN = 38;
	public static final int RECALL_LEN = 18;
	public static final int BURST_LEN = 56;
	public static final int STARTLE_LEN = 22;
	public static final int HOP_LEN = 16;
	public static final int CLAW_LEN = 14;
	public static final int TAIL_LEN = 18;
	public static final int APOUNCE_LEN = 30;
	public static final int SPIT_LEN = 24;
	public static final int BREATH_LEN = 28;
	public static final int SPIN_LEN = 22;
	/**
	 * Ages of ATK_SPIT at which one homing bolt is launched, giving three bolts per spit; each
	 * frame must be at most SPIT_LEN (24) or it never fires.
	 */
	public static final int[] SPIT_FRAMES = new int[]{6, 12, 18};
	// ---- moods (bit flags)
	public static final int MOOD_WET = 1;
	/**
	 * Mood bits are OR'd together in tickMood and tested with mood(bit); several can be set at
	 * once.
	 */
	public static final int MOOD_COLD = 2;
	public static final int MOOD_HOT = 4;
	public static final int MOOD_ALERT = 8; // hostiles nearby
	public static final int MOOD_NIGHT = 16; // night in a dimension with skylight
	// ---- petting variants
	public static final int PV_NUZZLE = 0;
	/**
	 * Petting variants are stored in PET_VAR when a fresh petting starts in mobInteract.
	 */
	public static final int PV_BELLY = 1;
	public static final int PV_HOPS = 2;
	public static final int PV_MELT = 3;
	public static final int PV_SLEEPY = 4;
	// ---- tuning
	public static final float ENERGY_DRAIN = 1f / 6000f; // ~5 min awake → empty
	public static final float ENERGY_GAIN = 1f / 1400f; // ~70s asleep → full
	/**
	 * Each right-click refreshes PET to this value, so petting stops about 14 ticks after the last
	 * interaction.
	 */
	public static final int PET_TICKS = 14;
	public static final double WAKE_RANGE = 10;

	// charge
	public static final double BOOM_RADIUS = 3.2;
	/**
	 * Damage at the centre of the burst; explode() scales it down linearly to half at BOOM_RADIUS.
	 */
	public static final float BOOM_DAMAGE = 9;
	// more action lengths
	public static final int TRIP_LEN = 40;
	public static final int SNAP_LEN = 46;
	public static final int SNAP_JUMP = 22;
	public static final int FACEPLANT_LEN = 32;
	public static final int NOTNOW_LEN = 20;
	public static final int EAT_LEN = 50;
	public static final int TOSS_LEN = 64;
	public static final int TOSS_AT = 10; // release frame
	public static final int PUZZLED_LEN = 50;
	public static final int WATCH_OWNER_LEN = 90;
	public static final int NOTICE_LEN = 30;
	public static final int PICKUP_LEN = 16;
	public static final int PICKUP_AT = 8;
	public static final int DROP_LEN = 20;
	public static final int DROP_AT = 10;
	public static final int RUB_LEN = 56;
	public static final int PRESENT_LEN = 70;

	/**
	 * Ticks spent still, idle, unpetted and without a target; the pet falls asleep once it passes
	 * 160 + 700 × energy.
	 */
	int idleTicks;
	private int standTicks;
	/**
	 * Set on the server to random values in 0.5–1.5; they scale trip and faceplant chances,
	 * head-swing curiosity and block inspection.
	 */
	float curiosity = 1, playfulness = 1, clumsiness = 1; // hidden per-entity traits
	float need = 0.3f; // 0 = content, 1 = wants attention
	/**
	 * Petting streak: it rises by one per petted tick and falls by one per unpetted tick, capped
	 * to 60 whenever it is decaying, so short pauses keep most of the streak.
	 */
	private int petSession;
	/**
	 * Ticks left during which every petting attempt by the owner is refused with NOT_NOW.
	 */
	private int petRefuse;
	private int puzzleCooldown = 200;
	private int noticeCooldown = 100;
	private int fleeCooldown;
	boolean fromOwner; // carried item was dropped by the owner
	@Nullable
	ItemEntity tossItem;
	@Nullable
	BlockPos inspectPos;
	@Nullable
	private Vec3 zoomCenter;
	@Nullable
	private Vec3 fleeFrom;
	/**
	 * Tick of the last purr; starting at -100 lets the first petting purr at once.
	 */
	private int lastPurr = -100;
	@Nullable
	private Player petter;
	// energy & life state
	float energy = 1f;
	/**
	 * Ticks before the next spontaneous activity may start. A natural action end sets it, and
	 * standing bored cuts it to 8.
	 */
	int activityCooldown = 60;
	/**
	 * Server countdown for the current action; the action ends on the tick it reaches zero.
	 */
	private int actionLeft;
	/**
	 * Remaining SIT ticks saved when a sit is broken by a scratch, so endAction can resume the sit
	 * afterwards.
	 */
	private int sitRemain;
	boolean sniffedFlower, sniffedWater;
	@Nullable
	Vec3 pounceDir;
	private int wetTicks;
	private int tiltCooldown;
	private int reactCooldown;
	private int growlCooldown;
	private int danceCheck;
	/**
	 * Nonzero while the owner has been seen more than 16 blocks away; cleared, with a greeting,
	 * when the owner next comes within 5 blocks.
	 */
	private int ownerFar;
	/**
	 * Last owner hurt timestamps already handled, so each new hurt event is acted on once.
	 */
	private long ownerHurtByStamp = -1, ownerHurtStamp = -1;
	/**
	 * When true, the target is dropped after the first successful hit on it; used for mobs the
	 * owner merely struck.
	 */
	boolean oneShot;
	/**
	 * Ticks since heat last changed; hit() zeroes it, so fighting postpones the decay.
	 */
	private int heatDecay;
	/**
	 * Homing fire projectile simulated in tickBolts rather than spawned as an entity; it is kept
	 * only in memory and never saved.
	 */
	private static final class Bolt {
		Vec3 pos, vel;
		LivingEntity target;
		int age;
	}
	private final List<Bolt> bolts = new ArrayList<>();

	// fetch carry + etiquette
	@Nullable
	ItemEntity fetchItem;
	/**
	 * Ticks the current item has been carried; after 1500 the pet drops it on its own.
	 */
	int carryTicks;
	int greetCooldown = 200;
	int rubCooldown = 400;
	/**
	 * Set when a roaming pet with high need decides to run to the owner; FollowOwnerRunGoal then
	 * ignores roaming and distance until the pet arrives or gives up.
	 */
	boolean greeting;

	// charge nav
	@Nullable
	private Vec3 boomTarget;
	/**
	 * Ticks until the kamikaze path is recomputed.
	 */
	private int repath;

	/**
	 * Each value has a previous-tick copy (the O suffix) so the pt accessors can interpolate
	 * between ticks for rendering.
	 */
	public float sleepO, sleep, petO, pet, runO, run, gloomO, gloom;
	public float upO, up, fallO, fall, landO, land;
	private int airTicks;

	/**
	 * Per-action blend weights from 0 to 1, eased toward the current action on the client; actWO
	 * holds the previous tick's values for interpolation.
	 */
	public final float[] actW = new float[ACTIONS];
	public final float[] actWO = new float[ACTIONS];
	/**
	 * Client-side ticks since the synced action last changed; it drives the emote trigger and the
	 * renderScale curves.
	 */
	public int actionAge;
	private int lastAction;

	public final KozFace face = new KozFace();
	public final Matrix4f[] emitMats = new Matrix4f[8];
	public long emitStamp = -100;
	public int stepSign;
	public float[] poseCache;
	public long poseTime;
	public static final int ICON_TICKS = 70;
	/**
	 * One timer and one value shared by mode-change icons, action emotes and the petting heart; a
	 * new one appears only when the timer has run out, except a mode change, which always replaces
	 * it.
	 */
	public int modeIconTicks, modeIconMode;
	private boolean petIconShown;
	/**
	 * Icon ids start at 3, so they share modeIconMode with the mode ids 0–2 without overlap.
	 */
	public static final int ICON_QUESTION = 3, ICON_EXCLAIM = 4, ICON_HEART = 5, ICON_NOTE = 6, ICON_SWEAT = 7,
			ICON_DOTS = 8;

	public KozEntity(EntityType<? extends KozEntity> type, Level level) {
		super(type, level);
		// Traits are rolled only on the server; the client keeps the default 1s.
		if (!level.isClientSide) {
			curiosity = 0.5f + random.nextFloat();
			playfulness = 0.5f + random.nextFloat();
			clumsiness = 0.5f + random.nextFloat();
		}
		// A malus of -1 makes water impassable to the pathfinder, while water edges cost 8 and
		// fire cells cost nothing because the pet is fire immune.
		setPathfindingMalus(PathType.WATER, -1);
		setPathfindingMalus(PathType.WATER_BORDER, 8);
		setPathfindingMalus(PathType.DANGER_FIRE, 0);
		setPathfindingMalus(PathType.DAMAGE_FIRE, 0);
	}

	// ---- attributes & data
	public static AttributeSupplier.Builder createAttributes() {
		return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 24).add(Attributes.MOVEMENT_SPEED, 0.28)
				.add(Attributes.FOLLOW_RANGE, 24).add(Attributes.ATTACK_DAMAGE, 3);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(SLEEPING, false);
		builder.define(PET, 0);
		builder.define(RUNNING, false);
		builder.define(ACTION, NONE);
		// Defaults to 1 rather than 0, so an entity with no action has a nonzero length.
		builder.define(ACTION_LEN, 1);
		builder.define(MODE, MODE_FOLLOW);
		builder.define(PET_VAR, 0);
		builder.define(MOOD, 0);
		builder.define(HEAT, 0);
		builder.define(TARGET_ID, -1);
		builder.define(SUMMONED, false);
		builder.define(SPAWN_VAR, 0);
	}

	@Override
	protected void registerGoals() {
		// Lower numbers take priority; SkillLockGoal at 0 claims MOVE, LOOK and JUMP during skill
		// actions, which blocks every lower goal that needs those flags.
		goalSelector.addGoal(0, new FloatGoal(this));
		goalSelector.addGoal(0, new SkillLockGoal());
		goalSelector.addGoal(1, new StayStillGoal());
		goalSelector.addGoal(2, new KozCombatGoal(this));
		goalSelector.addGoal(3, new KozFetchGoal(this));
		goalSelector.addGoal(4, new FollowOwnerRunGoal());
		goalSelector.addGoal(5, new KozActivityGoal(this));
		goalSelector.addGoal(6, new RoamGoal());
		// The stroll runs only when the pet is rested, idle and not in STAY mode; 0.002 is the
		// per-tick chance of picking a new spot.
		goalSelector.addGoal(7, new WaterAvoidingRandomStrollGoal(this, 0.8, 0.002f) {
			@Override
			public boolean canUse() {
				return energy > 0.35f && getAction() == NONE && !isStaying() && super.canUse();
			}
		});
		goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 6));
		goalSelector.addGoal(9, new RandomLookAroundGoal(this));
	}

	// ---- synced accessors
	public boolean isSleeping() {
		return entityData.get(SLEEPING);
	}

	/**
	 * Every call resets idleTicks. Falling asleep stops navigation and ends the current action
	 * except skill actions. Waking from sleep on the server while not petted and without a target
	 * starts the STRETCH action.
	 */
	public void setSleeping(boolean sleeping) {
		boolean was = isSleeping();
		entityData.set(SLEEPING, sleeping);
		idleTicks = 0;
		if (sleeping) {
			getNavigation().stop();
			endAction(false);
		} else if (was && !level().isClientSide && !isBeingPetted() && getTarget() == null) {
			startAction(STRETCH, STRETCH_LEN); // stand-up stretch on wake
		}
	}

	public boolean isBeingPetted() {
		return entityData.get(PET) > 0;
	}

	public boolean isRunning() {
		return entityData.get(RUNNING);
	}

	public int getAction() {
		return entityData.get(ACTION);
	}

	public int getActionLen() {
		// Never returns less than 1, so progress values computed from it always have a nonzero
		// length.
		return Math.max(1, entityData.get(ACTION_LEN));
	}

	public int getMode() {
		return entityData.get(MODE);
	}

	/**
	 * Writes the mode with no side effects; cycleMode is the path that also plays a pose and a
	 * sound.
	 */
	public void setMode(int mode) {
		entityData.set(MODE, mode);
	}

	public boolean isStaying() {
		return getMode() == MODE_STAY;
	}

	public boolean isRoaming() {
		return getMode() == MODE_ROAM;
	}

	/**
	 * The carried item lives in the main-hand equipment slot.
	 */
	public ItemStack getCarried() {
		return getItemBySlot(EquipmentSlot.MAINHAND);
	}

	public boolean isCarrying() {
		return !getCarried().isEmpty();
	}

	public int getPetVariant() {
		return entityData.get(PET_VAR);
	}

	public int getMood() {
		return entityData.get(MOOD);
	}

	public boolean mood(int bit) {
		return (getMood() & bit) != 0;
	}

	public int getHeat() {
		return entityData.get(HEAT);
	}

	public int getTargetId() {
		return entityData.get(TARGET_ID);
	}

	public int getSpawnVariant() {
		return entityData.get(SPAWN_VAR);
	}

	public void setSpawnVariant(int v) {
		entityData.set(SPAWN_VAR, v);
	}

	public boolean isSummoned() {
		return entityData.get(SUMMONED);
	}

	public void setSummoned(boolean summoned) {
		entityData.set(SUMMONED, summoned);
	}

	/**
	 * Returns a new array ordered curiosity, playfulness, clumsiness; setTraits accepts the same
	 * order and ignores null or wrongly sized input.
	 */
	public float[] getTraits() {
		return new float[]{curiosity, playfulness, clumsiness};
	}

	public void setTraits(float[] t) {
		if (t != null && t.length == 3) {
			curiosity = t[0];
			playfulness = t[1];
			clumsiness = t[2];
		}
	}

	public float getNeed() {
		return need;
	}

	public boolean inLockedAction() { // keeps following from interrupting these
		int a = getAction();
		return a == TRIP || a == FACEPLANT || a == SNEEZE || a == EAT || a == SNAP_EMBER || a == NOT_NOW
				|| a == TOSS_PLAY || a == FLEE || a == PUZZLED;
	}

	public float getEnergy() {
		return energy;
	}

	/**
	 * Clamps to the 0–1 range that the thresholds in tick() and endAction assume.
	 */
	public void setEnergy(float e) {
		energy = Mth.clamp(e, 0, 1);
	}

	public boolean inSkillAction() {
		int a = getAction();
		return a == FORM || a == RECALL || a == KAMIKAZE || a == BURST;
	}

	/**
	 * Relies on the attack ids being contiguous, from ATK_CLAW (30) to ATK_SPIN (35).
	 */
	public static boolean isAttack(int action) {
		return action >= ATK_CLAW && action <= ATK_SPIN;
	}

	// ---- action control
	public void startAction(int action, int len) {
		// The synced length is at least 1, but actionLeft takes len as given. tick() then counts
		// age as length minus actionLeft, so a SNEEZE of 18 runs ages 1 through 18 and ends on age
		// 18.
		entityData.set(ACTION_LEN, Math.max(1, len));
		entityData.set(ACTION, action);
		actionLeft = len;
		idleTicks = 0;
		// Zeroing sitRemain marks a fresh sit, so the scratch interruption in tick() may fire
		// again at age 20.
		if (action == SIT) {
			sitRemain = 0;
		}
		if (STATIONARY[action]) {
			getNavigation().stop();
		}
	}

	/**
	 * natural is true when the countdown expired and false when something interrupts.
	 * Interruptions clear the action but skip the cooldown and follow-up chain, and they cannot
	 * cut short FORM, RECALL or BURST.
	 */
	void endAction(boolean natural) {
		int action = getAction();
		if (action == NONE)
			return;
		if (!natural && (action == BURST || action == RECALL || action == FORM))
			return; // skill actions run their course
		entityData.set(ACTION, NONE);
		actionLeft = 0;
		// Only the running actions turn the synced running flag off, so other actions leave it to
		// the navigation check in tick().
		if (action == KAMIKAZE || action == ZOOMIES || action == PLAY_CHASE || action == KEEP_AWAY || action == FLEE)
			entityData.set(RUNNING, false);
		if (action == ZOOMIES)
			zoomCenter = null;
		if (!natural)
			return;
		// tiredness stretches the cooldown, then chain into a follow-up
		float tired = 1f - energy;
		// Example: a base of 50, energy 0.5 (factor 1.8) and ROAM mode (×0.6) give a cooldown of
		// 54 ticks; at full energy and FOLLOW mode it stays 50.
		activityCooldown = (int) ((25 + random.nextInt(70)) * (1f + 1.6f * tired) * (isRoaming() ? 0.6f : 1f));
		// Each case may start a follow-up at once, and startAction replaces the NONE just set; the
		// cases for RECALL and BURST discard the entity, which is how those skills finish.
		switch (action) {
			case SNIFF -> {
				if (sniffedFlower && random.nextFloat() < 0.45f) {
					startAction(SNEEZE, SNEEZE_LEN);
				} else if (sniffedWater) {
					startAction(STARTLE, STARTLE_LEN);
				}
			}
			case CHASE -> {
				if (random.nextFloat() < 0.5f)
					startAction(DIZZY, 50 + random.nextInt(30));
			}
			case SCRATCH -> {
				if (sitRemain > 10)
					startAction(SIT, sitRemain); // resume the interrupted sit
			}
			case FLOP, BASK -> {
				if (energy < (action == BASK ? 0.65f : 0.35f))
					setSleeping(true);
			}
			case PRESENT -> need = Math.max(0, need - 0.2f);
			case FORM -> {
				if (random.nextFloat() < 0.6f)
					startAction(HOP, HOP_LEN);
			}
			case PLAY_BOW -> startAction(ZOOMIES, 70 + random.nextInt(40));
			case TOSS_PLAY -> {
				if (!isCarrying())
					startAction(PUZZLED, 30 + random.nextInt(20)); // item gone → look around
			}
			case RECALL -> discard();
			case BURST -> discard();
			case DROP -> {
				// 12.25 is 3.5 squared: a drop next to the owner turns into a presentation.
				if (getOwner() instanceof Player owner && distanceToSqr(owner) < 12.25)
					startAction(PRESENT, PRESENT_LEN);
			}
			case RUB -> need = Math.max(0, need - 0.35f);
			case SNAP_EMBER -> startAction(PUZZLED, 34);
			case EAT -> playSound(SoundEvents.PLAYER_BURP, 0.6f, 1.8f);
			case STARTLE -> {
				if (random.nextFloat() < 0.5f)
					startAction(SHAKE, SHAKE_LEN);
			}
			case KEEP_AWAY -> startAction(PLAY_BOW, 26);
		}
	}

	/**
	 * Skill actions keep the current mode. Otherwise it stops pathing, interrupts the action and
	 * wakes the pet, then plays a mode-specific pose that replaces any wake stretch setSleeping
	 * started.
	 */
	public int cycleMode() {
		if (inSkillAction())
			return getMode();
		// Cycles FOLLOW → STAY → ROAM → FOLLOW.
		int m = (getMode() + 1) % 3;
		setMode(m);
		getNavigation().stop();
		endAction(false);
		setSleeping(false);
		switch (m) {
			case MODE_STAY -> {
				startAction(SIT, 120);
				playSound(SoundEvents.FOX_AMBIENT, 0.5f, 1.5f);
			}
			case MODE_ROAM -> {
				startAction(PLAY_BOW, 26);
				playSound(SoundEvents.FOX_AMBIENT, 0.6f, 2.0f);
			}
			default -> {
				startAction(HOP, HOP_LEN);
				playSound(SoundEvents.FOX_AMBIENT, 0.6f, 1.8f);
			}
		}
		return m;
	}

	/**
	 * Starts an 18-tick RECALL whose natural end discards the entity; ignored while any skill
	 * action runs.
	 */
	public void recall() {
		if (inSkillAction())
			return;
		setSleeping(false);
		setTarget(null);
		startAction(RECALL, RECALL_LEN);
		playSound(SoundEvents.FIRECHARGE_USE, 0.35f, 1.9f);
	}

	/**
	 * The charge is forced into FOLLOW mode and lasts at most 180 ticks. tickKamikaze can detonate
	 * it early, and otherwise the pet explodes when the timer expires.
	 */
	public void startKamikaze(Vec3 beamEnd) {
		if (inSkillAction())
			return;
		setSleeping(false);
		setTarget(null);
		setMode(MODE_FOLLOW);
		boomTarget = beamEnd;
		repath = 0;
		startAction(KAMIKAZE, 180);
		entityData.set(RUNNING, true);
		playSound(SoundEvents.FOX_SCREECH, 0.7f, 1.6f);
	}

	/**
	 * Allies are the pet itself, its owner, any ownable entity with the same owner UUID, and
	 * creative or spectator players while the pet has no owner.
	 */
	private boolean ally(Entity entity) {
		return entity == this
				|| entity == getOwner()
				|| entity instanceof OwnableEntity other
						&& getOwnerUUID() != null && getOwnerUUID().equals(other.getOwnerUUID())
				|| entity instanceof Player p && (p.isCreative() || p.isSpectator()) && getOwner() == null;
	}

	/**
	 * Server only. It damages every non-ally living entity within BOOM_RADIUS of a point 0.4 above
	 * the feet, then plays the sounds and starts BURST, whose natural end removes the pet.
	 */
	private void explode() {
		if (!(level() instanceof ServerLevel level))
			return;
		Vec3 center = position().add(0, 0.4, 0);
		// The inflated box is only a coarse query; the distance check below narrows it to a sphere
		// measured to each victim's mid-height.
		for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(BOOM_RADIUS))) {
			if (ally(victim) || !victim.isAlive())
				continue;
			double dist = victim.position().add(0, victim.getBbHeight() * 0.5, 0).distanceTo(center);
			if (dist > BOOM_RADIUS)
				continue;
			// Scale runs from 1 at the centre to 0.5 at the edge; a victim 1.6 blocks away gets a
			// scale of 0.75, so it takes 6.75 damage and 0.675 knockback.
			float scale = (float) (1 - dist / BOOM_RADIUS * 0.5);
			victim.hurt(damageSources().explosion(this, getOwner()), BOOM_DAMAGE * scale);
			victim.igniteForSeconds(4);
			// Horizontal push vector; vanilla knockback moves opposite to its arguments, so
			// passing the negated vector pushes victims away from the pet, and near-zero vectors
			// are skipped.
			Vec3 kv = victim.position().subtract(position()).multiply(1, 0, 1);
			if (kv.lengthSqr() > 1e-4)
				victim.knockback(0.9 * scale, -kv.x, -kv.z);
		}
		level.playSound(null, getX(), getY(), getZ(), SoundEvents.GENERIC_EXPLODE.value(), getSoundSource(), 1.1f, 1.35f);
		level.playSound(null, getX(), getY(), getZ(), SoundEvents.FIRECHARGE_USE, getSoundSource(), 1.0f, 0.8f);
		entityData.set(RUNNING, false);
		getNavigation().stop();
		startAction(BURST, BURST_LEN);
		if (getOwner() instanceof Player p)
			KindleProcedure.onBurst(p);
	}

	// ---- tick
	@Override
	public void tick() {
		// The client only updates animation state; all behaviour below runs on the server.
		super.tick();
		if (level().isClientSide) {
			clientTick();
			return;
		}
		// The petting value is read before it is decremented, and petT is used for the rest of the
		// tick.
		int petT = entityData.get(PET);
		if (petT > 0)
			entityData.set(PET, petT - 1);
		int action = getAction();
		// ---- energy
		if (isSleeping()) {
			// Sleep refills energy at 1/1400 per tick, so an empty pet is full after 1400 ticks of
			// sleep.
			energy = Math.min(1, energy + ENERGY_GAIN);
			// Once full, a sleeping pet wakes with a 1-in-400 chance per tick, about 20 seconds on
			// average.
			if (energy >= 1 && random.nextInt(400) == 0)
				setSleeping(false); // fully rested: wakes at random
		} else
			energy = Math.max(0, energy - ENERGY_DRAIN * (mood(MOOD_NIGHT) ? 1.6f : 1));
		if (activityCooldown > 0)
			activityCooldown--;
		if (tiltCooldown > 0)
			tiltCooldown--;
		if (reactCooldown > 0)
			reactCooldown--;
		if (growlCooldown > 0)
			growlCooldown--;
		if (greetCooldown > 0)
			greetCooldown--;
		if (petRefuse > 0)
			petRefuse--;
		if (puzzleCooldown > 0)
			puzzleCooldown--;
		if (noticeCooldown > 0)
			noticeCooldown--;
		if (fleeCooldown > 0)
			fleeCooldown--;
		// ---- attention need: petting lowers it, time raises it
		if (petT > 0) {
			// Petting drains need by 0.004 per tick, 250 ticks from 1 to 0, while time alone
			// raises it by 1/7200, so need goes from 0 to 1 in 7200 ticks.
			need = Math.max(0, need - 0.004f);
			petSession++;
		} else {
			need = Math.min(1, need + 1f / 7200f);
			// The streak decays by one per unpetted tick and is capped at 60 while decaying, so a
			// break after long petting keeps at most 60.
			if (petSession > 0 && --petSession > 60)
				petSession = 60;
		}
		if (petT > 0 && petSession > 150 && need < 0.12f && petRefuse == 0) { // petted long enough while content
			petRefuse = 160 + random.nextInt(160); // refuses petting for a while
			petSession = 0;
			entityData.set(PET, 0);
			startAction(HOP, HOP_LEN);
		}
		// The trip chance is 0.0012 × clumsiness per running tick; with clumsiness 1.5 that is
		// 0.0018, about one trip per 555 ticks of sprinting.
		if (isRunning() && onGround() && getAction() == NONE && getDeltaMovement().horizontalDistanceSqr() > 0.02
				&& random.nextFloat() < 0.0012f * clumsiness) {
			Vec3 v = getDeltaMovement();
			startAction(TRIP, TRIP_LEN);
			setDeltaMovement(v.x * 1.3, 0.22, v.z * 1.3); // carried by the sprint, then tumble
			playSound(SoundEvents.FOX_HURT, 0.35f, 2);
		}
		// ---- carrying
		if (rubCooldown > 0)
			rubCooldown--;
		if (isCarrying()) {
			// 1500 ticks is 75 seconds of carrying before the automatic drop.
			if (++carryTicks > 1500 && getAction() == NONE && onGround())
				startAction(DROP, DROP_LEN); // carried too long: drop it
		} else
			carryTicks = 0;
		// ---- action tick
		if (action != NONE) {
			// The countdown drops first, so the first tick of an action has age 1.
			actionLeft--;
			int age = getActionLen() - actionLeft;
			if (STATIONARY[action])
				getNavigation().stop();
			// A fresh sit (sitRemain 0) that has run 20 ticks may break into a 45% scratch. The
			// remaining sit time is saved so endAction can resume it after SCRATCH.
			if (action == SIT && sitRemain == 0 && age == 20 && !isStaying() && random.nextFloat() < 0.45f) {
				sitRemain = actionLeft;
				startAction(SCRATCH, SCRATCH_LEN);
			} else if (action == POUNCE)
				tickPounce(age);
			else if (action == KAMIKAZE)
				tickKamikaze();
			else if (isAttack(action))
				tickAttack(action, age);
			else if (action == ZOOMIES || action == KEEP_AWAY || action == FLEE)
				tickRunAround(action);
			else if (action == SNAP_EMBER && age == SNAP_JUMP) { // jump
				Vec3 f = Vec3.directionFromRotation(0, getYRot());
				setDeltaMovement(f.x * 0.08, 0.4, f.z * 0.08);
				hasImpulse = true;
				playSound(SoundEvents.FOX_BITE, 0.5f, 1.7f);
			} else if (action == TOSS_PLAY)
				tickToss(age);
			else if (action == EAT && age == 12) { // the crunch: energy and full heat
				energy = Math.min(1, energy + 0.25f);
				entityData.set(HEAT, 5);
				playSound(SoundEvents.GENERIC_EAT, 0.6f, 1.5f);
			} else if ((action == WATCH_OWNER || action == NOTICE) && getOwner() instanceof Player op)
				getLookControl().setLookAt(op, 20, 30);
			else if (action == PUZZLED && age % 16 == 0) { // scan around
				float yaw = getYHeadRot() + (random.nextFloat() - 0.5f) * 140;
				Vec3 d = Vec3.directionFromRotation(0, yaw);
				getLookControl().setLookAt(getX() + d.x * 3, getEyeY(), getZ() + d.z * 3);
			} else if (action == PICKUP && age == PICKUP_AT)
				takeFetchItem();
			else if (action == PICKUP && age > PICKUP_AT + 6)
				actionLeft = 0; // give up
			else if (action == DROP && age == DROP_AT)
				dropCarried();
			else if ((action == RUB || action == PRESENT) && getOwner() instanceof Player op)
				getLookControl().setLookAt(op, 30, 30);
			// The action ends only if it is still the one that began this tick; a handler that
			// started another action, such as SIT turning into SCRATCH, keeps the new one.
			if (actionLeft <= 0 && getAction() == action) {
				if (action == KAMIKAZE)
					explode();
				else
					endAction(true);
			}
		}
		// Bolts are advanced before the skill-action return, so they keep flying during FORM,
		// RECALL, KAMIKAZE and BURST.
		tickBolts();
		// During skill actions the mood, combat, reaction, water, sleep and heat logic below is
		// skipped.
		if (inSkillAction())
			return;
		if (isSummoned()) { // a summoned pet vanishes once it is no longer the current one
			// Checked every 40 ticks; the check itself is delegated to KindleProcedure.
			if (tickCount % 40 == 0 && !KindleProcedure.isCurrentPet(this)) {
				discard();
				return;
			}
		}
		tickMood();
		tickCombatTargets();
		tickReactions();
		// ---- water
		boolean inWater = isInWaterOrBubble();
		// Water wakes the pet, deals 1 drowning damage every 10 ticks and keeps wetTicks at 60 for
		// the shake once it is out.
		if (inWater) {
			if (isSleeping())
				setSleeping(false);
			if (tickCount % 10 == 0)
				hurt(damageSources().drown(), 1f);
			wetTicks = 60;
		}
		// The shake waits until the pet is out of water, on the ground, idle and awake; wetTicks
		// is cleared first so it fires once.
		if (wetTicks > 0 && !inWater && onGround() && getAction() == NONE && !isSleeping()) {
			wetTicks = 0;
			startAction(SHAKE, SHAKE_LEN);
		}
		if (wetTicks > 0)
			wetTicks--;
		// ---- bored sleep
		boolean moving = getDeltaMovement().horizontalDistanceSqr() > 2.5e-4 || !getNavigation().isDone();
		// Standing still counts only when idle, unpetted, awake and without a target; any of these
		// resets the count.
		if (!moving && getAction() == NONE && petT == 0 && !isSleeping() && getTarget() == null) {
			standTicks++;
			// After 25 (roaming) or 45 ticks of standing, a longer cooldown is cut to 8; a tired
			// pet at or below 0.15 energy is left alone.
			if (standTicks > (isRoaming() ? 25 : 45) && activityCooldown > 8 && energy > 0.15f)
				activityCooldown = 8; // standing bored triggers faster activities
		} else
			standTicks = 0;
		if (!isSleeping() && !moving && petT <= 0 && getAction() == NONE && getTarget() == null) {
			idleTicks++;
			// Example: at full energy the pet sleeps after 860 idle ticks; at 0.2 energy after
			// 300.
			if (idleTicks > 160 + 700 * energy && onGround() && !isInWater())
				setSleeping(true);
		} else
			idleTicks = 0;
		// Running is cleared when navigation finishes, except during KAMIKAZE, which keeps the
		// flag set while it steers.
		if (entityData.get(RUNNING) && getNavigation().isDone() && getAction() != KAMIKAZE)
			entityData.set(RUNNING, false);
		// heat decays one point every 80 ticks
		if (getHeat() > 0 && ++heatDecay > 80) {
			// Each hit() zeroes heatDecay, so heat begins to fall only after a pause in fighting.
			heatDecay = 0;
			entityData.set(HEAT, getHeat() - 1);
		}
	}

	/** weather, temperature, night and hostile flags — recomputed every 20 ticks. */
	private void tickMood() {
		// Runs once per 20 ticks and rebuilds the whole mask from scratch, so a bit clears as soon
		// as its condition no longer holds.
		if (tickCount % 20 != 0)
			return;
		BlockPos bp = blockPosition();
		int m = 0;
		if (level().isRainingAt(bp.above()) || level().isRainingAt(bp))
			m |= MOOD_WET;
		if (level().getBiome(bp).value().coldEnoughToSnow(bp) || isInPowderSnow || wasInPowderSnow)
			m |= MOOD_COLD;
		if (level().dimensionType().ultraWarm())
			m |= MOOD_HOT;
		if (!level().isDay() && level().dimensionType().hasSkyLight())
			m |= MOOD_NIGHT;
		// MOOD_ALERT means a living Enemy is within 9 blocks of the bounding box.
		if (!level().getEntitiesOfClass(Mob.class, getBoundingBox().inflate(9), e -> e instanceof Enemy && e.isAlive()).isEmpty())
			m |= MOOD_ALERT;
		entityData.set(MOOD, m);
		// Rain gives an idle, awake pet a 1-in-12 chance per check to shake.
		if ((m & MOOD_WET) != 0 && getAction() == NONE && !isSleeping() && random.nextInt(12) == 0)
			startAction(SHAKE, SHAKE_LEN); // rain → wet shake
	}

	/** creeper flight, lightning startle and idle reactions to the owner. */
	private void tickReactions() {
		// The creeper check runs every 8 ticks. It comes first and interrupts any action and
		// sleep, and the 80-tick fleeCooldown stops it from re-triggering at once.
		if (tickCount % 8 == 0 && fleeCooldown == 0 && !inSkillAction() && getAction() != FLEE) {
			for (Creeper cr : level().getEntitiesOfClass(Creeper.class, getBoundingBox().inflate(8))) {
				// A creeper counts when it is swelling or within 5.5 blocks (30.25 is 5.5
				// squared).
				if (cr.isAlive() && (cr.getSwellDir() > 0 || distanceToSqr(cr) < 30.25)) {
					fleeCooldown = 80;
					setSleeping(false);
					endAction(false);
					fleeFrom = cr.position();
					startAction(FLEE, 50);
					playSound(SoundEvents.FOX_SCREECH, 0.8f, 1.6f);
					return;
				}
			}
		}
		// Every reaction below needs an idle, awake, unpetted pet with no target.
		if (getAction() != NONE || isSleeping() || getTarget() != null || isBeingPetted())
			return;
		// Any lightning bolt within 40 blocks of the bounding box startles the pet, checked every
		// 5 ticks.
		if (tickCount % 5 == 0 && reactCooldown == 0
				&& !level().getEntitiesOfClass(LightningBolt.class, getBoundingBox().inflate(40)).isEmpty()) {
			startle();
			return;
		}
		if (mood(MOOD_ALERT) && growlCooldown == 0 && random.nextInt(40) == 0) {
			growlCooldown = 160 + random.nextInt(200);
			startAction(GROWL, 40);
			playSound(SoundEvents.FOX_AGGRO, 0.6f, 1.5f);
			return;
		}
		// The jukebox scan is costly, so it runs only once every 40 ticks.
		if (--danceCheck <= 0) {
			danceCheck = 40;
			if (jukeboxNearby()) {
				startAction(DANCE, 80);
				return;
			}
		}
		if (!(getOwner() instanceof Player owner))
			return;
		double od2 = distanceToSqr(owner);
		// A greeting needs ROAM mode, an owner 4 to 16 blocks away and in sight. High need sends
		// the pet running to the owner; otherwise it only plays NOTICE.
		if (isRoaming() && greetCooldown == 0 && od2 < 256 && od2 > 16 && getSensing().hasLineOfSight(owner)) {
			greetCooldown = 1200 + random.nextInt(1800);
			if (need > 0.55f)
				greeting = true; // run over to the owner
			else
				startAction(NOTICE, NOTICE_LEN);
			return;
		}
		// A rub needs high need, the owner within 2.6 blocks and standing still, plus a 1-in-160
		// chance per tick.
		if (!isStaying() && rubCooldown == 0 && need > 0.5f && od2 < 6.76
				&& owner.getDeltaMovement().horizontalDistanceSqr() < 1e-3 && random.nextInt(160) == 0) {
			rubCooldown = 700 + random.nextInt(900);
			startAction(RUB, RUB_LEN);
			playSound(SoundEvents.CAT_PURR, 0.7f, 1.4f);
			return;
		}
		// owner came back from far away
		if (od2 > 256)
			ownerFar = 40;
		else if (ownerFar > 0 && od2 < 25) {
			ownerFar = 0;
			// Greets an owner returning to within 5 blocks: HOP when need is above 0.4, otherwise
			// NOTICE.
			startAction(need > 0.4f ? HOP : NOTICE, need > 0.4f ? HOP_LEN : NOTICE_LEN);
			return;
		}
		// An owner swinging within 9 blocks may draw a WATCH_OWNER; curiosity scales the 1.2%
		// per-tick chance.
		if (owner.swinging && od2 < 81 && random.nextFloat() < 0.012f * curiosity && reactCooldown == 0) {
			reactCooldown = 300;
			startAction(WATCH_OWNER, WATCH_OWNER_LEN);
			return;
		}
		// The remaining reactions need the owner within 6 blocks (36 is 6 squared) and
		// reactCooldown at zero.
		if (reactCooldown <= 0 && !(od2 > 36)) {
			// owner eating nearby → beg
			if (owner.isUsingItem() && owner.getUseItem().has(DataComponents.FOOD)) {
				reactCooldown = 80;
				startAction(BEG, 70);
				return;
			}
			// fiery items catch her eye
			ItemStack held = owner.getMainHandItem();
			// Fiery held items within 5 blocks trigger WATCH with a 1-in-30 chance per tick.
			if (od2 < 25 && (held.is(Items.TORCH) || held.is(Items.LANTERN) || held.is(Items.SOUL_TORCH)
					|| held.is(Items.CAMPFIRE) || held.is(Items.FLINT_AND_STEEL) || held.is(Items.FIRE_CHARGE)
					|| held.is(Items.BLAZE_POWDER) || held.is(Items.BLAZE_ROD) || held.is(Items.LAVA_BUCKET)
					|| held.is(Items.MAGMA_CREAM)) && random.nextInt(30) == 0) {
				reactCooldown = 200;
				startAction(WATCH, 80);
				return;
			}
			// An owner sneaking within 3.2 blocks invites play unless the pet is in STAY mode;
			// PLAY_BOW then chains into ZOOMIES in endAction.
			if (owner.isShiftKeyDown() && od2 < 10.24 && !isStaying() && random.nextInt(25) == 0) {
				reactCooldown = 400; // owner crouching: invite play
				startAction(PLAY_BOW, 26);
				return;
			}
			// head tilt when the owner looks at her
			if (tiltCooldown == 0 && getNavigation().isDone() && od2 < 36 && lookingAt(owner, this)) {
				// The tilt needs the pet to be standing with finished navigation and the owner to
				// be looking straight at it.
				tiltCooldown = 120 + random.nextInt(160);
				startAction(random.nextBoolean() ? TILT_L : TILT_R, TILT_LEN);
			}
		}
	}

	/** steering for zoomies, keep-away and flee. */
	private void tickRunAround(int action) {
		// The running flag is re-set every tick of these actions; endAction clears it when they
		// end.
		entityData.set(RUNNING, true);
		// A new destination is chosen every 10 ticks, or sooner once the current path is done.
		if (tickCount % 10 == 0 || getNavigation().isDone()) {
			Vec3 dest;
			if (action == FLEE && fleeFrom != null) { // straight away from the creeper
				Vec3 away = position().subtract(fleeFrom).multiply(1, 0, 1);
				// When the pet stands exactly on the creeper's last position it flees along +X
				// instead of normalising a zero vector.
				away = away.lengthSqr() < 1e-3 ? new Vec3(1, 0, 0) : away.normalize();
				dest = position().add(away.scale(7));
			} else if (action == KEEP_AWAY && getOwner() instanceof Player owner) { // teasing arc-sprint
				Vec3 away = position().subtract(owner.position()).multiply(1, 0, 1);
				away = away.lengthSqr() < 1e-3 ? Vec3.directionFromRotation(0, getYRot()) : away.normalize();
				float arc = (random.nextFloat() - 0.5f) * 1.2f;
				// The arc is a random rotation of up to ±0.6 radians, so the point sits 6.5 blocks
				// from the owner on the pet's side, shifted sideways.
				dest = owner.position().add(away.yRot(arc).scale(6.5));
			} else { // zoomies: random points in a ring around a fixed center
				if (zoomCenter == null)
					zoomCenter = (getOwner() != null && distanceToSqr(getOwner()) < 64) ? getOwner().position() : position();
				float ang = random.nextFloat() * Mth.TWO_PI;
				dest = zoomCenter.add(Mth.cos(ang) * (2.5 + random.nextDouble() * 2),
						0, Mth.sin(ang) * (2.5 + random.nextDouble() * 2));
			}
			// The pet flees at speed 2.0; zoomies and keep-away use 1.85.
			getNavigation().moveTo(dest.x, dest.y, dest.z, action == FLEE ? 2.0 : 1.85);
		}
	}

	/** tosses the carried item up and tries to catch it. */
	private void tickToss(int age) {
		// On age 10 the carried stack is emptied from the hand and spawned as an item just above
		// the head, moving mostly upward.
		if (age == TOSS_AT && isCarrying()) {
			ItemStack st = getCarried().copy();
			setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
			ItemEntity item = new ItemEntity(level(), getX(), getY() + 0.55, getZ(), st);
			Vec3 f = Vec3.directionFromRotation(0, getYRot());
			item.setDeltaMovement(f.x * 0.03, 0.42, f.z * 0.03);
			// A 40-tick pickup delay keeps the item from being collected while it is in the air; a
			// successful catch resets it to 0.
			item.setPickUpDelay(40);
			item.setThrower(this);
			level().addFreshEntity(item);
			tossItem = item;
			playSound(SoundEvents.FOX_SPIT, 0.5f, 1.6f);
		}
		ItemEntity item = tossItem;
		if (item == null || !item.isAlive())
			return;
		getLookControl().setLookAt(item, 40, 80);
		// The catch window opens 6 ticks after release and needs the item falling, below 0.95
		// above the feet and within 1.1 blocks.
		if (age > TOSS_AT + 6 && item.getDeltaMovement().y < 0 && item.getY() < getY() + 0.95
				&& item.distanceToSqr(this) < 1.21) {
			// A 62% chance to catch; the miss branch also drops tossItem, so either way only one
			// check happens.
			if (random.nextFloat() < 0.62f) {
				fetchItem = item;
				tossItem = null;
				item.setPickUpDelay(0);
				takeFetchItem(); // instant catch on contact
				startAction(HOP, HOP_LEN);
			} else { // missed
				tossItem = null;
				startAction(STARTLE, STARTLE_LEN);
			}
		}
	}

	/** playing jukebox within 7 blocks horizontally and 3 vertically */
	private boolean jukeboxNearby() {
		// Scans a 15 × 7 × 15 box (1575 blocks) around the pet for a jukebox holding a record.
		BlockPos center = blockPosition();
		for (BlockPos pos : BlockPos.betweenClosed(center.offset(-7, -3, -7), center.offset(7, 3, 7))) {
			BlockState st = level().getBlockState(pos);
			if (st.is(Blocks.JUKEBOX) && st.getValue(JukeboxBlock.HAS_RECORD))
				return true;
		}
		return false;
	}

	/** jumps and cries out; half the time sleeps through it. */
	public void startle() {
		if (inSkillAction())
			return;
		// A sleeping pet ignores the startle half the time and keeps sleeping.
		if (isSleeping() && random.nextBoolean())
			return;
		setSleeping(false);
		// The 60-tick reactCooldown keeps a second startle from lightning in the same storm from
		// following at once.
		reactCooldown = 60;
		endAction(false);
		startAction(STARTLE, STARTLE_LEN);
		setDeltaMovement(getDeltaMovement().add(0, 0.3, 0));
		playSound(SoundEvents.FOX_SCREECH, 0.35f, 1.9f);
	}

	/**
	 * True when the player's view direction is within about 12.8° (dot > 0.975) of the line from
	 * the eyes to a point 0.35 above the pet's feet; very close players (under 0.1) never count.
	 */
	private static boolean lookingAt(Player player, KozEntity koz) {
		Vec3 view = player.getViewVector(1);
		Vec3 to = koz.position().add(0, 0.35, 0).subtract(player.getEyePosition());
		double d = to.length();
		return d > 0.1 && view.dot(to.scale(1 / d)) > 0.975;
	}

	private void tickPounce(int age) {
		// Without a stored direction the pounce goes straight ahead along the current yaw.
		Vec3 dir = pounceDir != null ? pounceDir : Vec3.directionFromRotation(0, getYRot());
		// During the 24 crouch ticks the pet stays put and turns body and head toward the leap
		// direction.
		if (age < POUNCE_CROUCH) {
			getNavigation().stop();
			getLookControl().setLookAt(getX() + dir.x * 3, getY() + 0.2, getZ() + dir.z * 3);
			// atan2(z, x) minus 90° turns a direction vector into Minecraft yaw.
			setYRot((float) (Mth.atan2(dir.z, dir.x) * Mth.RAD_TO_DEG) - 90f);
			yBodyRot = getYRot();
		} else if (age == POUNCE_CROUCH) {
			// The leap fires once at age 24; hasImpulse makes the new velocity take effect right
			// away.
			setDeltaMovement(dir.x * 0.42, 0.36, dir.z * 0.42);
			hasImpulse = true;
		} else if (age > POUNCE_CROUCH + 4 && onGround()) {
			// Waiting 4 ticks after the leap keeps the take-off tick from counting as a landing; a
			// clumsiness of 1 gives a 28% faceplant.
			if (random.nextFloat() < 0.28f * clumsiness) { // clumsy landing
				// Ending the pounce as interrupted skips the cooldown and follow-ups, so FACEPLANT
				// runs next.
				endAction(false);
				startAction(FACEPLANT, FACEPLANT_LEN);
				playSound(SoundEvents.FOX_HURT, 0.3f, 2);
			} else
				endAction(true);
		}
	}

	/**
	 * Detonates with no stored target, on touching any non-ally, or on coming within 1.3 blocks of
	 * the target; otherwise it keeps steering.
	 */
	private void tickKamikaze() {
		Vec3 bt = boomTarget;
		if (bt == null) {
			explode();
			return;
		}
		// The bounding box grown by 0.35 is the contact zone for an early detonation.
		for (LivingEntity hit : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(0.35)))
			if (!ally(hit) && hit.isAlive()) {
				explode();
				return;
			}
		if (position().distanceToSqr(bt) < 1.69) {
			explode();
			return;
		}
		// Repaths every 10 ticks. When no path is found and navigation is idle, it pushes the move
		// control straight at the target and hops when blocked on the ground.
		if (--repath <= 0) {
			repath = 10;
			if (!getNavigation().moveTo(bt.x, bt.y, bt.z, 1.9) && getNavigation().isDone()) {
				Vec3 d = bt.subtract(position()).multiply(1, 0, 1).normalize();
				getMoveControl().setWantedPosition(bt.x, bt.y, bt.z, 1.9);
				if (horizontalCollision && onGround())
					setDeltaMovement(d.x * 0.2, 0.42, d.z * 0.2);
			}
		}
		entityData.set(RUNNING, true);
	}

	/**
	 * Runs each server tick before the reactions, so a target picked here also blocks the owner
	 * reactions in the same tick.
	 */
	private void tickCombatTargets() {
		// drop invalid targets, defend the owner and join its fights
		LivingEntity tgt = getTarget();
		// A target is dropped when it dies, becomes an ally, goes beyond 24 blocks (576 is 24
		// squared), or is a creative or spectator player.
		if (tgt != null && (!tgt.isAlive() || ally(tgt) || distanceToSqr(tgt) > 576 || tgt instanceof Player p && (p.isCreative() || p.isSpectator()))) {
			setTarget(null);
			oneShot = false;
		}
		if (getOwner() instanceof LivingEntity owner) {
			LivingEntity by = owner.getLastHurtByMob();
			// Comparing timestamps makes each new owner injury count once; the owner's attacker is
			// taken within 20 blocks even when a target already exists.
			if (by != null && owner.getLastHurtByMobTimestamp() != ownerHurtByStamp) {
				ownerHurtByStamp = owner.getLastHurtByMobTimestamp();
				if (!ally(by) && by.isAlive() && distanceToSqr(by) < 400) {
					setTarget(by);
					oneShot = false;
				}
			}
			LivingEntity hit = owner.getLastHurtMob();
			if (hit != null && owner.getLastHurtMobTimestamp() != ownerHurtStamp) {
				ownerHurtStamp = owner.getLastHurtMobTimestamp();
				// A mob the owner struck is taken only within 16 blocks and only if no target
				// exists; oneShot makes the pet let go after one landed hit.
				if (!ally(hit) && hit.isAlive() && getTarget() == null && distanceToSqr(hit) < 256) {
					setTarget(hit);
					oneShot = true;
				}
			}
		}
		LivingEntity now = getTarget();
		// Mirrors the target into synced data for the client.
		entityData.set(TARGET_ID, now == null ? -1 : now.getId());
		if (now != null && isSleeping())
			setSleeping(false);
	}

	/**
	 * Rejects allies here, so no code path, including vanilla goals, can aim the pet at one.
	 */
	@Override
	public void setTarget(@Nullable LivingEntity target) {
		if (target != null && ally(target))
			return; // never target an ally
		super.setTarget(target);
	}

	// ---- attacks
	public void attack(int action) { // server entry; renderer follows synced ACTION
		int actionLen = switch (action) {
			case ATK_CLAW -> CLAW_LEN;
			case ATK_TAIL -> TAIL_LEN;
			case ATK_POUNCE -> APOUNCE_LEN;
			case ATK_SPIT -> SPIT_LEN;
			case ATK_BREATH -> BREATH_LEN;
			case ATK_SPIN -> SPIN_LEN;
			default -> SPIN_LEN;
		};
		startAction(action, actionLen);
	}

	private void tickAttack(int action, int age) {
		LivingEntity t = getTarget();
		// Spin and tail are radial, so only the aimed attacks make the head follow the target.
		if (t != null && action != ATK_SPIN && action != ATK_TAIL)
			getLookControl().setLookAt(t, 40, 40);
		if (t != null && (action == ATK_CLAW || action == ATK_BREATH || action == ATK_SPIT)) {
			double dx = t.getX() - getX(), dz = t.getZ() - getZ();
			float want = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90f;
			// Aimed attacks turn the body by at most 25° per tick toward the target.
			setYRot(Mth.approachDegrees(getYRot(), want, 25));
			yBodyRot = getYRot();
		}
		switch (action) {
			case ATK_CLAW -> {
				// The claw lands on age 6 only if the target is within 2.4 blocks plus half its
				// width.
				if (age == 6 && t != null && distanceTo(t) < 2.4f + t.getBbWidth() * 0.5f)
					hit(t, 3, 2, 0.3);
			}
			case ATK_TAIL -> {
				if (age == 9) {
					// The tail sweep hits every non-ally in a box 2.3 blocks wide and 0.6 high
					// around the pet on age 9.
					for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(2.3, 0.6, 2.3)))
						if (!ally(e) && e.isAlive())
							hit(e, 2.5f, 1, 0.7);
				}
			}
			case ATK_POUNCE -> {
				if (age == 6 && t != null) {
					Vec3 d = t.position().subtract(position());
					double h = Math.max(0.1, d.horizontalDistance());
					// Leap speed grows with distance and is capped: 4 blocks gives 0.58, and 6
					// blocks would give 0.78 but is capped to 0.75.
					double sp = Math.min(0.75, 0.18 + h * 0.1);
					setDeltaMovement(d.x / h * sp, 0.36, d.z / h * sp);
					hasImpulse = true;
				} else if (age > 6 && age < 24 && t != null && getBoundingBox().inflate(0.35).intersects(t.getBoundingBox())
						&& actionLeft > 0) {
					hit(t, 4, 2, 0.5);
					// On contact the remaining time is cut to at most 6 ticks, so the landing
					// recovers quickly.
					actionLeft = Math.min(actionLeft, 6);
				}
			}
			case ATK_SPIT -> {
				for (int f : SPIT_FRAMES)
					if (age == f && t != null)
						spit(t);
			}
			case ATK_BREATH -> {
				// Breath pulses every 3 ticks from age 6 to 24, seven pulses in all; each hits
				// non-allies within 4.5 blocks in a cone of about 39° (dot > 0.78) around the head
				// direction.
				if (age >= 6 && age <= 24 && age % 3 == 0) {
					Vec3 eye = position().add(0, 0.45, 0);
					Vec3 fwd = Vec3.directionFromRotation(0, getYHeadRot());
					for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(4.5))) {
						if (ally(e) || !e.isAlive())
							continue;
						Vec3 to = e.position().add(0, e.getBbHeight() * 0.5, 0).subtract(eye);
						double dist = to.length();
						if (dist < 4.5 && to.normalize().dot(fwd) > 0.78)
							hit(e, 1.3f, 3, 0);
					}
					if (age == 6)
						playSound(SoundEvents.BLAZE_SHOOT, 0.6f, 1.5f);
				}
			}
			case ATK_SPIN -> {
				if (age == 10) {
					for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(3.0, 1.0, 3.0)))
						if (!ally(e) && e.isAlive()) {
							hit(e, 5, 3, 0.9);
						}
					entityData.set(HEAT, 0); // empties on spin
					playSound(SoundEvents.FIRECHARGE_USE, 0.9f, 1.2f);
				}
			}
		}
	}

	/**
	 * Knockback and heat apply only when the hurt call succeeds, so blocked or immune hits give no
	 * heat.
	 */
	private void hit(LivingEntity target, float dmg, float fire, double kb) {
		if (target.hurt(damageSources().mobAttack(this), dmg)) {
			if (fire > 0)
				target.igniteForSeconds(fire);
			if (kb > 0) {
				Vec3 d = target.position().subtract(position());
				target.knockback(kb, -d.x, -d.z);
			}
			// Heat rises by one per successful hit, up to 5, and the decay counter restarts.
			entityData.set(HEAT, Math.min(5, getHeat() + 1));
			heatDecay = 0;
			// oneShot clears only when the hit lands on the current target, so radial hits on
			// bystanders keep it.
			if (oneShot && target == getTarget()) {
				oneShot = false;
				setTarget(null);
			}
		}
	}

	private void spit(LivingEntity target) {
		Bolt bolt = new Bolt();
		bolt.pos = position().add(0, 0.42, 0).add(Vec3.directionFromRotation(0, getYHeadRot()).scale(0.4));
		bolt.target = target;
		// Bolts start 0.4 ahead of the mouth and fly at 0.8 blocks per tick toward the target's
		// mid-height.
		bolt.vel = target.position().add(0, target.getBbHeight() * 0.5, 0).subtract(bolt.pos).normalize().scale(0.8);
		bolts.add(bolt);
		playSound(SoundEvents.FIRECHARGE_USE, 0.35f, 2.0f);
	}

	private void tickBolts() {
		Iterator<Bolt> it = bolts.iterator();
		while (it.hasNext()) {
			Bolt b = it.next();
			b.age++;
			if (b.target.isAlive()) {
				Vec3 want = b.target.position().add(0, b.target.getBbHeight() * 0.5, 0).subtract(b.pos).normalize().scale(0.8);
				// Each tick the velocity moves 15% toward the ideal heading, so bolts curve rather
				// than snap onto moving targets; a dead target leaves the bolt flying straight.
				b.vel = b.vel.lerp(want, 0.15);
			}
			b.pos = b.pos.add(b.vel);
			// A bolt hits when it enters the target's box grown by 0.3. Otherwise it is dropped
			// after 30 ticks or when it enters a block with a collision shape.
			if (b.target.isAlive() && b.target.getBoundingBox().inflate(0.3).contains(b.pos)) {
				hit(b.target, 2, 3, 0.15);
				it.remove();
			} else if (b.age > 30 || !level().getBlockState(BlockPos.containing(b.pos)).getCollisionShape(level(), BlockPos.containing(b.pos)).isEmpty())
				it.remove();
		}
	}

	private void clientTick() {
		sleepO = sleep;
		petO = pet;
		runO = run;
		// Sleep blends in at 0.035 per tick (about 29 ticks) and out at 0.07 (about 15), so the
		// pet wakes faster than it settles.
		sleep = approach(sleep, isSleeping() ? 1 : 0, isSleeping() ? 0.035f : 0.07f);
		pet = approach(pet, isBeingPetted() ? 1 : 0, isBeingPetted() ? 0.2f : 0.08f);
		// The run pose needs both the synced flag and real leg movement above 0.2.
		run = approach(run, isRunning() && walkAnimation.speed() > 0.2f ? 1 : 0, 0.1f);
		double vy = getY() - yo;
		// FORM is excluded so the summon arrival does not play the jump or fall poses.
		boolean air = !onGround() && !isInWater() && getAction() != FORM;
		upO = up;
		fallO = fall;
		landO = land;
		up = approach(up, air && vy > 0.04 ? 1 : 0, air ? 0.34f : 0.2f);
		fall = approach(fall, air && vy < -0.06 ? 1 : 0, air ? 0.25f : 0.3f);
		if (air)
			airTicks++;
		else {
			// More than 3 airborne ticks count as a real landing; land then fades at 0.16 per
			// tick, about 7 ticks.
			if (airTicks > 3)
				land = 1; // just landed
			airTicks = 0;
		}
		land = approach(land, 0, 0.16f);
		gloomO = gloom;
		gloom = approach(gloom, (mood(MOOD_WET) || mood(MOOD_COLD)) && getAction() == NONE ? 1 : 0, 0.04f); // shiver-lerp
		int a = getAction();
		// actionAge restarts whenever the synced action changes, including a change back to NONE.
		if (a != lastAction) {
			lastAction = a;
			actionAge = 0;
		} else
			actionAge++;
		for (int i = 0; i < ACTIONS; i++) {
			actWO[i] = actW[i];
			// Attacks blend in at 0.3 per tick against 0.14 for other actions; fading out uses 75%
			// of that step.
			float s = isAttack(i) ? 0.3f : 0.14f;
			actW[i] = approach(actW[i], i == a && a != NONE ? 1 : 0, i == a ? s : s * 0.75f);
		}
		face.tick(this);
		int m = getMode();
		// The -1 start value keeps the icon from showing on the first client tick, when
		// lastModeSeen is first filled.
		if (lastModeSeen >= 0 && m != lastModeSeen) {
			modeIconTicks = ICON_TICKS;
			modeIconMode = m;
		}
		// An emote is rolled only on an action's first client tick and only when no icon is
		// showing.
		if (actionAge == 0 && a != NONE && modeIconTicks <= 0) {
			int em = emoteFor(a, random);
			if (em >= 0) {
				modeIconTicks = 50;
				modeIconMode = em;
			}
		}
		// petting sometimes shows a heart
		if (isBeingPetted() && !petIconShown && modeIconTicks <= 0 && random.nextFloat() < 0.4f) {
			// The heart lasts 50 ticks and is rolled only on the tick petting begins; petIconShown
			// tracks the previous tick's state.
			modeIconTicks = ICON_TICKS - 20;
			modeIconMode = ICON_HEART;
		}
		petIconShown = isBeingPetted();
		lastModeSeen = m;
		if (modeIconTicks > 0)
			modeIconTicks--;
	}

	private int lastModeSeen = -1;

	/** action → emote icon; -1 = none. */
	private static int emoteFor(int action, RandomSource r) {
		// Returns an ICON_ constant or -1; some actions roll the random source, so an emote may
		// appear only part of the time.
		return switch (action) {
			case STARTLE, FLEE -> ICON_EXCLAIM;
			case DIZZY -> ICON_QUESTION;
			case TRIP, FACEPLANT -> ICON_SWEAT;
			case EAT -> r.nextFloat() < 0.6f ? ICON_HEART : -1;
			case NOT_NOW -> ICON_DOTS;
			case TILT_L, TILT_R -> r.nextFloat() < 0.35f ? ICON_QUESTION : -1;
			case GROWL -> r.nextFloat() < 0.4f ? ICON_EXCLAIM : -1;
			case PRESENT -> r.nextFloat() < 0.5f ? ICON_HEART : -1;
			case NOTICE -> r.nextFloat() < 0.5f ? ICON_EXCLAIM : ICON_HEART;
			case RUB -> r.nextFloat() < 0.6f ? ICON_HEART : -1;
			case PUZZLED -> ICON_QUESTION;
			case KEEP_AWAY -> ICON_NOTE;
			case DANCE -> ICON_NOTE;
			default -> -1;
		};
	}

	/**
	 * Moves v toward target by at most step and never overshoots, landing exactly on target.
	 */
	private static float approach(float v, float target, float step) {
		return v < target ? Math.min(target, v + step) : Math.max(target, v - step);
	}

	// ---- interaction
	/** items she eats as fuel. */
	public static boolean isFuel(ItemStack stack) {
		// Used both for hand feeding in mobInteract and for items picked up in takeFetchItem.
		return stack.is(Items.COAL) || stack.is(Items.CHARCOAL) || stack.is(Items.BLAZE_POWDER)
				|| stack.is(Items.FIRE_CHARGE) || stack.is(Items.MAGMA_CREAM);
	}

	/**
	 * Main hand only. Fuel always feeds. An empty hand may be refused, may ask for the carried
	 * item, or pets the pet; any other held item passes.
	 */
	public InteractionResult mobInteract(Player player, InteractionHand hand) {
		ItemStack held = player.getItemInHand(hand);
		// Skill actions ignore all interaction.
		if (hand != InteractionHand.MAIN_HAND || inSkillAction())
			return InteractionResult.PASS;
		if (isFuel(held)) {
			// Eating again while already in EAT does nothing on the server, but the client still
			// reports success.
			if (!level().isClientSide && getAction() != EAT) {
				if (!player.getAbilities().instabuild)
					held.shrink(1);
				if (!isTame())
					tame(player); // feeding tames
				setSleeping(false);
				endAction(false);
				need = Math.max(0, need - 0.25f);
				startAction(EAT, EAT_LEN);
			}
			return InteractionResult.sidedSuccess(level().isClientSide);
		}
		if (!held.isEmpty())
			return InteractionResult.PASS; // petting needs an empty hand
		// The client reports success without knowing the outcome; all decisions below are made on
		// the server.
		if (level().isClientSide)
			return InteractionResult.sidedSuccess(true);
		// interrupted while busy and content: refuses
		if (entityData.get(PET) == 0 && player == getOwner() && !isSleeping()) {
			// A refusal applies only to the owner at the start of a petting (PET 0) while the pet
			// is awake.
			int a = getAction();
			boolean busy = a == DIG || a == SNIFF || a == PLAY_CHASE || a == WATCH || a == SNAP_EMBER
					|| a == TOSS_PLAY || a == ZOOMIES;
			// Refuses during petRefuse; otherwise a busy, content pet (need below 0.35) refuses
			// 55% of the time.
			if (petRefuse > 0 || busy && need < 0.35f && random.nextFloat() < 0.55f) {
				// Refusal is not restarted over an ongoing NOT_NOW, TRIP or FACEPLANT, but the
				// click still returns SUCCESS.
				if (a != NOT_NOW && a != TRIP && a != FACEPLANT) {
					if (busy)
						endAction(false);
					startAction(NOT_NOW, NOTNOW_LEN);
				}
				return InteractionResult.SUCCESS;
			}
		}
		// owner asks for the carried item
		if (isCarrying() && player == getOwner() && getAction() != DROP) {
			// When the owner asks, the pet drops the carried item instead of being petted.
			endAction(false);
			startAction(DROP, DROP_LEN);
			return InteractionResult.SUCCESS;
		}
		// Petting tames an untamed pet as well, just as feeding does.
		if (!isTame())
			tame(player);
		// The variant is chosen only when petting starts; clicks that refresh an ongoing petting
		// keep it.
		boolean fresh = entityData.get(PET) == 0;
		if (fresh) {
			int v;
			if (isSleeping())
				v = PV_SLEEPY;
			else if (getAction() == FLOP || getAction() == ROLL) {
				v = PV_BELLY; // already on her back: belly rub
			} else {
				float r = random.nextFloat();
				// The shares are 38% nuzzle, 20% belly, 20% hops and 22% melt; a roll of 0.5 gives
				// PV_BELLY.
				v = r < 0.38f ? PV_NUZZLE : r < 0.58f ? PV_BELLY : r < 0.78f ? PV_HOPS : PV_MELT;
			}
			entityData.set(PET_VAR, v);
		}
		if (isSleeping() && getPetVariant() != PV_SLEEPY) // only sleepy petting keeps her asleep
			setSleeping(false);
		// FLOP and ROLL keep running under petting; any other action is interrupted.
		if (getAction() != FLOP && getAction() != ROLL)
			endAction(false);
		idleTicks = 0;
		petter = player;
		getNavigation().stop();
		entityData.set(PET, PET_TICKS);
		// Purrs are throttled to one per 22 ticks however fast the clicks come.
		if (tickCount - lastPurr > 22) {
			lastPurr = tickCount;
			playSound(SoundEvents.CAT_PURR, 0.9f, 1.35f + random.nextFloat() * 0.15f);
		}
		return InteractionResult.sidedSuccess(level().isClientSide);
	}

	// ---- event listeners
	public static void onGameEvent(VanillaGameEvent event) {
		// Only events caused by a player on a server level are handled.
		if (!(event.getCause() instanceof Player player) || !(event.getLevel() instanceof ServerLevel level))
			return;
		var ev = event.getVanillaEvent();
		if (ev.is(GameEvent.BLOCK_PLACE)) { // owner placed a block: maybe go inspect it
			Vec3 at = event.getEventPosition();
			// Only the placing player's own awake pets within a 10-block cube may go inspect;
			// curiosity scales the 45% chance.
			for (KozEntity koz : level.getEntitiesOfClass(KozEntity.class, new AABB(at, at).inflate(10)))
				if (koz.getOwner() == player && !koz.isSleeping() && koz.getRandom().nextFloat() < 0.45f * koz.curiosity)
					koz.inspectPos = BlockPos.containing(at);
		}
		if (!ev.is(GameEventTags.VIBRATIONS))
			return;
		// Sneaking players' quiet vibrations are ignored.
		if (player.isSteppingCarefully() && ev.is(GameEventTags.IGNORE_VIBRATIONS_SNEAKING))
			return;
		Vec3 at = event.getEventPosition();
		for (KozEntity koz : level.getEntitiesOfClass(KozEntity.class, new AABB(at, at).inflate(10))) {
			// The cube query is narrowed to a 10-block sphere; petted sleepers stay asleep.
			if (koz.isSleeping() && !koz.isBeingPetted() && koz.distanceToSqr(at) <= 100)
				koz.setSleeping(false);
		}
	}

	/**
	 * Every pet within a 20-block cube of a detonation is startled unless it is in BURST.
	 */
	public static void onExplosion(ExplosionEvent.Detonate event) {
		if (!(event.getLevel() instanceof ServerLevel level))
			return;
		Vec3 center = event.getExplosion().center();
		for (KozEntity koz : level.getEntitiesOfClass(KozEntity.class, new AABB(center, center).inflate(20))) {
			if (koz.getAction() != BURST)
				koz.startle();
		}
	}

	// ---- combat plumbing
	@Override
	public boolean hurt(DamageSource source, float amount) {
		if (inSkillAction() && getAction() != KAMIKAZE)
			return false; // skill actions are untouchable, except the charge
		if (!level().isClientSide) {
			// Any hurt attempt on the server wakes the pet and interrupts non-attack actions, even
			// before vanilla decides whether damage applies.
			if (isSleeping())
				setSleeping(false);
			if (!isAttack(getAction()) && getAction() != KAMIKAZE)
				endAction(false); // flinch
		}
		boolean r = super.hurt(source, amount);
		// Retaliates against the living source only when damage actually landed and the source is
		// not an ally.
		if (r && !level().isClientSide && source.getEntity() instanceof LivingEntity a && !ally(a)) {
			setTarget(a);
			oneShot = false;
		}
		return r;
	}

	@Override
	public void die(DamageSource source) {
		super.die(source);
		// Only summoned pets report their death, and only when the owner is a player.
		if (!level().isClientSide && isSummoned() && getOwner() instanceof Player o)
			KindleProcedure.onDied(o);
	}

	@Override
	protected void tickDeath() {
		// lie dead a little longer, then vanish
		++this.deathTime;
		// The body is removed after 24 ticks; renderScale already shrinks it to zero by tick 22.
		if (this.deathTime >= 24 && !this.level().isClientSide && !this.isRemoved())
			this.remove(Entity.RemovalReason.KILLED);
	}

	/**
	 * Claims movement, look and jump during skill actions so no other goal moves the pet; during
	 * KAMIKAZE it keeps the head on the charge target.
	 */
	private class SkillLockGoal extends Goal {
		SkillLockGoal() {
			setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
		}

		public boolean canUse() {
			return inSkillAction();
		}

		public void tick() {
			if (getAction() == KAMIKAZE && boomTarget != null) {
				Vec3 t = boomTarget;
				getLookControl().setLookAt(t.x, t.y + 0.3, t.z);
			}
		}
	}

	/**
	 * Holds the pet in place while it sleeps or is petted, unless it has a target; an awake pet
	 * looks at the player who last petted it.
	 */
	private class StayStillGoal extends Goal {
		StayStillGoal() {
			setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
		}

		public boolean canUse() {
			return (isSleeping() || isBeingPetted()) && getTarget() == null;
		}

		public void start() {
			getNavigation().stop();
		}

		public void tick() {
			getNavigation().stop();
			Player p = petter;
			if (!isSleeping() && p != null && p.isAlive())
				getLookControl().setLookAt(p, 30, 30);
		}
	}

	/**
	 * Follows the owner, running when far and teleporting when very far; it also carries out the
	 * greeting run in ROAM mode.
	 */
	private class FollowOwnerRunGoal extends Goal {
		/**
		 * Follow starts beyond 6 blocks and stops within 2.4; beyond 9 it runs, and beyond 24 it
		 * teleports.
		 */
		private static final double START = 6.0;
		private static final double STOP = 2.4;
		private static final double RUN = 9.0;
		private static final double TELEPORT = 24.0;
		private int repath;

		FollowOwnerRunGoal() {
			setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
		}

		public boolean canUse() {
			LivingEntity o = getOwner();
			if (o == null || o.isSpectator() || isStaying() || inLockedAction())
				return false;
			// A greeting runs even in ROAM mode and at any distance.
			if (greeting)
				return true;
			return !isRoaming() && distanceToSqr(o) > START * START;
		}

		public boolean canContinueToUse() {
			LivingEntity o = getOwner();
			if (o == null || isStaying())
				return false;
			// A greeting continues until the pet is within 1.8 blocks (3.24 is 1.8 squared).
			if (greeting)
				return distanceToSqr(o) > 3.24;
			return !isRoaming() && !getNavigation().isDone() && distanceToSqr(o) > 5.76;
		}

		public void start() {
			repath = 0;
			// Starting to follow interrupts the current action, but skill actions cannot be
			// interrupted this way.
			endAction(false);
		}

		public void stop() {
			getNavigation().stop();
			entityData.set(RUNNING, false);
			LivingEntity o = getOwner();
			// Only a greeting that reaches 1.8 blocks ends in a rub; one whose owner is gone or
			// beyond 30 blocks is cancelled, and any other stop keeps the flag for the next
			// attempt.
			if (greeting && o != null && distanceToSqr(o) <= 3.24) { // arrived: nuzzle
				greeting = false;
				startAction(RUB, RUB_LEN);
				playSound(SoundEvents.CAT_PURR, 0.8f, 1.4f);
			} else if (greeting && (o == null || distanceToSqr(o) > 900))
				greeting = false;
		}

		public void tick() {
			LivingEntity o = getOwner();
			if (o == null)
				return;
			if (isRoaming() && !greeting)
				return;
			getLookControl().setLookAt(o, 10, getMaxHeadXRot());
			double d = distanceTo(o);
			// Teleporting is skipped while roaming, so a greeting across a long distance stays on
			// foot.
			if (d > TELEPORT && !isRoaming()) {
				tryToTeleportToOwner();
				return;
			}
			boolean running = d > RUN;
			entityData.set(RUNNING, running);
			if (--repath <= 0) {
				// Repaths every 8 ticks, adjusted for goal tick rate.
				repath = adjustedTickDelay(8);
				boolean ok = getNavigation().moveTo(o, running ? 1.75 : 1.0);
				Path path = getNavigation().getPath();
				// An unreachable owner more than 4 blocks away triggers PUZZLED, at most once per
				// 400 ticks.
				if ((!ok || path == null || !path.canReach()) && d > 4 && puzzleCooldown == 0) { // can't reach the owner
					puzzleCooldown = 400;
					startAction(PUZZLED, PUZZLED_LEN);
				}
			}
		}
	}

	/**
	 * In ROAM mode it walks to random land spots, usually slowly and 20% of the time faster.
	 */
	private class RoamGoal extends Goal {
		private int wait = 40;

		RoamGoal() {
			setFlags(EnumSet.of(Flag.MOVE));
		}

		public boolean canUse() {
			// The wait counter drops only while the other conditions hold, so it pauses during
			// actions and sleep.
			if (isRoaming() && getAction() == NONE && !isSleeping() && --wait <= 0) {
				wait = 60 + random.nextInt(160);
				// Picks a land position up to 14 blocks away horizontally and 5 vertically; when
				// none is found the goal waits for the next attempt.
				Vec3 p = LandRandomPos.getPos(KozEntity.this, 14, 5);
				if (p == null)
					return false;
				return getNavigation().moveTo(p.x, p.y, p.z, random.nextFloat() < 0.2f ? 1.4 : 0.9);
			}
			return false;
		}

		public boolean canContinueToUse() {
			// Any action interrupts the roaming walk.
			return !getNavigation().isDone() && getAction() == NONE && isRoaming();
		}
	}

	@Override
	public boolean canBeLeashed() {
		return false;
	}

	/** immune to fire, and to explosions caused by the owner */
	@Override
	public boolean isInvulnerableTo(DamageSource source) {
		// Fire of any kind never hurts the pet; explosions hurt it only when their causing entity
		// is not its owner.
		return source.is(DamageTypeTags.IS_FIRE)
				|| source.is(DamageTypeTags.IS_EXPLOSION) && getOwner() != null && source.getEntity() == getOwner()
				|| super.isInvulnerableTo(source);
	}

	@Override
	public boolean fireImmune() {
		return true;
	}

	@Override
	public boolean displayFireAnimation() {
		return false;
	}

	// ---- fetching
	private void takeFetchItem() {
		// Called at PICKUP age 8 and for a toss catch. fetchItem is cleared first, so a given item
		// is tried once.
		ItemEntity item = fetchItem;
		fetchItem = null;
		// The item must still exist, be non-empty, be within 2.2 blocks (4.84 is 2.2 squared), and
		// the mouth must be free.
		if (item != null && item.isAlive() && !item.getItem().isEmpty() && !isCarrying()
				&& !(item.distanceToSqr(this) > 4.84)) {
			// Fuel is eaten one item at a time; the item entity is removed only when its stack
			// runs out.
			if (isFuel(item.getItem())) { // fuel gets eaten instead of carried
				item.getItem().shrink(1);
				if (item.getItem().isEmpty())
					item.discard();
				fetchItem = null;
				endAction(false);
				startAction(EAT, EAT_LEN);
				return;
			}
			// Records whether the owner threw the item; it is false when the pet has no owner.
			fromOwner = item.getOwner() == getOwner() && getOwner() != null;
			setItemSlot(EquipmentSlot.MAINHAND, item.getItem().copy());
			// A guaranteed drop means the carried stack falls if the pet dies.
			setGuaranteedDrop(EquipmentSlot.MAINHAND);
			take(item, item.getItem().getCount());
			item.discard();
			carryTicks = 0;
			// A pickup cuts the remaining time to at most 6 ticks; a failed one cuts it to 3.
			actionLeft = Math.min(actionLeft, 6);
			playSound(SoundEvents.FOX_BITE, 0.5f, 1.6f);
			return;
		}
		actionLeft = Math.min(actionLeft, 3);
	}

	void dropCarried() {
		ItemStack st = getCarried();
		if (st.isEmpty())
			return;
		Vec3 dir = Vec3.directionFromRotation(0, getYHeadRot());
		// Within 4 blocks of the owner the item is dropped toward the owner rather than along the
		// head direction.
		if (getOwner() instanceof Player owner && distanceToSqr(owner) < 16)
			dir = owner.position().subtract(position()).multiply(1, 0, 1).normalize(); // drop toward the owner
		ItemEntity item = new ItemEntity(level(), getX() + dir.x * 0.45, getY() + 0.25, getZ() + dir.z * 0.45, st.copy());
		item.setDeltaMovement(dir.x * 0.08, 0.12, dir.z * 0.08);
		// A 10-tick pickup delay keeps the drop from being grabbed again at once.
		item.setPickUpDelay(10);
		item.setThrower(this);
		level().addFreshEntity(item);
		setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
		carryTicks = 0;
		fromOwner = false;
		// A drop within 3.5 blocks of the owner lowers need by 0.3.
		if (getOwner() instanceof Player owner && distanceToSqr(owner) < 12.25)
			need = Math.max(0, need - 0.3f);
		playSound(SoundEvents.ITEM_PICKUP, 0.4f, 1.2f);
	}

	public boolean canHoldItem(ItemStack stack) {
		return false;
	}

	void setZoomCenter(@Nullable Vec3 c) {
		zoomCenter = c;
	}

	void setRunning(boolean r) {
		entityData.set(RUNNING, r);
	}

	// ---- persistence
	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		// Only these values persist. Actions, cooldowns, heat, carry timers and bolts start fresh
		// on load.
		super.addAdditionalSaveData(tag);
		tag.putBoolean("KozSleeping", isSleeping());
		tag.putFloat("KozEnergy", energy);
		tag.putInt("KozMode", getMode());
		tag.putFloat("KozCur", curiosity);
		tag.putFloat("KozPlay", playfulness);
		tag.putFloat("KozClumsy", clumsiness);
		tag.putFloat("KozNeed", need);
		tag.putBoolean("KozSummoned", isSummoned());
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		// Writes the synced flag directly, so loading does not run setSleeping's side effects such
		// as stopping navigation or the wake stretch.
		entityData.set(SLEEPING, tag.getBoolean("KozSleeping"));
		// A missing energy key keeps the default of 1.
		if (tag.contains("KozEnergy"))
			energy = tag.getFloat("KozEnergy");
		// A missing mode key reads as 0, which is MODE_FOLLOW.
		entityData.set(MODE, tag.getInt("KozMode"));
		// All four trait values are read only when the curiosity key exists; otherwise the rolled
		// traits and default need stay.
		if (tag.contains("KozCur")) {
			curiosity = tag.getFloat("KozCur");
			playfulness = tag.getFloat("KozPlay");
			clumsiness = tag.getFloat("KozClumsy");
			need = tag.getFloat("KozNeed");
		}
		entityData.set(SUMMONED, tag.getBoolean("KozSummoned"));
	}

	// ---- inert overrides
	public boolean isFood(ItemStack stack) {
		// Returns false for every stack; feeding goes through isFuel in mobInteract instead.
		return false;
	}

	@Override
	@Nullable
	public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob other) {
		return null;
	}

	@Override
	public boolean canMate(Animal other) {
		return false;
	}

	@Override
	public boolean removeWhenFarAway(double distance) {
		// The pet is never despawned for being far from players.
		return false;
	}

	@Nullable
	@Override
	protected SoundEvent getAmbientSound() {
		if (isSleeping())
			return SoundEvents.FOX_SLEEP;
		// One ambient sound in three is a fox call; the rest are fire crackles.
		return random.nextInt(3) == 0 ? SoundEvents.FOX_AMBIENT : SoundEvents.FIRE_AMBIENT;
	}

	public int getAmbientSoundInterval() {
		return isSleeping() ? 60 : 160;
	}

	@Override
	protected SoundEvent getHurtSound(DamageSource source) {
		return SoundEvents.FOX_HURT;
	}

	@Override
	protected SoundEvent getDeathSound() {
		return SoundEvents.FIRE_EXTINGUISH;
	}

	@Override
	protected float getSoundVolume() {
		return 0.5f;
	}

	@Override
	public float getVoicePitch() {
		return 1.45f + (random.nextFloat() - 0.5f) * 0.2f;
	}

	@Override
	protected void playStepSound(BlockPos pos, BlockState state) {
		playSound(SoundEvents.WOLF_STEP, 0.06f, 1.4f);
	}

	@Override
	public boolean isPushable() {
		// A sleeping pet or one in a skill action can neither be pushed nor push others.
		return !isSleeping() && !inSkillAction() && super.isPushable();
	}

	@Override
	protected void pushEntities() {
		if (!isSleeping() && !inSkillAction())
			super.pushEntities();
	}

	public int getMaxHeadYRot() {
		// A sleeping pet cannot turn its head at all.
		return isSleeping() ? 0 : 50;
	}

	/**
	 * These accessors interpolate between the previous and current client-tick values by the
	 * partial tick pt.
	 */
	public float sleep(float pt) {
		return Mth.lerp(pt, sleepO, sleep);
	}

	public float pet(float pt) {
		return Mth.lerp(pt, petO, pet);
	}

	public float run(float pt) {
		return Mth.lerp(pt, runO, run);
	}

	public float up(float pt) {
		return Mth.lerp(pt, upO, up);
	}

	public float fall(float pt) {
		return Mth.lerp(pt, fallO, fall);
	}

	public float land(float pt) {
		return Mth.lerp(pt, landO, land);
	}

	public float gloom(float pt) {
		return Mth.lerp(pt, gloomO, gloom);
	}

	/** uniform render scale for death, summon, recall and burst */
	public float renderScale(float pt) {
		// On death the scale shrinks linearly to zero over 22 ticks.
		if (this.deathTime > 0)
			return Math.max(0, 1 - (this.deathTime + pt) / 22f); // shrink away on death
		// The age includes the partial tick so the curves run smoothly between ticks.
		float age = this.actionAge + pt;
		return switch (getAction()) {
			case FORM -> switch (getSpawnVariant()) {
				case 1 -> {
					// Variant 1 stays hidden for the first 2 ticks, then grows over 16 ticks with
					// an overshoot; at age 10, s is 0.5 and the scale is about 1.09.
					float s = Mth.clamp((age - 2) / 16f, 0, 1);
					yield s <= 0 ? 0 : easeOutBack(s);
				}
				// Variant 3 starts at 35% size and reaches full size after about 5 ticks, with the
				// same overshoot curve.
				case 3 -> easeOutBack(Mth.clamp(0.35f + age / 8f, 0, 1));
				default -> 1f;
			};
			case RECALL -> {
				// The recall shrink is quadratic over 16 ticks; at age 8 the scale is 0.75.
				float s = Mth.clamp(age / 16f, 0, 1);
				yield 1 - s * s;
			}
			// The burst flashes at 1.15 for 2 ticks, then the pet is drawn at zero size until the
			// entity is discarded.
			case BURST -> age < 2 ? 1.15f : 0;
			default -> 1f;
		};
	}

	/**
	 * Maps 0 to 0 and 1 to 1 but rises above 1 on the way; at x = 0.6 it gives about 1.10.
	 */
	private static float easeOutBack(float x) {
		float c1 = 1.70158f, c3 = c1 + 1;
		return 1 + c3 * (float) Math.pow(x - 1, 3) + c1 * (float) Math.pow(x - 1, 2);
	}

	/**
	 * Returns the interpolated blend weight of one action, in 0–1, for the given partial tick.
	 */
	public float act(int action, float pt) {
		return Mth.lerp(pt, actWO[action], actW[action]);
	}
}
