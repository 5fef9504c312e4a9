package net.mcreator.u.pet;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Decides when the pup attacks and with which move, then steers toward the target
 * so the attack actually lands. It fights only while a live target exists; while
 * staying it only engages targets within a 12 block leash, otherwise a moving
 * target is simply followed.
 */
public class KozCombatGoal extends Goal {

	private final KozEntity koz;
	private int gap;
	private int repath;
	private int combo;

	public KozCombatGoal(KozEntity koz) {
		this.koz = koz;
		this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
	}

	private boolean valid() {
		LivingEntity t = koz.getTarget();
		if (t == null || !t.isAlive() || koz.inSkillAction())
			return false;
		if (koz.isStaying() && koz.distanceToSqr(t) >= 144.0) // guarding a spot: 12 block leash
			return false;
		return true;
	}

	@Override
	public boolean canUse() {
		return valid();
	}

	@Override
	public boolean canContinueToUse() {
		return valid();
	}

	@Override
	public void start() {
		gap = 4;
		combo = 0;
		// drop out of any non-attack action and react
		int a = koz.getAction();
		if (a != 0 && !KozEntity.isAttack(a))
			koz.endAction(false);
	}

	@Override
	public void stop() {
		this.koz.getNavigation().stop();
		this.koz.setRunning(false);
	}

	@Override
	public boolean requiresUpdateEveryTick() {
		return true;
	}

	@Override
	public void tick() {
		KozEntity k = koz;
		LivingEntity t = k.getTarget();
		if (t == null)
			return;
		k.getLookControl().setLookAt(t, 30, 30);

		int a = k.getAction();
		// gap is re-rolled to 5..10 on every tick of a swing, so the pause before the next move
		// only starts counting down once the swing has finished.
		if (KozEntity.isAttack(a)) { // mid-swing: let it land, no pathing
			gap = 5 + k.getRandom().nextInt(6);
			return;
		}
		if (a != 0)
			k.endAction(false); // a non-attack action is running -> re-engage

		// d measures to the target's near edge rather than its centre: centres 3.0 apart with a
		// 0.6-wide target gives d = 2.7, so the range checks below still work against wide mobs.
		double d = k.distanceTo(t) - t.getBbWidth() * 0.5;
		boolean los = k.getSensing().hasLineOfSight(t);

		if (--gap > 0) {
			if (d > 2.0)
				approach(t, d);
			else
				k.getNavigation().stop();
			return;
		}

		// choose a move (all self-finishing; AI resumes when they end)
		if (k.getHeat() >= 5 && d < 2.8) {
			fire(KozEntity.ATK_SPIN); // enough heat -> finisher
		} else if (d <= 2.3) { // melee range
			combo++;
			// Without line of sight the fourth strike falls back to the alternation, so combo 4
			// fires 31.
			if (combo % 4 == 0 && los)
				fire(KozEntity.ATK_BREATH); // every fourth strike
			else
				fire(combo % 2 == 1 ? KozEntity.ATK_CLAW : KozEntity.ATK_TAIL); // the combo alternates
		} else if (d < 6.5 && los && k.onGround()
				&& k.getRandom().nextFloat() < 0.55f) {
			fire(d < 4.2 && k.getRandom().nextBoolean() ? KozEntity.ATK_BREATH : KozEntity.ATK_POUNCE);
		} else if (d < 12 && d > 4.5 && los && k.getRandom().nextFloat() < 0.6f) {
			fire(KozEntity.ATK_SPIT);
		} else {
			approach(t, d); // not in range for anything yet -- close the gap
		}
	}

	private void fire(int action) {
		koz.getNavigation().stop();
		koz.setRunning(false);
		koz.attack(action);
	}

	private void approach(LivingEntity t, double d) {
		KozEntity k = koz;
		// repath starts at 0, so the first call paths at once; after that the path is recomputed
		// at most every 6 ticks.
		if (--repath <= 0) {
			repath = 6;
			boolean far = d > 4.0;
			k.setRunning(far); // run when far, walk when close
			k.getNavigation().moveTo(t, far ? 1.8 : 1.2);
		}
	}
}
