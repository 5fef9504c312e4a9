/*
 * Presses the ten "CinderRoot" skills through one SkillBench shared by the class, each test on its
 * own floor patch with creepers or a koz placed ahead on +Z. Tests run by their @Order value: the
 * unannotated ones keep Order.DEFAULT and come first, then the sneak-held bind, the wings, the
 * hook pull and the hook swing, in that order. Checks read mob health, position and slowness, the
 * skill's state text, and render-type names in the frame output followed by a bark texture id.
 */
package net.mcreator.u.camara;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.mcreator.u.anastasia.SkillBench;
import net.mcreator.u.pet.KozEntity;
import net.mcreator.u.procedures.CinderWingsProcedure;
import net.mcreator.u.procedures.RootHookProcedure;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Camara's ten skills, each pressed from its key on its own patch of floor; wings and hook run last. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CamaraSkillsTest {
    static SkillBench b;
    /**
     * The bark texture id appended to a render-type name, as the frame output prints it, for
     * example "entity_cutout_no_cull" followed by this string.
     */
    static final String BARK = "[u_:textures/entity/camara/bark_heavy.png]";

    @BeforeAll
    static void start() {
        // Creating the bench sets the power and level 100 once for every test in the class.
        b = new SkillBench("CinderRoot");
    }

    @BeforeEach
    void settle() {
        b.run("tick 40");
    }

    @Test
    void rootSpearThrowsTheMobUp() {
        b.at(-18.5, -18.5, 0);
        Creeper c = b.creeper(-18.5, -12.5);
        b.bind("SKILL_1", 'X');
        b.run("key X");
        b.run("tick 8");
        assertTrue(b.frame().contains("entity_cutout_no_cull" + BARK));
        b.run("tick 4");
        // The floor is at y 64, so a y above 65 means the spear threw the creeper more than a
        // block into the air.
        assertTrue(c.getHealth() < 20 && c.getY() > 65, "health " + c.getHealth() + " y " + c.getY());
        assertTrue(b.state().contains("SKILL_1 cooldown"));
    }

    @Test
    void wovenWallStandsWhileHeldAndBurstsOnRelease() {
        b.at(-6.5, -18.5, 0);
        Creeper c = b.creeper(-6.5, -13.5);
        b.bind("SKILL_2", 'C');
        // Hold keeps C down across the following ticks until "hold C off" releases it.
        b.run("hold C");
        b.run("tick 20");
        assertTrue(b.frame().contains("entity_cutout_no_cull" + BARK));
        // While the wall stands it only blocks: the skill still runs and the creeper keeps all 20
        // health.
        assertTrue(b.state().contains("SKILL_2 running") && c.getHealth() == 20);
        b.run("hold C off");
        b.run("tick 20");
        // The creeper began at z -13.5, so a z above -12.5 means the burst pushed it over a block
        // away from the player.
        assertTrue(c.getHealth() < 20 && c.getZ() > -12.5, "health " + c.getHealth() + " z " + c.getZ());
        b.run("tick 10");
        assertTrue(b.state().contains("SKILL_2 cooldown"));
    }

    /** The javelin pins the koz where it stood, and the bark dome spreads over its model. */
    @Test
    void rootJavelinPinsTheMobUnderABarkDome() {
        b.at(6.5, -18.5, 10);
        b.run("spawn u_:koz 6.5 64 -10.5");
        // Looks up the koz just spawned in a half-block box around its spawn point; get(0) throws
        // if none is found.
        KozEntity k = b.host.level.getEntitiesOfClass(KozEntity.class, new AABB(6.5, 64, -10.5, 6.5, 64, -10.5).inflate(0.5)).get(0);
        // it holds still on the aim until the spear is in it, then its AI is back and the pin has to hold it
        k.setNoAi(true);
        b.bind("SKILL_3", 'V');
        b.run("key V");
        b.run("tick 14");
        assertTrue(k.getHealth() < k.getMaxHealth() && k.hasEffect(MobEffects.MOVEMENT_SLOWDOWN), "health " + k.getHealth());
        // AI comes back once the spear has hit, so from here only the pin can keep the koz in
        // place.
        k.setNoAi(false);
        assertTrue(b.frame().contains("entity_translucent" + BARK));
        b.run("tick 30");
        // A squared distance under 0.5 keeps the koz within about 0.7 blocks of where it was
        // spawned.
        assertTrue(k.distanceToSqr(6.5, 64, -10.5) < 0.5, "at " + k.position());
        assertTrue(b.state().contains("SKILL_3 cooldown"));
        // Removed so the koz cannot stray into later tests on the shared world.
        k.discard();
    }

    @Test
    void rootBindHoldsTheMobsInPlace() {
        b.at(18.5, -18.5, 0);
        Creeper c1 = b.creeper(18.5, -8.5);
        Creeper c2 = b.creeper(20.5, -7.5);
        b.bind("SKILL_4", 'G');
        b.run("key G");
        b.run("tick 40");
        // Both creepers, one offset two blocks sideways, must be hurt and slowed, so the bind
        // catches more than the mob straight ahead.
        for (Creeper c : new Creeper[] {c1, c2})
            assertTrue(c.getHealth() < 20 && c.hasEffect(MobEffects.MOVEMENT_SLOWDOWN), "health " + c.getHealth());
        assertTrue(c1.distanceToSqr(18.5, 64, -8.5) < 1, "at " + c1.position());
        assertTrue(b.frame().contains("entity_cutout_no_cull" + BARK));
        b.run("tick 70");
        assertTrue(b.state().contains("SKILL_4 cooldown"));
    }

    /** With sneak held the bind pulls what it caught in to the caster. */
    @Test
    @Order(Order.DEFAULT + 1)
    void rootBindWithSneakPullsTheMobsIn() {
        b.at(18.5, -4.5, 0);
        // 200 ticks pass first, so SKILL_4 from rootBindHoldsTheMobsInPlace, which the order runs
        // earlier, is no longer cooling down.
        b.run("tick 200");
        Creeper c = b.creeper(18.5, 5.5);
        b.bind("SKILL_4", 'G');
        // Shift is held only around the press; the pull follows from the sneak state at the moment
        // G goes down.
        b.run("hold shift");
        b.run("key G");
        b.run("hold shift off");
        b.run("tick 45");
        // The creeper started at z 5.5, so a z under 0.5 means it was drawn at least five blocks
        // toward the caster at -4.5.
        assertTrue(c.getZ() < 0.5 && c.getHealth() < 20, "z " + c.getZ() + " health " + c.getHealth());
    }

    @Test
    void splinterRainShootsFromTheWingsWhileHeld() {
        b.at(-18.5, -4.5, 5);
        Creeper c = b.creeper(-18.5, 7.5);
        b.bind("SKILL_5", 'Y');
        b.run("hold Y");
        b.run("tick 20");
        assertTrue(b.frame().contains("entity_cutout_no_cull[u_:textures/entity/camara/ember_seam.png]"));
        b.run("hold Y off");
        b.run("tick 20");
        assertTrue(c.getHealth() < 20, "health " + c.getHealth());
        assertTrue(b.state().contains("SKILL_5 cooldown"));
    }

    /** Each press feeds the next swing: two sweeps (6 damage), then the slam (9) on the mob ahead. */
    @Test
    void branchArmsSweepsTwiceThenSlams() {
        b.at(-6.5, -4.5, 0);
        Creeper c = b.creeper(-6.5, -1.5);
        b.bind("SKILL_6", 'R');
        b.run("key R");
        b.run("tick 5");
        // One sweep takes 6 of 20 health, leaving exactly 14.
        assertTrue(c.getHealth() == 14, "health " + c.getHealth());
        b.run("tick 7");
        b.run("key R");
        b.run("tick 12");
        // A fresh creeper takes the slam, so its damage is measured alone: 20 minus 9 leaves 11.
        Creeper slammed = b.creeper(-6.5, -0.5);
        b.run("key R");
        b.run("tick 8");
        assertTrue(slammed.getHealth() == 11, "health " + slammed.getHealth());
        // The skill still runs eight ticks after the slam and reaches cooldown six ticks later.
        assertTrue(b.state().contains("SKILL_6 running"));
        b.run("tick 6");
        assertTrue(b.state().contains("SKILL_6 cooldown"));
    }

    @Test
    void rootCrownLocksTheMobsInSightThenStrikes() {
        b.at(6.5, -4.5, 0);
        Creeper c = b.creeper(6.5, 3.5);
        b.bind("ULTI_1", 'V');
        b.run("key V");
        b.run("tick 50");
        // At tick 50 the creeper is locked in place (slowed) but still unhurt.
        assertTrue(c.hasEffect(MobEffects.MOVEMENT_SLOWDOWN) && c.getHealth() == 20);
        b.run("tick 35");
        // By tick 85 the strike has landed; at most 6 health left means at least 14 damage.
        assertTrue(c.getHealth() <= 6, "health " + c.getHealth());
        assertTrue(b.frame().contains("ember_eye.png"));
        b.run("tick 50");
        assertTrue(b.state().contains("ULTI_1 cooldown"));
    }

    @Test
    void ashForestCagesBurnsAndCollapses() {
        b.at(-18.5, 10.5, 0);
        Creeper c = b.creeper(-18.5, 20.5);
        b.bind("ULTI_2", 'G');
        b.run("key G");
        b.run("tick 40");
        assertTrue(b.frame().contains("entity_cutout_no_cull" + BARK));
        // At tick 40 the cage holds the creeper within a block of its spawn point, and the burning
        // has not hurt it yet.
        assertTrue(c.distanceToSqr(-18.5, 64, 20.5) < 1 && c.getHealth() == 20, "at " + c.position());
        b.run("tick 62");
        // After the collapse the creeper has at most 4 health and stands above y 64.5, so it was
        // lifted off the floor.
        assertTrue(c.getHealth() <= 4 && c.getY() > 64.5, "health " + c.getHealth() + " y " + c.getY());
        b.run("tick 30");
        assertTrue(b.state().contains("ULTI_2 cooldown"));
    }

    /** Wings grown, a jump in the air takes off (hold code 100 reaches the server); a dive lands in a shockwave. */
    @Test
    @Order(Order.DEFAULT + 2)
    void cinderWingsFlyAndDiveIntoTheMob() {
        b.at(6.5, 10.5, 0);
        Creeper c = b.creeper(6.5, 13.5);
        b.bind("PASSIVE_1", 'X');
        b.run("key X");
        b.run("tick 20");
        // The first jump leaves the ground; each later jump, eight ticks apart, is a jump in the
        // air that takes off and climbs.
        b.run("key space");
        b.run("tick 3");
        for (int i = 0; i < 4; i++) {
            b.run("key space");
            b.run("tick 8");
        }
        assertTrue(CinderWingsProcedure.flying(b.host.player));
        // The floor is at y 64, so a y above 70 means the flaps climbed more than six blocks.
        assertTrue(b.host.player.getY() > 70, "y " + b.host.player.getY());
        assertTrue(b.state().contains("PASSIVE_1 on"));
        // Pitch 80 aims almost straight down before shift drives the dive.
        b.run("look 0 80");
        b.run("key shift 25");
        assertTrue(c.getHealth() < 20, "health " + c.getHealth());
        // Landing ends the flight, and the second X press then turns the wings off.
        assertFalse(CinderWingsProcedure.flying(b.host.player));
        b.run("key X");
        b.run("tick 20");
        assertFalse(CinderWingsProcedure.on(b.host.player));
    }

    @Test
    @Order(Order.DEFAULT + 3)
    void rootHookPullsTheMobIn() {
        b.at(18.5, 10.5, 5);
        Creeper c = b.creeper(18.5, 22.5);
        b.bind("PASSIVE_2", 'C');
        b.run("key C");
        b.run("tick 12");
        // The creeper started at z 22.5, so a z under 14 means the hook dragged it more than 8.5
        // blocks toward the player.
        assertTrue(c.getZ() < 14 && c.getHealth() < 20, "z " + c.getZ() + " health " + c.getHealth());
    }

    /** Hooked to stone above after a jump off a pillar, held: she swings; a jump lets go (code 108) though C is held. */
    @Test
    @Order(Order.DEFAULT + 4)
    void rootHookSwingsWhileHeldAndAJumpLetsGo() {
        // A stone ceiling at y 80 above z 9 to 12 gives the hook something to catch on, and a
        // single block at y 72 is the pillar the player stands on.
        b.run("fill minecraft:stone -8 80 9 -5 80 12");
        b.run("fill minecraft:stone -7 72 -1 -7 72 -1");
        b.run("tp -6.5 73 -0.5");
        b.run("tick 5");
        // Negative pitch looks upward, toward the stone ceiling ahead.
        b.run("look 0 -31");
        b.bind("PASSIVE_2", 'C');
        b.run("key space");
        b.run("hold C");
        b.run("tick 30");
        // From z -0.5 the swing must carry the player past z 8 while staying above y 67, so the
        // player is hanging from the hook and has not fallen to the floor.
        assertTrue(b.host.player.getZ() > 8 && b.host.player.getY() > 67, "at " + b.host.player.position());
        assertTrue(RootHookProcedure.busy(b.host.player));
        b.run("key space");
        // Two ticks after the jump the hook is let go, though C is still held.
        b.run("tick 2");
        assertFalse(RootHookProcedure.busy(b.host.player));
        // Releases C so no later work starts with the key held.
        b.run("hold C off");
    }
}
