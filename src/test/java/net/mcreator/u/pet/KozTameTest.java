/*
 * Checks both taming paths for a freshly hatched pet, each test on its own Host. hatch places the
 * egg, looks down toward it, takes the first pet within 4 blocks and asserts it is not tame, so
 * both tests start from an untamed pet in the player's aim.
 */
package net.mcreator.u.pet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.mcreator.u.example.Host;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** A pet hatched from its spawn egg is tamed by feeding it coal, or by petting it with an empty hand. */
class KozTameTest {
    private static KozEntity hatch(Host host) {
        host.run("give u_:koz_spawn_egg");
        host.run("useon 0 63 2");
        host.run("look 0 40");
        KozEntity pet = host.level.getEntitiesOfClass(KozEntity.class, host.player.getBoundingBox().inflate(4)).get(0);
        assertFalse(pet.isTame());
        return pet;
    }

    @Test
    void coalTamesThePet() {
        Host host = Host.start();
        KozEntity pet = hatch(host);
        // With three coal in hand, one use tames the pet and leaves two, so a feeding uses exactly
        // one coal.
        host.run("give minecraft:coal 3");
        host.run("use");
        assertSame(host.player, pet.getOwner());
        assertTrue(host.player.getMainHandItem().is(Items.COAL));
        assertEquals(2, host.player.getMainHandItem().getCount());
    }

    @Test
    void pettingTamesToo() {
        Host host = Host.start();
        KozEntity pet = hatch(host);
        // Nothing was given before this use, so the hand is empty and the use counts as petting.
        host.run("use");
        assertSame(host.player, pet.getOwner());
        assertTrue(pet.isBeingPetted());
    }
}
