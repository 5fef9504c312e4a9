package net.mcreator.u.procedures;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.u.fx.SkillFx;
import net.mcreator.u.skill.SkillUse;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Призматический осколок — 3 заряда, фазы: полёт → залипание → возврат.
 *  Бросок — осколок летит по прицелу; попал в существо — наносит 6 урона и держится в нём,
 *        попал в блок — застревает в блоке. Воткнутый осколок живёт 20с.
 *  shift — отозвать все воткнутые осколки: цель, в которой сидел осколок, получает 2 урона
 *        и рывок к владельцу; на обратном пути осколок бьёт встречных на 2 урона.
 *        Первый отзыв осколка снимает 5с с кулдауна его слота.
 */
public class PrismShardProcedure {
	public static final String CHARACTER = "HELIOSERA";
	public static final String SLOT = "SKILL_1";
	public static final int MAX = 3;
	public static final int COOLDOWN = 320;              // 16с на заряд
	public static final int RECALL_SKIP = 100;           // −5с кулдауна при первом отзыве осколка
	public static final int STUCK_LIFE = 400;            // 20с в цели или в блоке

	public static final double SPEED = 3.0;              // 60 бл/с
	public static final int RANGE_TICKS = 18;            // 0.9с полёта до рассеяния
	private static final double HIT_RADIUS = 0.2;
	private static final double EMBED = 0.3;             // наконечник уходит в тело на 0.3 блока

	private static final float DAMAGE = 6.0f;
	private static final float PULL_DAMAGE = 2.0f;
	private static final double PULL_TUG = 0.45;
	private static final int ANIM = 6;
	private static final double RECALL_RANGE = 90.0;

	// Скорость возврата: начальная, прирост за тик, потолок.
	public static final double RETURN_START = 0.9;
	public static final double RETURN_ACCEL = 0.4;
	public static final double RETURN_MAX = 3.2;

	public static void togglePassive(Entity entityIn) {
		if (entityIn instanceof Player player) {
			if (!net.mcreator.u.skill.SkillUse.allow(player, CHARACTER, SLOT))
				return;
			if (player.level().isClientSide())
				return;
			// Мёртвый или спектатор не бросает
			if (player.isSpectator() || !player.isAlive())
				return;
			ServerLevel level = (ServerLevel) player.level();
			long now = level.getGameTime();
			State st = STATES.computeIfAbsent(player.getUUID(), k -> new State());
			// One ANIM window of 6 ticks blocks both the throw and the recall.
			if (now < st.animUntil)
				return;
			if (player.isShiftKeyDown())
				recall(player, st, level, now);
			else
				throwShard(player, st, level, now);
		}
	}

