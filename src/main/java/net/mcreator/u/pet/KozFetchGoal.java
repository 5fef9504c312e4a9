package net.mcreator.u.pet;

import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Go get it. Two jobs, one behaviour:
 * <ul>
 *   <li><b>Fetch</b> -- {@link #PICK}: an item is lying near the pup (especially one the
 *       OWNER just threw). Go over and scoop it up.</li>
 *   <li><b>Return</b> -- {@link #DELIVER}: once carrying, bring it back to the owner.</li>
 * </ul>
 * Items dropped by the owner are always chased; other items on the ground only on a
 * rare idle roll scaled by playfulness, and never while the pup is staying.
 */
public class KozFetchGoal extends Goal {

	private static final int IDLE_FETCH_CHANCE = 600; // base 1-in-N roll for unprompted fetching (scaled by playfulness)
	private final KozEntity koz;
	private static final int PICK = 1, DELIVER = 2;

	private int mode, repath;
	private int ticks;                // total runtime guard
	@Nullable private ItemEntity item;
	private boolean excited;          // chasing an owner-thrown item -> run to it
	private int tries;                // scoop attempts; gives up after a few
	private boolean teased;           // one keep-away tease per carry
	@Nullable private ItemEntity givenUp; // last item given up on; skipped by later searches

	public KozFetchGoal(KozEntity koz) {
		this.koz = koz;
		this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
	}

	private boolean busy() {
		KozEntity k = koz;
		// Only the idle actions 5 and 39 may be running; start() ends them so the errand can take
		// over.
		return k.isSleeping() || k.inSkillAction() || k.getTarget() != null || k.isBeingPetted()
				|| (!k.onGround() && !k.isInWater())
				|| (k.getAction() != 0 && k.getAction() != 39
						&& k.getAction() != 5);
	}

	@Override
	public boolean canUse() {
		KozEntity k = koz;
		if (busy())
			return false;
		Player owner = k.getOwner() instanceof Player op ? op : null;

		if (k.isCarrying()) { // bring it home
			boolean owed = k.fromOwner || k.getNeed() > 0.45f;
			// 484 is 22 squared. The 1.7 lower bound matches the hand-over distance in tick(), so
			// the goal never starts already in range.
			if (owed && owner != null && !k.isStaying() && k.getAction() != 39
					&& k.distanceToSqr(owner) < 484.0 && k.distanceToSqr(owner) > 1.7 * 1.7
					&& k.getSensing().hasLineOfSight(owner)) {
				// Chance is 0.22 × playfulness. teased is cleared only when nothing is being
				// carried, so this happens at most once per carry.
				if (k.fromOwner && !teased && k.getRandom().nextFloat() < 0.22f * k.playfulness) {
					teased = true;
					k.startAction(KozEntity.KEEP_AWAY, 70 + k.getRandom().nextInt(30)); // keep-away tease
					return false;
				}
				mode = DELIVER;
				return true;
			}
			return false;
		}
		teased = false;
		if (k.isStaying())
			return false; // staying at its spot -- don't leave it to go fetch

		// Searches 12 blocks out horizontally and 3 vertically. givenUp excludes only the single
		// most recent item abandoned.
		List<ItemEntity> cand = k.level().getEntitiesOfClass(ItemEntity.class,
				k.getBoundingBox().inflate(12, 3, 12), e -> e.isAlive() && !e.getItem().isEmpty()
						&& !e.hasPickUpDelay() && !isOwnDrop(k, e) && e != givenUp);
		if (cand.isEmpty())
			return false;
		// fresh owner throw? chase it right now. otherwise only on a rare idle roll.
		ItemEntity thrown = null;
		for (ItemEntity e : cand) {
			Entity by = e.getOwner();
			// 600 ticks is 30 seconds at 20 ticks per second.
			if (owner != null && by == owner && e.getAge() < 600) { thrown = e; break; }
		}
		if (thrown != null) {
			item = thrown;
			excited = true;
		} else {
			// Example: playfulness 1.0 gives 600, which reducedTickDelay halves to 300, for a
			// 1-in-300 chance per check. Playfulness 2.0 gives 1-in-150.
			if (k.getRandom().nextInt(reducedTickDelay((int) (IDLE_FETCH_CHANCE / k.playfulness))) != 0
					|| k.getEnergy() < 0.2f)
				return false;
			item = cand.get(k.getRandom().nextInt(cand.size()));
			excited = false;
		}
		mode = PICK;
		return true;
	}

	/** never fetch back the pup's own drops younger than 1200 ticks. */
	private static boolean isOwnDrop(KozEntity k, ItemEntity e) {
		// 1200 ticks is one minute.
		return e.getOwner() == k && e.getAge() < 1200;
	}

	@Override
	public void start() {
		repath = 0;
		ticks = 0;
		tries = 0;
		if (koz.getAction() == 5 || koz.getAction() == 39)
			koz.endAction(false); // the current idle action yields to the errand
		if (mode == PICK && excited) { // go get it!
			koz.playSound(SoundEvents.FOX_AMBIENT, 0.6f, 1.9f);
			koz.setRunning(true);
		}
	}

	@Override
	public boolean canContinueToUse() {
		KozEntity k = koz;
		// The 400-tick cap ends the errand after 20 seconds whatever its state.
		if (k.isSleeping() || k.inSkillAction() || k.getTarget() != null || ticks > 400)
			return false;
		int a = k.getAction();
		if (a == 36 || a == 37)
			return true; // commit to the scoop / the hand-over
		if (mode == PICK)
			return !k.isCarrying() && item != null && item.isAlive() && a == 0;
		Player owner = k.getOwner() instanceof Player op ? op : null;
		// 900 is 30 squared. This is looser than the 22-block start range, so small drift doesn't
		// cancel a delivery.
		return k.isCarrying() && owner != null && a == 0 && k.distanceToSqr(owner) < 900.0;
	}

	@Override
	public void stop() {
		this.koz.getNavigation().stop();
		this.koz.setRunning(false);
		item = null;
		mode = 0;
	}

	@Override
	public boolean requiresUpdateEveryTick() {
		return true;
	}

	@Override
	public void tick() {
		KozEntity k = koz;
		ticks++;
		int a = k.getAction();
		if (a == 36 || a == 37)
			return; // the scoop / hand-over plays out

		if (mode == PICK && item != null) {
			k.getLookControl().setLookAt(item, 30, 60);
			double d = k.distanceTo(item);
			if (d < 1.1) {
				// Each arrival uses one try, and the third arrival abandons the item. Clearing
				// item then fails canContinueToUse.
				if (++tries > 2) { // can't get it -- drop the errand
					givenUp = item;
					item = null;
					return;
				}
				k.getNavigation().stop();
				k.setRunning(false);
				k.fetchItem = item;
				k.startAction(KozEntity.PICKUP, KozEntity.PICKUP_LEN);
				return;
			}
			if (--repath <= 0) {
				repath = 6;
				k.getNavigation().moveTo(item, excited ? 1.7 : 1.0);
			}
		} else if (mode == DELIVER && k.getOwner() instanceof Player owner) {
			k.getLookControl().setLookAt(owner, 30, 30);
			double d = k.distanceTo(owner);
			if (d < 1.7) {
				k.getNavigation().stop();
				k.setRunning(false);
				k.startAction(KozEntity.DROP, KozEntity.DROP_LEN); // present it to the owner
				return;
			}
			// Run-or-walk is re-evaluated every tick, while the path is refreshed only every 6
			// ticks.
			boolean far = d > 7.0;
			k.setRunning(far);
			if (--repath <= 0) {
				repath = 6;
				k.getNavigation().moveTo(owner, far ? 1.6 : 1.05);
			}
		}
	}
}
