package net.mcreator.u.nullwater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.mcreator.u.example.Host;
import net.mcreator.u.network.UModVariables;
import net.mcreator.u.pet.KozEntity;
import net.mcreator.u.skill.U13Progress;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.Test;

/** A player with a power submerged in nullwater for 200 ticks is drained, and gets the power back 600 ticks after leaving. */
class PowerDrainTest {
    @Test
    void submergedPlayerIsDrainedAndLaterRestored() {
        Host host = Host.start();
        for (String line : new String[] {"command /u13 genesis set Pyrokinesis", "give u_:nullwater_bucket", "look 0 90", "use",
                "tick 199"})
            host.run(line);
        assertTrue(U13Progress.hasPower(host.player));
        host.run("tick 1");
        assertFalse(U13Progress.hasPower(host.player));
        assertFalse(U13Progress.hasPower(host.localPlayer));
        assertEquals("ANASTASIA", PowerDrain.storedPower(host.player));
        assertTrue(host.player.getEffect(Nullwater.POWERLESS).isInfiniteDuration());
        assertTrue(host.player.getHealth() < host.player.getMaxHealth(), "nullwater hurts");

        host.run("tp 5.5 64 5.5");
        host.run("tick 600");
        assertTrue(PowerDrain.drained(host.player));
        host.run("tick 1");
        assertFalse(PowerDrain.drained(host.player));
        assertFalse(host.player.hasEffect(Nullwater.POWERLESS));
        assertEquals("ANASTASIA", host.player.getData(UModVariables.PLAYER_VARIABLES).ActiveCharacter);
        assertEquals("ANASTASIA", host.localPlayer.getData(UModVariables.PLAYER_VARIABLES).ActiveCharacter);
    }

    /** Exposure bleeds off at 2 per tick out of the fluid: 150 in, 30 out leaves 90, so 100 more in is not enough. */
    @Test
    void shortWadesDoNotAddUp() {
        Host host = Host.start();
        for (String line : new String[] {"command /u13 genesis set Pyrokinesis", "place u_:nullwater 0 64 0", "tick 150",
                "tp 3.5 64 0.5", "tick 30", "tp 0.5 64 0.5", "tick 100"})
            host.run(line);
        assertTrue(U13Progress.hasPower(host.player));
        host.run("tick 10");
        assertFalse(U13Progress.hasPower(host.player));
    }

    /** A long stay while drained builds no exposure: after the power is back, a short wade does not drain it again. */
    @Test
    void stayWhileDrainedDoesNotShortenTheNextDelay() {
        Host host = Host.start();
        // so that the long stay does not kill
        host.player.getAbilities().invulnerable = true;
        for (String line : new String[] {"command /u13 genesis set Pyrokinesis", "place u_:nullwater 0 64 0", "tick 1600",
                "tp 3.5 64 0.5", "tick 601"})
            host.run(line);
        assertTrue(U13Progress.hasPower(host.player));
        host.run("tp 0.5 64 0.5");
        host.run("tick 20");
        assertTrue(U13Progress.hasPower(host.player));
    }

    /** A drain ends the fire techniques that run: Kindle's pet is sent away (discarded, not killed). */
    @Test
    void drainEndsRunningTechniques() {
        Host host = Host.start();
        for (String line : new String[] {"command /u13 genesis set Pyrokinesis", "command /u13 level set 100", "key U", "button 237 91",
                "button 252 161", "key U", "key R", "tick 60"})
            host.run(line);
        KozEntity pet = host.level.getEntitiesOfClass(KozEntity.class, host.player.getBoundingBox().inflate(5)).get(0);
        // without AI, so that it does not walk up and shove its owner out of the nullwater
        pet.setNoAi(true);
        for (String line : new String[] {"give u_:nullwater_bucket", "look 0 90", "use", "tick 210"})
            host.run(line);
        assertFalse(U13Progress.hasPower(host.player));
        assertEquals(Entity.RemovalReason.DISCARDED, pet.getRemovalReason());
    }
}