	/** Бросает осколок из первого свободного слота. */
	private static void throwShard(Player player, State st, ServerLevel level, long now) {
		// With cooldowns off, any slot without a shard counts as free.
		boolean cd = net.mcreator.u.skill.SkillUse.cooldownsEnabled();
		Slot slot = null;
		for (Slot s : st.slots)
			if (s.shard == null && (!cd || now >= s.cdEnd)) {
				slot = s;
				break;
			}
		if (slot == null)
			return; // свободных зарядов нет

		Vec3 eye = player.getEyePosition();
		Vec3 look = player.getLookAngle();
		float yaw = player.getYRot() * (float) Math.PI / 180F;
		Vec3 right = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
		// Точка вылета — у правой руки, чуть ниже глаз и немного вперёд
		Vec3 start = eye.add(right.scale(0.28)).add(0, -0.22, 0).add(look.scale(0.55));
		// Направление — из точки вылета на точку прицела по лучу взгляда
		BlockHitResult aim = level.clip(new ClipContext(eye, eye.add(look.scale(64)),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		// A miss uses the full 64-block ray length as the aim distance.
		double aimDist = aim.getType() == HitResult.Type.MISS ? 64 : aim.getLocation().distanceTo(eye);
		// The aim point is kept at least 3 blocks ahead, so a very close wall does not swing the
		// direction sharply across from the offset start point.
		Vec3 dir = eye.add(look.scale(Math.max(3, aimDist))).subtract(start).normalize();
		// Если точка вылета за стеной — бросаем от глаз
		if (level.clip(new ClipContext(eye, start, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player))
				.getType() == HitResult.Type.BLOCK)
			start = eye;

		Shard sh = new Shard();
		// Ids run from 1 to 1000000 and then wrap back to 1; they are never 0 or negative.
		sh.id = nextId++;
		if (nextId > 1_000_000)
			nextId = 1;
		sh.level = level;
		sh.pos = start;
		sh.dir = dir;
		sh.vel = dir.scale(SPEED);
		sh.phase = FLY;
		// During flight expireAt is only an upper bound read by nextReady: 18 + 400 + 5 = 423
		// ticks after the throw. flyTick ends the shard after RANGE_TICKS, and a hit resets
		// expireAt to now + STUCK_LIFE.
		sh.expireAt = now + RANGE_TICKS + STUCK_LIFE + 5;
		slot.shard = sh;
		// The cooldown starts at the throw. A slot is reusable only when its shard is gone and,
		// with cooldowns on, cdEnd has passed.
		slot.cdEnd = now + COOLDOWN;
		st.animUntil = now + ANIM;

		net.mcreator.u.fx.SkillFx.play(level, (byte) -20,
				sh.pos, sh.vel, player.getId(), sh.id);
		player.swing(InteractionHand.MAIN_HAND, true);
		level.playSound(null, start.x, start.y, start.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.1f, 1.7f);
		level.playSound(null, start.x, start.y, start.z, SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS, 0.45f, 1.9f);
	}

	private static void recall(Player player, State st, ServerLevel level, long now) {
		Vec3 chest = player.getBoundingBox().getCenter();
		int count = 0;
		for (Slot slot : st.slots) {
			Shard sh = slot.shard;
			if (sh == null || sh.phase != STUCK)
				continue;
			if (sh.pos.distanceTo(chest) > RECALL_RANGE)
				continue;
			count++;
			// A shard stuck in a block has target -1 and gives no damage or pull, but it still
			// returns.
			if (sh.target >= 0 && level.getEntity(sh.target) instanceof LivingEntity victim && victim.isAlive()) {
				DamageSource src = level.damageSources().thrown(player, player);
				victim.hurt(src, PULL_DAMAGE);
				Vec3 toward = chest.subtract(victim.getBoundingBox().getCenter());
				// A zero vector is not normalized, so a victim centred on the owner gets only the
				// vertical lift.
				toward = toward.lengthSqr() < 1.0E-4 ? Vec3.ZERO : toward.normalize();
				// Рывок к владельцу с учётом масштаба отбрасывания цели
				double tug = PULL_TUG * LuminexSkillMovement
						.knockbackScale(victim);
				victim.setDeltaMovement(victim.getDeltaMovement().add(
						toward.x * tug, 0.12 * tug / PULL_TUG, toward.z * tug));
				// hurtMarked makes the server send the new velocity to clients.
				victim.hurtMarked = true;
			}
			sh.phase = RETURN;
			sh.age = 0;
			sh.ignoreId = sh.target; // по снятой цели первые тики возврата не бьём
			sh.target = -1;
			if (!sh.skipped) {
				sh.skipped = true; // скидка кулдауна — только за первый отзыв
				// The discount never pushes cdEnd below now. For example, now+250 becomes now+150,
				// and now+40 becomes now.
				slot.cdEnd = Math.max(now, slot.cdEnd - RECALL_SKIP);
			}
			net.mcreator.u.fx.SkillFx.play(level, (byte) -22,
					sh.pos, sh.dir, player.getId(), sh.id);
		}
		if (count == 0)
			return;
		st.animUntil = now + ANIM;
		player.swing(InteractionHand.OFF_HAND, true);
		level.playSound(null, player.getX(), player.getEyeY(), player.getZ(),
				SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.2f, 1.5f);
	}

	// ---------- симуляция ----------

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (STATES.isEmpty())
			return;
		var it = STATES.entrySet().iterator();
		while (it.hasNext()) {
			var e = it.next();
			State st = e.getValue();
			boolean any = false;
			for (Slot slot : st.slots) {
				Shard sh = slot.shard;
				if (sh == null)
					continue;
				if (tick(e.getKey(), sh))
					slot.shard = null;
				else
					any = true;
			}
			// State is dropped only when no shard is alive and the latest cdEnd passed 40 ticks
			// ago. A fresh State from computeIfAbsent has every cdEnd at 0, so dropping it earlier
			// would hand back charges still on cooldown.
			if (!any && event.getServer().overworld().getGameTime() > maxCd(st) + 40)
				it.remove();
		}
	}

	/** Возвращает true, когда осколок рассеялся. */
	private static boolean tick(UUID ownerId, Shard s) {
		ServerLevel level = s.level;
		// The owner is looked up in the shard's own level, so an owner in another dimension also
		// ends the shard.
		Player owner = level.getPlayerByUUID(ownerId);
		long now = level.getGameTime();
		// Без живого владельца-HELIOSERA осколок исчезает
		if (owner == null || !owner.isAlive() || !CHARACTER.equals(net.mcreator.u.skill.SkillUse.character(owner))) {
			end(s, 2);
			return true;
		}

		switch (s.phase) {
			case FLY -> {
				return flyTick(s, owner, now);
			}
			case STUCK -> {
				return stuckTick(s, now);
			}
			default -> { // RETURN
				return returnTick(s, owner);
			}
		}
	}

	private static boolean flyTick(Shard s, Player owner, long now) {
		ServerLevel level = s.level;
		// Age 1 to 18 moves the shard; on the 19th tick it ends. An unloaded chunk ends it at
		// once.
		if (!level.hasChunkAt(BlockPos.containing(s.pos)) || ++s.age > RANGE_TICKS) {
			end(s, 3);
			return true;
		}
		Vec3 to = s.pos.add(s.vel);
		// On a hit collide has already set pos, so it must not be overwritten with to.
		if (collide(s, owner, to, now, DAMAGE, -1, false))
			return false;
		s.pos = to;
		return false;
	}

	/**
	 * Пересечение пути осколка с ближайшим блоком или живой целью; true — осколок воткнулся.
	 * ignoreId — сущность, которую не задеваем; ignoreStartBlock — не считать блок,
	 * в котором осколок находится в начале шага.
	 */
	private static boolean collide(Shard s, Player owner, Vec3 to, long now, float damage,
			int ignoreId, boolean ignoreStartBlock) {
		ServerLevel level = s.level;
		BlockHitResult bh = level.clip(new ClipContext(s.pos, to, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, CollisionContext.of(owner)));
		if (ignoreStartBlock && bh.getType() == HitResult.Type.BLOCK
				&& bh.getBlockPos().equals(BlockPos.containing(s.pos))) {
			// Выходит из блока, в котором застрял: ищем дальше по ходу
			Vec3 from = s.pos.add(s.dir.scale(0.5));
			// If half a block along the axis already reaches the end of the step, no second ray is
			// cast and the step counts as a miss.
			bh = from.distanceToSqr(to) < 1.0E-4
					? BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to))
					: level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
							CollisionContext.of(owner)));
		}
		// Squared distances are compared, so an entity wins only if it is hit before the block.
		double best = bh.getType() == HitResult.Type.BLOCK ? bh.getLocation().distanceToSqr(s.pos) : Double.MAX_VALUE;

		LivingEntity hitEntity = null;
		Vec3 hitPos = null;
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
				new AABB(s.pos, to).inflate(0.7),
				e -> valid(owner, e) && e.getId() != ignoreId)) {
			AABB bb = e.getBoundingBox().inflate(HIT_RADIUS);
			// If the shard already starts inside the inflated box, the hit point is the current
			// position.
			Vec3 p = bb.contains(s.pos) ? s.pos : bb.clip(s.pos, to).orElse(null);
			if (p != null && p.distanceToSqr(s.pos) < best) {
				best = p.distanceToSqr(s.pos);
				hitEntity = e;
				hitPos = p;
			}
		}

		if (hitEntity != null) {
			// Наконечник утапливается в тело на EMBED, но остаётся внутри хитбокса
			// с небольшим отступом от его граней.
			AABB bb = hitEntity.getBoundingBox();
			Vec3 tip = new Vec3(Mth.clamp(hitPos.x, bb.minX, bb.maxX),
					Mth.clamp(hitPos.y, bb.minY, bb.maxY),
					Mth.clamp(hitPos.z, bb.minZ, bb.maxZ)).add(s.dir.scale(EMBED));
			double mx = Math.min(0.04, bb.getXsize() * 0.25);
			double my = Math.min(0.04, bb.getYsize() * 0.25);
			double mz = Math.min(0.04, bb.getZsize() * 0.25);
			// The margin is at most 0.04 and a quarter of the box size on thin boxes. On a box 0.1
			// wide it is 0.025, so the tip never reaches past the far face even after EMBED.
			tip = new Vec3(Mth.clamp(tip.x, bb.minX + mx, bb.maxX - mx),
					Mth.clamp(tip.y, bb.minY + my, bb.maxY - my),
					Mth.clamp(tip.z, bb.minZ + mz, bb.maxZ - mz));
			hitEntity.hurt(level.damageSources().thrown(owner, owner), damage);
			s.phase = STUCK;
			s.target = hitEntity.getId();
			s.expireAt = now + STUCK_LIFE;
			// Смещение и ось храним в системе координат корпуса цели,
			// чтобы осколок поворачивался вместе с ним.
			float yaw = bodyYaw(hitEntity);
			Vec3 rel = tip.subtract(hitEntity.position());
			// Offset and axis are turned into the body frame by +yaw; stuckTick turns them back
			// with -yaw.
			s.localOff = rot(rel, yaw);
			s.localDir = rot(s.dir, yaw);
			s.pos = tip;
			net.mcreator.u.fx.SkillFx.playNear(level, tip, (byte) -21,
					s.localOff, s.localDir, hitEntity.getId(), s.id);
			level.playSound(null, tip.x, tip.y, tip.z, SoundEvents.AMETHYST_CLUSTER_PLACE, SoundSource.PLAYERS, 1.0f, 1.6f);
			level.playSound(null, tip.x, tip.y, tip.z, SoundEvents.TRIDENT_HIT, SoundSource.PLAYERS, 0.5f, 1.8f);
			return true;
		}

		if (bh.getType() == HitResult.Type.BLOCK) {
			// Застревает в блоке чуть глубже точки попадания
			Vec3 tip = bh.getLocation().add(s.dir.scale(0.22));
			s.phase = STUCK;
			s.target = -1;
			s.expireAt = now + STUCK_LIFE;
			s.pos = tip;
			net.mcreator.u.fx.SkillFx.play(level, (byte) -21,
					tip, s.dir, -1, s.id);
			level.playSound(null, tip.x, tip.y, tip.z, SoundEvents.AMETHYST_CLUSTER_PLACE, SoundSource.PLAYERS, 1.0f, 1.4f);
			level.playSound(null, tip.x, tip.y, tip.z, SoundEvents.TRIDENT_HIT_GROUND, SoundSource.PLAYERS, 0.5f, 1.7f);
			return true;
		}
		return false;
	}

	private static boolean stuckTick(Shard s, long now) {
		ServerLevel level = s.level;
		if (now >= s.expireAt) {
			end(s, 0);
			return true;
		}
		if (s.target < 0)
			return false; // сидит в блоке — просто ждёт отзыва
		Entity t = level.getEntity(s.target);
		if (t == null || !t.isAlive()) {
			// While the chunk is unloaded the shard keeps its target id and waits, but expireAt
			// still counts down.
			if (!level.hasChunkAt(BlockPos.containing(s.pos)))
				// Чанк не загружен — оставляем осколок на последней точке
				return false;
			// Цель пропала или умерла — осколок падает на блок под последней точкой
			// и лежит до отзыва
			s.target = -1;
			// The drop is searched only 32 blocks down. If no block is found, the shard stays at
			// its last point in the air.
			BlockHitResult floor = level.clip(new ClipContext(s.pos, s.pos.add(0, -32, 0),
					ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
			if (floor.getType() == HitResult.Type.BLOCK)
				s.pos = floor.getLocation().add(0, 0.06, 0);
			net.mcreator.u.fx.SkillFx.play(level, (byte) -21,
					s.pos, s.dir, -1, s.id);
			level.playSound(null, s.pos.x, s.pos.y, s.pos.z, SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.PLAYERS, 0.8f, 1.5f);
			return false;
		}
		// Переводим локальное смещение и ось обратно в мировые координаты по повороту корпуса
		float yaw = bodyYaw(t);
		s.pos = t.position().add(rot(s.localOff, -yaw));
		s.dir = rot(s.localDir, -yaw);
		return false;
	}

	/** Возврат к владельцу с разгоном; по пути бьёт встречных. */
	private static boolean returnTick(Shard s, Player owner) {
		Vec3 goal = owner.getBoundingBox().getCenter();
		// The age is read before it is incremented, so the speed is 0.9, 1.3, 1.7 and so on. At
		// age 6 this gives 3.3, which is capped to 3.2.
		double sp = Math.min(3.2, RETURN_START + RETURN_ACCEL * s.age);
		Vec3 d = goal.subtract(s.pos);
		double dist = d.length();
		s.age++;
		// Долетел до владельца или летит дольше 80 тиков — исчезает
		if (dist <= Math.max(1.2, sp) || s.age > 80) {
			end(s, 1);
			return true;
		}
		s.dir = d.scale(1.0 / dist);
		Vec3 to = s.pos.add(s.dir.scale(sp));
		// Первые 6 тиков не бьём цель, с которой осколок сняли; в первый тик
		// не считаем блок, в котором он сидел.
		if (collide(s, owner, to, owner.level().getGameTime(), 2.0f, s.age <= 6 ? s.ignoreId : -1, s.age <= 1))
			return false;
		s.pos = to;
		return false;
	}

	private static void end(Shard s, int reason) {
		net.mcreator.u.fx.SkillFx.play(s.level, (byte) -23,
				s.pos, s.dir, reason, s.id);
		if (reason == 1)
			s.level.playSound(null, s.pos.x, s.pos.y, s.pos.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.9f, 2.0f);
		else if (reason == 0)
			s.level.playSound(null, s.pos.x, s.pos.y, s.pos.z, SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.PLAYERS, 0.7f, 1.6f);
	}

	private static boolean valid(Player owner, LivingEntity e) {
		// This excludes the owner, dead or spectating entities, allies, and pets owned by the
		// owner.
		return e != owner && e.isAlive() && !e.isSpectator() && !owner.isAlliedTo(e)
				&& !(e instanceof OwnableEntity pet && owner.getUUID().equals(pet.getOwnerUUID()));
	}

	// ---------- состояние и публичный API ----------

	private static final int FLY = 0;
	private static final int STUCK = 1;
	private static final int RETURN = 2;

	private static final class Shard {
		int id;                        // идентификатор для SkillFx, 1..1000000
		ServerLevel level;
		Vec3 pos;
		Vec3 dir;                      // направление полёта / ось осколка
		Vec3 vel;
		int phase;
		int age;
		int target = -1;
		int ignoreId = -1;
		long expireAt;
		boolean skipped;               // скидка кулдауна за отзыв уже дана
		Vec3 localOff;
		Vec3 localDir;
	}

	private static final class Slot {
		Shard shard;
		long cdEnd;
	}

	private static final class State {
		/**
		 * There are three slots, matching MAX.
		 */
		final Slot[] slots = {new Slot(), new Slot(), new Slot()};
		long animUntil;
	}

	private static final Map<UUID, State> STATES = new HashMap<>();
	private static int nextId = 1;

	static {
		NeoForge.EVENT_BUS.register(PrismShardProcedure.class);
	}

	/** Идёт ли анимация броска или отзыва. */
	public static boolean using(Player p) {
		State st = STATES.get(p.getUUID());
		return st != null && p.level().getGameTime() < st.animUntil;
	}

	/** Свободных зарядов для HUD. */
	public static int stacks(Player p) {
		State st = STATES.get(p.getUUID());
		if (st == null)
			return MAX;
		long now = p.level().getGameTime();
		boolean cd = net.mcreator.u.skill.SkillUse.cooldownsEnabled();
		int n = 0;
		for (Slot s : st.slots)
			if (s.shard == null && (!cd || now >= s.cdEnd))
				n++;
		return n;
	}

	/** Ближайший тик, когда освободится заряд; 0 — ждать нечего. */
	public static long nextReady(Player p) {
		State st = STATES.get(p.getUUID());
		if (st == null)
			return 0;
		long now = p.level().getGameTime();
		boolean cd = net.mcreator.u.skill.SkillUse.cooldownsEnabled();
		long best = Long.MAX_VALUE;
		for (Slot s : st.slots) {
			long ready;
			if (s.shard == null)
				ready = cd ? s.cdEnd : 0; // слот пуст — ждём только кулдаун
			else if (s.shard.phase == RETURN)
				ready = cd ? s.cdEnd : now + 1; // осколок возвращается
			else
				ready = cd ? Math.max(s.cdEnd, s.shard.expireAt) : s.shard.expireAt;
			// Slots that are already ready are skipped. If all are ready, the result is 0.
			if (ready > now)
				best = Math.min(best, ready);
		}
		return best == Long.MAX_VALUE ? 0 : best;
	}

	/** Самый поздний конец кулдауна среди слотов. */
	private static long maxCd(State st) {
		long m = 0;
		for (Slot s : st.slots)
			m = Math.max(m, s.cdEnd);
		return m;
	}

	/** Поворот корпуса для живых сущностей, иначе поворот самой сущности. */
	public static float bodyYaw(Entity e) {
		return e instanceof LivingEntity l ? l.yBodyRot : e.getYRot();
	}

	public static Vec3 rot(Vec3 v, float yawDeg) {
		float a = yawDeg * (float) Math.PI / 180f;
		double c = Mth.cos(a), s = Mth.sin(a);
		return new Vec3(v.x * c + v.z * s, v.y, -v.x * s + v.z * c);
	}

	/** Воткнутые осколки владельца как узлы для PrismWebProcedure. */
	public static void webNodes(java.util.UUID owner, long now, List<PrismWebProcedure.Node> out) {
		State st = STATES.get(owner);
		if (st == null)
			return;
		for (Slot slot : st.slots) {
			Shard s = slot.shard;
			// Shards in their last 10 ticks are no longer reported as nodes.
			if (s != null && s.phase == STUCK && now < s.expireAt - 10)
				// Узел на хвосте осколка, а не на наконечнике
				out.add(new PrismWebProcedure.Node(s.id, s.pos.subtract(s.dir.scale(0.47)), s.target, 3));
		}
	}

	@SubscribeEvent
	public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		// Logging out drops the state, so cooldowns start fresh on return. Reason 2 ends the
		// shards without a sound.
		State st = STATES.remove(event.getEntity().getUUID());
		if (st != null)
			for (Slot slot : st.slots)
				if (slot.shard != null)
					end(slot.shard, 2);
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// Shards are dropped here without end effects.
		STATES.clear();
	}
}
