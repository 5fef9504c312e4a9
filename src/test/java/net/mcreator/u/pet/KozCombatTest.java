package net.mcreator.u.pet;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.mcreator.u.example.Host;
import net.minecraft.world.entity.monster.Creeper;
import org.junit.jupiter.api.Test;

/** A tamed pet joins its owner's fight: the hostile mob the player hits is attacked by the pet. */
class KozCombatTest {
    @Test
    void petAttacksWhatItsOwnerHits() {
        Host host = Host.start();
        for (String line : new String[] {"give u_:koz_spawn_egg", "useon 0 63 2", "look 0 40", "give minecraft:coal", "use", "tick 20",
                "spawn minecraft:creeper 0.5 64 3.5", "look 0 10", "attack"})
            host.run(line);
        Creeper creeper = host.level.getEntitiesOfClass(Creeper.class, host.player.getBoundingBox().inflate(8)).get(0);
        float afterOwner = creeper.getHealth();
        host.run("tick 30");
        assertTrue(creeper.getHealth() < afterOwner, "health " + creeper.getHealth() + " after the owner's hit left " + afterOwner);
    }
}
