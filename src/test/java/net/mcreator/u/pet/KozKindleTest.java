/*
 * Drives one Host through text commands to summon, cycle and recall the pet with R, checking
 * KozEntity state between steps. The setup sets a power and level 100 through /u13, opens the
 * character screen with U, presses two buttons, closes it with U, then presses R once and waits 60
 * ticks. Only then is the pet looked for within 5 blocks of the player.
 */
package net.mcreator.u.pet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.mcreator.u.example.Host;
import org.junit.jupiter.api.Test;

/** Kindle on R: a press summons the pet beside the player, a later press cycles its mode, a double tap recalls it. */
class KozKindleTest {
    @Test
    void kindleSummonsCyclesAndRecalls() {
        Host host = Host.start();
        for (String line : new String[] {"command /u13 genesis set Pyrokinesis", "command /u13 level set 100", "key U", "button 237 91",
                "button 252 161", "key U", "key R", "tick 60"})
            host.run(line);
        List<KozEntity> pets = host.level.getEntitiesOfClass(KozEntity.class, host.player.getBoundingBox().inflate(5));
        assertEquals(1, pets.size());
        KozEntity pet = pets.get(0);
        assertSame(host.player, pet.getOwner());
        assertEquals(KozEntity.MODE_FOLLOW, pet.getMode());
        // A single press after the summon moves the mode from MODE_FOLLOW to MODE_STAY, with 10
        // ticks run before the check.
        host.run("key R");
        host.run("tick 10");
        assertEquals(KozEntity.MODE_STAY, pet.getMode());
        // The two presses have no tick between them, so together they count as one double tap. The
        // mode check afterwards shows it stayed at MODE_STAY rather than cycling again.
        host.run("key R");
        host.run("key R");
        host.run("tick 30");
        assertTrue(pet.isRemoved());
        assertEquals(KozEntity.MODE_STAY, pet.getMode(), "a double tap does not also cycle");
    }
}
