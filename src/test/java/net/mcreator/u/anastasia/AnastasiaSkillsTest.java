/*
 * Covers ten skills of one character with a single SkillBench built once for the class, so the
 * world, the player and the key bindings carry over from test to test. Each test moves to its own
 * patch of ground, binds a skill id to a key and drives the bench with text commands such as key,
 * hold, tick, fill and place. It then checks mob health, blocks, the rendered frame, and the
 * bench's state text for a cooldown or running entry. Under OrderAnnotation, unannotated tests get
 * Order.DEFAULT, so the tests marked +1 and +2 run after them and in that order.
 */
package net.mcreator.u.anastasia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.mcreator.u.flight.Flight;
import net.mcreator.u.network.UModVariables;
import net.mcreator.u.pet.KozEntity;
import net.mcreator.u.procedures.FlameFormProcedure;
import net.mcreator.u.procedures.SearingLanceProcedure;
import net.mcreator.u.skill.SkillUseClientState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Anastasia's ten skills, each pressed from its key on its own patch of floor. The flying ones run last. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AnastasiaSkillsTest {
    static SkillBench b;

    @BeforeAll
    static void start() {
        // Every test reuses this bench, so no test may assume a fresh world.
        b = new SkillBench("Pyrokinesis");
    }

    @BeforeEach
    void settle() {
        // Forty ticks before each test let whatever the previous test started play out before the
        // next one begins.
        b.run("tick 40");
    }

    @Test
    void infernoTorrentBurnsAndPushesTheMobAhead() {
        b.at(-18.5, -18.5, 0);
        // The creeper stands four blocks further along z than the player's spot.
        Creeper c = b.creeper(-18.5, -14.5);
        b.bind("SKILL_1", 'X');
        b.run("key X 30");
        b.run("tick 3");
        // A creeper's full health is 20, so any lower value means the skill's damage landed, and
        // fire ticks above zero show that it set the mob alight.
        assertTrue(c.getHealth() < 20 && c.getRemainingFireTicks() > 0, "health " + c.getHealth());
        // The creeper started at z -14.5, and the player's spot has a lower z, so a larger z means
        // it was pushed away from the player.
        assertTrue(c.getZ() > -14.5);
        assertTrue(b.state().contains("SKILL_1 cooldown"));
    }

    @Test
    void cinderCometBurstsOnTheMob() {
        b.at(-6.5, -18.5, 0);
        // The mob stands six blocks from the player's spot along z.
        Creeper c = b.creeper(-6.5, -12.5);
        b.bind("SKILL_2", 'C');
        b.run("key C");
        b.run("tick 20");
        assertTrue(c.getHealth() < 20, "health " + c.getHealth());
        assertTrue(b.state().contains("SKILL_2 cooldown"));
    }

    @Test
    void searingLanceBeamsAfterItsCharge() {
        b.at(6.5, -18.5, 0);
        b.bind("SKILL_3", 'V');
        b.run("key V");
        b.run("tick 50");
        // The creeper appears only after 50 ticks, so the damage checked below comes from the beam
        // after its charge and not from anything at the moment of the press.
        Creeper c = b.creeper(6.5, -13.5);
        b.run("tick 12");
        assertTrue(c.getHealth() < 20, "health " + c.getHealth());
        // The frame text must name a particle sheet, which shows that the beam drew particles.
        assertTrue(b.frame().contains("particle_sheet"));
        // A further 100 ticks pass before the cooldown is expected in the state text.
        b.run("tick 100");
        assertTrue(b.state().contains("SKILL_3 cooldown"));
    }

    @Test
    void flameVortexDrillsForwardOnRelease() {
        b.at(18.5, -18.5, 0);
        Creeper c = b.creeper(18.5, -13.5);
        b.bind("SKILL_4", 'G');
        // glass in its path (a block under a pane) is drilled through
        b.run("fill minecraft:glass 18 64 -16 18 64 -16");
        // The pane sits on the glass at x 18, z -16, between the player at z -18.5 and the creeper
        // at z -13.5.
        b.run("fill minecraft:glass_pane 18 65 -16 18 65 -16");
        b.run("key G 20");
        b.run("tick 2");
        // the drill's spin rolls the first-person camera
        assertFalse(b.frame().contains("roll 0.0"));
        b.run("tick 10");
        // Block z -16 spans -16 to -15, so a z above -15.5 puts the player past the middle of the
        // glass column.
        assertTrue(b.host.player.getZ() > -15.5, "z " + b.host.player.getZ());
        // Both blocks must be air, so the drill breaks the glass and the pane alike.
        assertTrue(b.host.level.getBlockState(new BlockPos(18, 64, -16)).isAir()
                && b.host.level.getBlockState(new BlockPos(18, 65, -16)).isAir(), "glass left standing");
        assertTrue(c.getHealth() < 20, "health " + c.getHealth());
        b.run("tick 20");
        assertTrue(b.state().contains("SKILL_4 cooldown"));
    }

    @Test
    void wildfireWallBurnsWhatStandsInIt() {
        b.at(-18.5, -4.5, 30);
        Creeper c = b.creeper(-18.5, -1.5);
        b.bind("SKILL_5", 'Y');
        // a tap draws a straight wall along the look
        b.run("key Y");
        // Thirty ticks after a single tap, the creeper three blocks ahead along z must have lost
        // health.
        b.run("tick 30");
        assertTrue(c.getHealth() < 20, "health " + c.getHealth());
        assertTrue(b.state().contains("SKILL_5 cooldown"));
    }

    @Test
    void kindleSummonsTheFirePet() {
        b.at(-6.5, -4.5, 0);
        b.bind("SKILL_6", 'R');
        b.run("key R");
        b.run("tick 30");
        // Exactly one KozEntity owned by the player within 16 blocks: a second summon, or none,
        // fails this.
        assertEquals(1, b.host.level.getEntitiesOfClass(KozEntity.class, b.host.player.getBoundingBox().inflate(16),
                k -> b.host.player.getUUID().equals(k.getOwnerUUID())).size());
        // While the pet is out the skill shows as running, not yet on cooldown.
        assertTrue(b.state().contains("SKILL_6 running"));
        assertTrue(b.frame().contains("u_:textures/entity/koz/"));
    }

    @Test
    void backdraftDrawsFlamesFromTorchesAndHeals() {
        b.at(6.5, -4.5, 0);
        // Three torches go near the player's spot, and only the one at 8 64 -2 is checked
        // afterwards.
        b.run("place minecraft:torch 8 64 -2");
        b.run("place minecraft:torch 5 64 -2");
        b.run("place minecraft:torch 6 64 -1");
        // Health is set to 12 of 20, so any healing shows up as a rise.
        b.host.player.setHealth(12);
        b.bind("PASSIVE_1", 'X');
        b.run("key X 100");
        b.run("tick 40");
        assertEquals(Blocks.AIR, b.host.level.getBlockState(new BlockPos(8, 64, -2)).getBlock());
        // The box is the torch's block grown by three on every side, which is where its dropped
        // item is expected.
        assertFalse(b.host.level.getEntitiesOfClass(ItemEntity.class, new AABB(8, 64, -2, 9, 65, -1).inflate(3)).isEmpty(), "a stick");
        assertTrue(b.host.player.getHealth() > 12, "health " + b.host.player.getHealth());
        assertTrue(b.state().contains("PASSIVE_1 cooldown"));
    }

    @Test
    void doomsunThrownAtTheMobBurnsIt() {
        b.at(18.5, -4.5, 15);
        // The creeper stands twelve blocks further along z than the player's spot, at 7.5 against
        // -4.5.
        Creeper c = b.creeper(18.5, 7.5);
        b.bind("ULTI_1", 'V');
        b.run("key V 60");
        b.run("tick 30");
        assertTrue(c.getHealth() < 20, "health " + c.getHealth());
        assertTrue(b.state().contains("ULTI_1 cooldown"));
    }

    @Test
    void hellfireRingErupts() {
        b.at(-18.5, 10.5, 30);
        Creeper c = b.creeper(-18.5, 13.5);
        b.bind("ULTI_2", 'G');
        b.run("hold G");
        b.run("tick 5");
        // the warm-up bar reaches the HUD while the ring channels
        float warmUp = SkillUseClientState.slots().get("ULTI_2").charge;
        // The key is held for 28 ticks in all and then released. The charge reading is asserted
        // only after the release, so a failure cannot leave G held for the tests that follow.
        b.run("tick 23");
        b.run("hold G off");
        b.run("tick 10");
        assertTrue(warmUp > 0, "warm-up " + warmUp);
        assertTrue(c.getHealth() < 20, "health " + c.getHealth());
        // The cooldown text is matched as a prefix starting with 8, alongside a separate count of
        // two charges.
        assertTrue(b.state().contains("ULTI_2 cooldown 8") && b.state().contains("charges 2"));
    }

    @Test
    @Order(Order.DEFAULT + 1)
    void flameFormGivesFlightAndTogglesOff() {
        b.at(6.5, 10.5, 0);
        b.bind("PASSIVE_2", 'C');
        b.run("key C");
        b.run("tick 35");
        // After 35 ticks the form must be active, with the anastasia flight style seen both in the
        // direct query and in the state text.
        assertTrue(FlameFormProcedure.isActive(b.host.player));
        assertEquals("anastasia", Flight.styleOf(b.host.player));
        assertTrue(b.state().contains("style anastasia"));
        assertTrue(b.frame().contains("u_:flame_form/player_"), "the composed flame skin");
        // A second press of the same key toggles the form off; 30 ticks later neither the form nor
        // a flight style may remain.
        b.run("key C");
        b.run("tick 30");
        assertFalse(FlameFormProcedure.using(b.host.player));
        assertNull(Flight.styleOf(b.host.player));
    }

    /** A drained body holds no technique: the lance ends at once and lets the player move again. */
    @Test
    @Order(Order.DEFAULT + 2)
    void nullwaterDrainEndsTheLanceAtOnce() {
        // Position -6.5, 10.5 lies in block -7, 10, the pool's own column, so the player stands in
        // the nullwater.
        b.at(-6.5, 10.5, 0);
        b.bind("SKILL_3", 'V');
        // a pool one block wide, walled in
        b.run("place u_:nullwater -7 64 10");
        // Stone on all four sides walls the single nullwater block in.
        for (String wall : new String[] {"-8 64 10", "-6 64 10", "-7 64 9", "-7 64 11"})
            b.run("place minecraft:stone " + wall);
        b.run("tick 180");
        b.run("key V");
        b.run("tick 10");
        // Ten ticks after the press the lance is still in use, so the drain has not yet ended it.
        assertTrue(SearingLanceProcedure.using(b.host.player));
        // This run's output is kept because the drained message is expected there; the state text
        // serves only as the failure message.
        String drained = b.run("tick 20");
        assertTrue(drained.contains("drained"), b.state());
        assertFalse(SearingLanceProcedure.using(b.host.player));
        // Any movement-speed modifier the skill added must be gone once the drain ends it.
        assertEquals(0, b.host.player.getAttributes().getInstance(Attributes.MOVEMENT_SPEED).getModifiers().size());
        // Only ANASTASIA is ruled out; no particular replacement value is required.
        assertNotEquals("ANASTASIA", b.host.player.getData(UModVariables.PLAYER_VARIABLES).ActiveCharacter);
    }
}
