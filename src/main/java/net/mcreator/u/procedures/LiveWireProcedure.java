package net.mcreator.u.procedures;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.mcreator.u.fx.SkillFx;
import net.mcreator.u.skill.SkillUse;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Live Wire (PASSIVE_1), toggled on and off by the skill key.
 *
 * <p>While on, the owner's direct hits charge the victim, and anything that hits the owner
 * directly gets charged back, each for {@link #CONTACT_DMG}. Enemies touching the owner are
 * charged too, at most once per {@link #CONTACT_GAP} ticks each.
 *
 * <p>While the owner stands in water, wet mobs within {@link #WATER_R} blocks take
 * {@link #WATER_DMG} every {@link #WATER_EVERY} ticks and are charged.
 *
 * <p>A charged mob takes {@link #SHOCK_DMG} every {@link #SHOCK_EVERY} ticks for
 * {@link #SHOCK_DUR} ticks after its latest charge.
 */
public class LiveWireProcedure {
	public static final String SLOT = "PASSIVE_1";
	/** Cooldown, in ticks. */
	public static final int COOLDOWN = 20;
	/**
	 * Persisted on the player, so the toggle survives relogs.
	 */
	private static final String KEY = "u13_bolt_livewire";

	static {
		// Registers this class's static handlers once, when the class is first loaded.
		NeoForge.EVENT_BUS.register(LiveWireProcedure.class);
	}

	/** Skill key: switches Live Wire on or off. */
	public static void togglePassive(Entity entityIn) {
		if (!(entityIn instanceof Player p) || p.level().isClientSide() || !p.isAlive() || p.isSpectator())
			return;
		boolean on = isOn(p);
		// The skill gate applies only when switching on; switching off always works.
		if (!on && !SkillUse.allow(p, "BOLTBINDER", SLOT))
			return;
		p.getPersistentData().putBoolean(KEY, !on);
		if (!on) {
			BoltCore.crackle(p, 1.5F, 4);
			p.level().playSound(null, p.getX(), p.getY() + 1, p.getZ(),
					SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 0.5F, 1.9F);
		} else
			p.level().playSound(null, p.getX(), p.getY() + 1, p.getZ(),
					SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.4F, 1.8F);
	}

	/**
	 * The flag alone is not enough. Changing character turns Live Wire off without clearing the
	 * stored flag.
	 */
	public static boolean isOn(Player p) {
		return p.getPersistentData().getBoolean(KEY)
				&& "BOLTBINDER".equals(SkillUse.character(p));
	}

	// ── charged targets ─────────────────────────────────────────────────────────

	/** Damage of an on-hit or contact charge. */
	private static final float CONTACT_DMG = 3F;
	/** Ticks before the same target can be contact-charged again. */
	private static final int CONTACT_GAP = 20;
	/** Charge length in ticks, refreshed by every new charge. */
	private static final int SHOCK_DUR = 60;

	/**
	 * until is the last tick the charge lasts and next is the next zap tick. level is stored
	 * because entity ids only resolve within one level.
	 */
	private static final class Shock {
		ServerLevel level;
		UUID owner;
		long until, next;
	}

	/** Charged entities, by id. */
	private static final Map<Integer, Shock> SHOCKED = new HashMap<>();
	/** Packed owner/target ids → tick the contact gate reopens. */
	private static final Map<Long, Long> CONTACT = new HashMap<>();

	/**
	 * Charge an entity for {@link #SHOCK_DUR} ticks; a positive {@code dmg} is dealt one tick
	 * later.
	 */
	public static void electrify(ServerLevel level, Player owner, LivingEntity e, float dmg) {
		if (!BoltCore.valid(owner, e))
			return;
		long now = level.getGameTime();
		Shock s = SHOCKED.computeIfAbsent(e.getId(), k -> new Shock());
		// A new entry has until 0, so it counts as fresh. A charge at tick 100 zaps at 115, 130,
		// 145 and 160 (lt == until still zaps), 6 damage in total. A re-charge while active
		// extends until but keeps the zap rhythm.
		boolean fresh = s.until < now;
		s.level = level;
		s.owner = owner.getUUID();
		s.until = now + SHOCK_DUR; // refresh the charge
		if (fresh)
			s.next = now + SHOCK_EVERY; // first zap a beat in, not stacked on the hit
		BoltCore.crackle(e, 0.8F, SHOCK_DUR);
		if (dmg > 0) // the charging hit lands a tick later
			BoltCore.later(level, 1, () -> {
				if (e.isAlive())
					BoltCore.hit(level, owner, e, dmg, 0, Vec3.ZERO, 0, 0);
			});
		level.playSound(null, e.getX(), e.getY() + 1, e.getZ(), SoundEvents.LIGHTNING_BOLT_IMPACT,
				SoundSource.PLAYERS, 0.35F, 1.9F);
	}

	/** While on: the owner's direct hits charge the victim, and direct attackers of the owner get charged back. */
	@SubscribeEvent
	public static void onDamage(LivingDamageEvent.Post event) {
		if (event.getNewDamage() <= 0)
			return;
		DamageSource src = event.getSource();
		if (src.is(DamageTypes.LIGHTNING_BOLT))
			return; // lightning never re-charges
		LivingEntity victim = event.getEntity();
		if (!(victim.level() instanceof ServerLevel level))
			return;
		// Melee only: the player must be both the direct and the causing entity, so projectiles
		// never charge the victim.
		if (src.getDirectEntity() instanceof Player p && src.getEntity() == p && isOn(p) && victim != p)
			electrify(level, p, victim, CONTACT_DMG);
		// Likewise, only attackers striking directly are charged back; projectile shooters are
		// not.
		if (victim instanceof Player p && isOn(p) && src.getDirectEntity() instanceof LivingEntity att
				&& src.getEntity() == att && att != p)
			electrify(level, p, att, CONTACT_DMG);
	}

	// ── beat: water, contact charge, discharge ──────────────────────────────────

	/** Water zap period, in ticks. */
	private static final int WATER_EVERY = 10;

	private static final float SHOCK_DMG = 1.5F;
	private static final int SHOCK_EVERY = 15;

	private static void contact(ServerLevel level, Player p, long t) {
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
				p.getBoundingBox().inflate(0.2D), e -> BoltCore.valid(p, e))) {
			// Owner id goes in the high 32 bits and target id in the low bits. The mask stops a
			// negative target id from sign-extending over the owner half. Ids 5 and 9 give
			// 0x0000000500000009.
			long key = ((long) p.getId() << 32) ^ (e.getId() & 0xFFFFFFFFL);
			Long until = CONTACT.get(key);
			if (until != null && t < until)
				continue;
			// contact() runs every 4 ticks, so with a gap of 20 a target touching the owner is
			// charged at most every 20 ticks.
			CONTACT.put(key, t + CONTACT_GAP);
			electrify(level, p, e, CONTACT_DMG);
			BoltCore.arc(level, BoltCore.chest(p), BoltCore.chest(e), BoltCore.nextSeed(),
					172, 0, 0);
		}
	}

	private static final float WATER_DMG = 3F;
	public static final double WATER_R = 5D;

	private static void water(ServerLevel level, Player p, long t) {
		if (t % 5 == 0)
			SkillFx.play(level, (byte) -69, p.position(), Vec3.ZERO, (float) WATER_R, p.getId());
		if (t % WATER_EVERY != 0)
			return;
		Vec3 c = p.position();
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
				new AABB(c, c).inflate(WATER_R, 4, WATER_R),
				e -> BoltCore.valid(p, e) && e.isInWater())) {
			double dx = e.getX() - c.x, dz = e.getZ() - c.z;
			// The box is square; this trims its corners to a circle. A mob at dx 4, dz 4 (32 > 25)
			// is skipped.
			if (dx * dx + dz * dz > WATER_R * WATER_R)
				continue;
			BoltCore.hit(level, p, e, WATER_DMG, 0, Vec3.ZERO, 0, 0);
			electrify(level, p, e, 0); // re-charges without extra damage
			BoltCore.arc(level, BoltCore.chest(p), BoltCore.chest(e), BoltCore.nextSeed(),
					172, 0, 0);
		}
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		MinecraftServer server = event.getServer();
		// Overworld time is used only for pruning CONTACT. Everything else uses each level's own
		// time.
		long now = server.overworld().getGameTime();
		for (ServerLevel level : server.getAllLevels())
			for (Player p : level.players()) {
				if (!p.isAlive() || p.isSpectator() || !isOn(p))
					continue;
				long t = level.getGameTime();
				if (t % WATER_EVERY == 0)
					BoltCore.crackle(p, 0.35F, 12);
				if (t % 4 == 0)
					contact(level, p, t);
				if (p.isInWater())
					water(level, p, t);
			}

		Iterator<Map.Entry<Integer, Shock>> it = SHOCKED.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, Shock> en = it.next();
			Shock s = en.getValue();
			long lt = s.level.getGameTime();
			Entity ent = s.level.getEntity(en.getKey());
			Player owner = s.level.getPlayerByUUID(s.owner);
			// getPlayerByUUID searches only the stored level, so the charge ends once the owner
			// leaves that level.
			if (!(ent instanceof LivingEntity e) || !e.isAlive() || owner == null || lt > s.until) {
				it.remove();
				continue;
			}
			if (lt >= s.next) {
				s.next = lt + SHOCK_EVERY;
				BoltCore.hit(s.level, owner, e, SHOCK_DMG, 0,
						Vec3.ZERO, 0, 0);
				s.level.playSound(null, e.getX(), e.getY() + 1, e.getZ(),
						SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 0.25F, 2F);
			}
		}
		// Every 200 ticks, gates that expired over 400 ticks ago are dropped so the map does not
		// grow without bound.
		if (now % 200 == 0) // drop long-expired contact gates
			CONTACT.values().removeIf(v -> v < now - 400);
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// The static maps would otherwise carry entity ids into the next server started in the
		// same JVM.
		SHOCKED.clear();
		CONTACT.clear();
	}
}
