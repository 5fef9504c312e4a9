package net.mcreator.u.fx.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.mcreator.u.fx.SkillHoldMessage;
import net.mcreator.u.init.UModKeyMappings;
import net.mcreator.u.procedures.BackdraftProcedure;
import net.mcreator.u.procedures.BackdraftSim;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Visuel client du Backdraft :
 * <ul>
 * <li>bras levé procédural via {@link #armRaise} ;</li>
 * <li>des braises partent des sources de feu du monde (blocs et entités en
 * feu), rejoignent la main puis remontent en spirale jusqu'au torse ;</li>
 * <li>un son en boucle accompagne le geste.</li>
 * </ul>
 *
 * Prédictif : le bras se lève et les braises apparaissent à la frappe de la
 * touche, le serveur confirme ensuite. Relâcher la touche rétracte le bras
 * côté client aussitôt et prévient le serveur.
 */
@OnlyIn(Dist.CLIENT)
public final class BackdraftClient {
	private BackdraftClient() {
	}

	// Taille de base d'une braise.
	private static final float WISP_SIZE = 0.07f;
	private static final double SPIRAL_RADIUS = 0.17;
	private static final double SPIRAL_SPIN = 0.95;

	private static final float RAISE_IN = 0.25f;
	private static final float RAISE_OUT = 0.20f;
	private static final int PREDICT_TIMEOUT = 20;
	private static final int HEARTBEAT_TICKS = 4;
	private static final class VWisp extends BackdraftSim.Wisp {
		FxParticle particle;
		int spiral = -1; // ticks de spirale déjà joués, -1 = PAS encore récoltée
		final double phase;

		VWisp(Vec3 pos, int side, double phase) {
			super(pos, side);
			this.phase = phase;
		}
	}

	private static final class Draw {
		final int id;
		int age, sinceSync, missing, key = -1;
		int heartbeat; // ticks jusqu'au prochain battement si touche tenue
		boolean confirmed; // le serveur a confirmé le start
		boolean ending, localRelease, releaseSent;
		float raise, prevRaise;
		BackdraftSim.Field field;
		BlockPos fieldCenter;
		int fieldAge;
		final List<BlockPos> sources = new ArrayList<>();
		final Map<BlockPos, Long> ready = new HashMap<>();
		final Map<Integer, Long> entityReady = new HashMap<>();
		double emitAcc;
		final List<VWisp> wisps = new ArrayList<>();
		final List<VWisp> falling = new ArrayList<>();
		SearingLanceClient.LoopSound sound;

		Draw(int id) {
			this.id = id;
		}
	}

	private static final Map<Integer, Draw> DRAWS = new HashMap<>();
	private static ClientLevel lastLevel;
	/**
	 * Order must match the key index used by predictStart, onStart and onSync.
	 */
	private static KeyMapping[] holdKeys; // indexé par Draw.key

	/** Levée du bras interpolée, 0..1. */
	public static float armRaise(int playerId, float pt) {
		Draw d = DRAWS.get(playerId);
		return d == null ? 0 : Mth.lerp(pt, d.prevRaise, d.raise);
	}

	public static boolean active(int playerId) {
		return DRAWS.containsKey(playerId);
	}

	/**
	 * Départ immédiat à la frappe de la touche (joueur local). Reste non
	 * confirmé tant que le serveur ne répond pas. Relance un draw en cours
	 * d'extinction ou relâché.
	 */
	public static void predictStart(Player player, int key) {
		Draw d = DRAWS.computeIfAbsent(player.getId(), Draw::new);
		// A new press clears localRelease, otherwise onStart and onSync would keep ignoring this
		// draw.
		if (d.ending || d.localRelease)
			revive(d);
		d.key = key;
	}

	public static void onStart(int id, int key) {
		Draw d = DRAWS.computeIfAbsent(id, Draw::new);
		// Relâché entre-temps : on n'arme jamais le bras (sinon il reste
		// coincé en position « tenu » jusqu'au timeout).
		if (d.localRelease)
			return;
		if (d.ending)
			revive(d); // relancé avant la fin de l'extinction
		d.confirmed = true;
		d.sinceSync = 0;
		d.key = key;
	}

	/**
	 * Synchro périodique : prolonge le suivi et crée le draw si le start a
	 * été perdu. Ignorée après un relâché local.
	 */
	public static void onSync(int id, int key) {
		Draw d = DRAWS.get(id);
		if (d == null) {
			d = new Draw(id);
			// A draw first seen through a sync starts fully raised and past the early ramp.
			d.prevRaise = d.raise = 1f; // bras déjà levé
			d.age = 40; // saute la montée en puissance
			DRAWS.put(id, d);
		} else if (d.localRelease) {
			return; // relâché : ignorer les synchros en retard
		} else if (d.ending) {
			revive(d); // en extinction → relance
		}
		d.confirmed = true;
		d.sinceSync = 0;
		d.key = key;
	}

	public static void onEnd(int id) {
		Draw d = DRAWS.get(id);
		if (d != null)
			end(d);
	}

	private static void revive(Draw d) {
		d.ending = false;
		d.localRelease = false;
		d.releaseSent = false;
		d.confirmed = false;
		// Resets confirmed so the prediction timeout applies again; the old sound is stopped and
		// the next tick creates a new one.
		d.age = 0; // relance la montée en puissance
		d.emitAcc = 0;
		d.sinceSync = 0;
		if (d.sound != null)
			d.sound.done = true;
		d.sound = null;
	}

	private static void end(Draw d) {
		if (d.ending)
			return;
		d.ending = true;
		// Only wisps not yet harvested fall; spiralling ones stay in wisps until absorbed, so
		// ending never cuts a spiral short.
		Iterator<VWisp> it = d.wisps.iterator();
		while (it.hasNext()) {
			VWisp w = it.next();
			if (w.spiral >= 0)
				continue; // déjà dans la spirale : on la termine (absorbée)
			it.remove(); // pas encore récoltées : tombent au sol
			w.age = 0;
			// Age reset so the 200-tick fall limit counts from here.
			w.vel = w.vel.scale(0.3);
			d.falling.add(w);
		}
		if (d.sound != null)
			d.sound.done = true;
	}

	public static void clear() {
		for (Draw d : DRAWS.values())
			kill(d);
		DRAWS.clear();
	}

	private static void kill(Draw d) {
		if (d.sound != null)
			d.sound.done = true;
		for (VWisp w : d.wisps)
			if (w.particle != null)
				w.particle.remove();
		for (VWisp w : d.falling)
			if (w.particle != null)
				w.particle.remove();
	}

	public static void clientTick() {
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		// A level change drops every draw, including on disconnect, when level becomes null.
		if (level != lastLevel) {
			clear();
			lastLevel = level;
		}
		if (level == null || mc.isPaused() || DRAWS.isEmpty())
			return;
		if (!Fx.ready())
			return;
		Iterator<Draw> it = DRAWS.values().iterator();
		while (it.hasNext()) {
			Draw d = it.next();
			if (tick(mc, level, d)) {
				kill(d);
				it.remove();
			}
		}
	}

	private static boolean tick(Minecraft mc, ClientLevel level, Draw d) {
		Entity e = level.getEntity(d.id);
		if (!(e instanceof Player p) || !e.isAlive())
			return ++d.missing > 40 || e != null;
		d.missing = 0;
		// More than 30 ticks without onStart or onSync ends a confirmed draw.
		d.sinceSync++;
		boolean local = p == mc.player;
		// Sans confirmation serveur : au bout du délai, extinction propre au
		// lieu d'une main levée à vie.
		if (!d.ending && !d.confirmed && d.age > PREDICT_TIMEOUT)
			end(d);
		// Synchro perdue depuis trop longtemps → extinction propre.
		if (!d.ending && d.confirmed && d.sinceSync > 30)
			end(d);
		if (local && !d.ending)
			watchKey(d);

		d.prevRaise = d.raise;
		// 0.25 per tick raises the arm fully in 4 ticks; 0.20 lowers it in 5.
		d.raise = d.ending ? Math.max(0, d.raise - RAISE_OUT)
				: Math.min(1, d.raise + RAISE_IN);

		RandomSource r = level.random;
		boolean fp = local && mc.options.getCameraType().isFirstPerson();

		if (!d.ending) { // pas d'émission pendant l'extinction
			d.age++;
			BlockPos chest = BlockPos.containing(p.getX(), p.getY() + 1.2, p.getZ());
			// && binds tighter than ||: rebuild when there is no field, after 10 ticks if the
			// chest block moved, or every 20 ticks regardless.
			if (d.field == null || ++d.fieldAge >= 10 && !chest.equals(d.fieldCenter) || d.fieldAge >= 20) {
				d.field = BackdraftSim.Field.build(level, chest);
				d.fieldCenter = chest;
				d.fieldAge = 0;
			}
			// age has just been incremented, so the first scan runs on age 1 and then every 20
			// ticks; a draw created by onSync at age 40 reaches 41 and scans at once.
			if (d.age % 20 == 1) {
				d.sources.clear();
				BackdraftSim.scanSources(level, chest, d.sources, 600);
			}
			emit(level, d, p, r);

			if (d.sound == null) {
				int id = d.id;
				// The suppliers read the draw by id on each call rather than capturing d, so they
				// see a revived or removed draw; the position goes null once ending, removed or
				// the entity is gone.
				d.sound = new SearingLanceClient.LoopSound(SoundEvents.ELYTRA_FLYING, () -> {
					Draw cur = DRAWS.get(id);
					Entity pe = Minecraft.getInstance().level != null
							? Minecraft.getInstance().level.getEntity(id)
							: null;
					return cur == null || cur.ending || pe == null ? null
							: pe.position().add(0, 1.2, 0);
				}, () -> {
					Draw cur = DRAWS.get(id);
					return cur == null ? 0 : (float) (0.15 + 0.55 * BackdraftProcedure.ramp(cur.age));
				}, () -> {
					Draw cur = DRAWS.get(id);
					return cur == null ? 1 : (float) (1.2 + 0.5 * BackdraftProcedure.ramp(cur.age));
				});
				mc.getSoundManager().play(d.sound);
			}
		}

		// Vitesse d'aspiration croissante avec la montée en puissance.
		double speed = Mth.lerp(BackdraftProcedure.ramp(d.age), 0.10, 0.55);
		float lod = local ? 1f : FxRecipes.lod(p.getX(), p.getZ());
		Iterator<VWisp> it = d.wisps.iterator();
		while (it.hasNext()) {
			VWisp w = it.next();
			// Braise déjà récoltée : elle suit sa spirale vers le torse.
			if (w.spiral >= 0) {
				if (spiralStep(level, p, fp, w, r)) {
					if (w.particle != null)
						w.particle.remove();
					it.remove();
				}
				continue;
			}
			Vec3 hand = FlameHands.fistWorld(p, fp, w.side == 1);
			int res = BackdraftSim.step(level, w, d.field, hand, speed, r);
			if (res == 1) {
				w.spiral = 0; // la braise COMMENCE sa spirale (la main l'a récoltée)
				FireFx.heat(level, hand, Vec3.ZERO, 0.25f, 0.3f, 3);
			} else if (res == 2) {
				FireFx.steam(level, w.pos.add(0, 0.2, 0), 0.5f);
				if (w.particle != null)
					w.particle.remove();
				it.remove();
				continue;
			}
			trail(level, w, r, lod);
		}
		Iterator<VWisp> fit = d.falling.iterator();
		while (fit.hasNext()) {
			VWisp w = fit.next();
			int res = BackdraftSim.fall(level, w);
			// A falling wisp with no result keeps trailing for up to 200 ticks, then dies.
			if (res == 0 && w.age < 200) {
				trail(level, w, r, lod);
				continue;
			}
			if (res == 3) { // s'allume en feu au sol
				for (int i = 0; i < 3; i++)
					FireFx.streamFlame(level, w.pos,
							new Vec3((r.nextDouble() - 0.5) * 0.05, 0.05, (r.nextDouble() - 0.5) * 0.05),
							r.nextFloat(), 0.6f, null).expireSoon(8 + r.nextInt(5));
				FireFx.ember(level, w.pos, new Vec3(0, 0.1, 0));
			} else if (res == 2) {
				FireFx.steam(level, w.pos.add(0, 0.2, 0), 0.5f);
			}
			// arrêtée ou trop vieille : meurt sans spirale
			if (w.particle != null)
				w.particle.remove();
			fit.remove();
		}
		// Removed only once ending, the arm is down and every wisp has been absorbed or has
		// fallen.
		return d.ending && d.raise <= 0 && d.wisps.isEmpty() && d.falling.isEmpty();
	}

	private static void emit(ClientLevel level, Draw d, Player p, RandomSource r) {
		// Adds 0.15 to 1.3 per tick, so at ramp 0 a wisp leaves about every 7 ticks and at full
		// ramp slightly more than one per tick.
		d.emitAcc += Mth.lerp(BackdraftProcedure.ramp(d.age), 0.15, 1.3);
		long now = level.getGameTime();
		// Entités en feu à portée : sources en plus des blocs.
		List<LivingEntity> burning = level.getEntitiesOfClass(LivingEntity.class,
				p.getBoundingBox().inflate(20), e -> e.isAlive() && e.isOnFire());
		int guard = 0;
		// guard caps the loop at 12 passes, including those skipped for cooldown or stale sources,
		// so a cooldown-heavy list cannot spin; at most 140 live wisps.
		while (d.emitAcc >= 1 && d.wisps.size() < 140 && guard++ < 12) {
			int total = d.sources.size() + burning.size();
			if (total == 0) {
				d.emitAcc = 0;
				return;
			}
			int pick = r.nextInt(total);
			Vec3 sp;
			if (pick >= d.sources.size()) { // entité en feu
				LivingEntity e = burning.get(pick - d.sources.size());
				Long ready = d.entityReady.get(e.getId());
				if (ready != null && now < ready)
					continue; // en recharge
				d.entityReady.put(e.getId(), now + BackdraftSim.SOURCE_COOLDOWN[5]);
				sp = e.getBoundingBox().getCenter();
			} else {
				BlockPos pos = d.sources.get(pick);
				Long ready = d.ready.get(pos);
				if (ready != null && now < ready)
					continue; // en recharge : on choisit une autre source
				BlockState st = level.getBlockState(pos);
				if (!BackdraftSim.isSourceState(st)) {
					// pick and total are recomputed each pass, so shrinking the list here leaves
					// no stale index.
					d.sources.remove(pick); // cache périmé : nettoyage paresseux
					continue;
				}
				int type = BackdraftSim.sourceType(st);
				d.ready.put(pos, now + BackdraftSim.SOURCE_COOLDOWN[type]);
				sp = BackdraftProcedure.spawnPoint(pos, type);
			}
			d.emitAcc -= 1;
			spawn(level, d, p, sp, r);
		}
		// Caps leftover credit so cooldowns or the 140 cap do not cause a burst later.
		if (d.emitAcc > 3)
			d.emitAcc = 3; // pas de rafale accumulée
	}

	private static void spawn(ClientLevel level, Draw d, Player p, Vec3 sp, RandomSource r) {
		VWisp w = new VWisp(sp, BackdraftSim.sideOf(p, sp), r.nextDouble() * Math.PI * 2);
		w.vel = new Vec3((r.nextDouble() - 0.5) * 0.04, 0.05, (r.nextDouble() - 0.5) * 0.04);
		float s = WISP_SIZE * (0.85f + r.nextFloat() * 0.3f);
		// The particle outlives the wisp and is removed explicitly; its motion re-places it on
		// w.pos every tick.
		FxParticle f = Fx.flame(level, sp.x, sp.y, sp.z).loop(2, 4).size(s, s).life(2400);
		f.motion(q -> q.place(w.pos.x, w.pos.y, w.pos.z));
		f.settle();
		f.spawn();
		w.particle = f;
		d.wisps.add(w);
		// jaillissement à la source, seulement si le LOD le permet
		if (FxRecipes.lod(sp.x, sp.z) > 0) {
			FireFx.streamFlame(level, sp, new Vec3(0, 0.04, 0), r.nextFloat(), 0.45f, null)
					.expireSoon(6 + r.nextInt(4));
			if (r.nextFloat() < 0.3f)
				FireFx.ember(level, sp, new Vec3((r.nextDouble() - 0.5) * 0.06, 0.08, (r.nextDouble() - 0.5) * 0.06));
		}
	}

	/** Petit éclat de braise laissé derrière une braise en vol. */
	private static void trail(ClientLevel level, VWisp w, RandomSource r, float lod) {
		// Trail chance is 0.7 × lod, so lod 0 emits nothing.
		if (r.nextFloat() >= 0.7f * lod)
			return;
		Fx.pixel(level, w.pos.x + (r.nextDouble() - 0.5) * 0.05,
				w.pos.y + (r.nextDouble() - 0.5) * 0.05,
				w.pos.z + (r.nextDouble() - 0.5) * 0.05)
				.velocity(0, 0.008, 0).size(0.018f, 0.008f).life(5 + r.nextInt(4)).fade(0f, 0.5f)
				.color(FireFx.EMBER_HOT[0], FireFx.EMBER_HOT[1], FireFx.EMBER_HOT[2],
						FireFx.EMBER_DEEP[0], FireFx.EMBER_DEEP[1], FireFx.EMBER_DEEP[2])
				.spawn();
	}

	/**
	 * Avance la spirale d'une braise récoltée : main → épaule → poitrine, en
	 * hélice autour du chemin. Retourne vrai quand la braise rejoint le
	 * corps.
	 */
	private static boolean spiralStep(ClientLevel level, Player p, boolean fp, VWisp w, RandomSource r) {
		// durée de la spirale en ticks
		int n = 12;
		w.spiral++;
		float yaw = p.getYRot() * Mth.DEG_TO_RAD;
		Vec3 right = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
		Vec3 fwd = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
		Vec3 hand = FlameHands.fistWorld(p, fp, w.side == 1);
		Vec3 shoulder = p.position().add(0, 1.38, 0).add(right.scale(w.side == 0 ? 0.36 : -0.36));
		Vec3 chest = p.position().add(0, 1.1, 0).add(fwd.scale(0.18));
		// Premier segment main → épaule, puis épaule → poitrine.
		Vec3 a, b;
		double k;
		// n = 12: spiral ticks 1 to 7 (s up to 0.583) run hand to shoulder, ticks 8 to 12 run
		// shoulder to chest.
		double s = (double) w.spiral / n;
		if (s < 0.65) {
			a = hand;
			b = shoulder;
			k = s / 0.65;
		} else {
			a = shoulder;
			b = chest;
			k = (s - 0.65) / 0.35;
		}
		Vec3 axis = b.subtract(a);
		Vec3 point = a.add(axis.scale(k));
		// Hand and shoulder can coincide; an upward axis avoids normalizing a zero vector.
		Vec3 ax = axis.lengthSqr() < 1e-6 ? new Vec3(0, 1, 0) : axis.normalize();
		// The reference vector must not be parallel to the axis, otherwise the cross product is
		// zero and normalize fails.
		Vec3 u = Math.abs(ax.y) > 0.9 ? new Vec3(1, 0, 0).cross(ax).normalize()
				: new Vec3(0, 1, 0).cross(ax).normalize();
		Vec3 v = ax.cross(u);
		// le rayon se resserre en approchant du torse
		double ang = w.phase + w.spiral * SPIRAL_SPIN, rad = SPIRAL_RADIUS * (1 - 0.65 * s);
		w.pos = point.add(u.scale(Math.cos(ang) * rad)).add(v.scale(Math.sin(ang) * rad));
		if (w.particle != null)
			w.particle.sizeMul = (float) Math.max(0.05, 1 - s * s * 0.95); // fond dans le torse
		return w.spiral >= n;
	}

	/**
	 * Détection locale du relâché de la touche : battement régulier tant
	 * qu'elle est tenue, message de relâché une seule fois sinon.
	 */
	private static void watchKey(Draw d) {
		if (holdKeys == null)
			holdKeys = new KeyMapping[] { UModKeyMappings.X_SKILL, UModKeyMappings.C_SKILL, UModKeyMappings.V_SKILL,
					UModKeyMappings.G_SKILL, UModKeyMappings.Y_PASSIVE, UModKeyMappings.R_ULTI };
		// key -1 or out of range counts as released, as does a draw already released locally.
		boolean held = !d.localRelease && d.key >= 0 && d.key < holdKeys.length
				&& holdKeys[d.key].isDown();
		// While held, a hold message goes out every HEARTBEAT_TICKS ticks.
		if (held) {
			// Touche tenue : renvoie régulièrement l'état tenu au serveur.
			if (++d.heartbeat >= HEARTBEAT_TICKS) {
				d.heartbeat = 0;
				SkillHoldMessage.send((byte) 2, true);
			}
			return;
		}
		// The release message is sent once per draw; revive clears releaseSent for the next press.
		if (!d.releaseSent) {
			d.releaseSent = true;
			d.localRelease = true;
			SkillHoldMessage.send((byte) 2, false);
		}
		// Rétraction seulement après quelques ticks de geste.
		if (d.age >= 4)
			end(d);
	}
}
