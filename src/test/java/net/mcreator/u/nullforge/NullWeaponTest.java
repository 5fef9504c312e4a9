/*
 * Checks that null weapons put POWERLESS on what they hit. The tests give, spawn, aim and attack
 * through Host commands, then read effects off the mobs found by mob. The hammer and blade tests
 * use the same villager, creeper and aim, so the weapon is the only thing that differs. The arrow
 * test shoots a creeper, then fires into the ground and walks onto the arrow to pick it up.
 */
package net.mcreator.u.nullforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.mcreator.u.example.Host;
import net.mcreator.u.nullwater.Nullwater;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** Every hit of a null weapon nullifies: the struck mob (and, for the hammer, those around it) turns POWERLESS. */
class NullWeaponTest {
    /**
     * Returns the first mob of that class in a 32-wide box around the origin; each test spawns one
     * of each class, and an empty result makes get(0) throw IndexOutOfBoundsException.
     */
    private static <T extends LivingEntity> T mob(Host host, Class<T> type) {
        return host.level.getEntitiesOfClass(type, new AABB(-16, 60, -16, 16, 70, 16)).get(0);
    }

    @Test
    void hammerNullifiesTargetAndThoseAroundIt() {
        Host host = Host.start();
        // Aimed with look 0 10, the villager takes the hit, while the creeper stands two blocks to
        // one side, close to it.
        for (String line : new String[] {"give u_:null_hammer", "spawn minecraft:villager 0.5 64 2.5",
                "spawn minecraft:creeper 2.5 64 3.5", "look 0 10", "attack"})
            host.run(line);
        assertTrue(mob(host, Villager.class).hasEffect(Nullwater.POWERLESS));
        // The creeper that was only near the hit gets POWERLESS for exactly NULL_TICKS, checked on
        // the tick of the attack.
        assertEquals(NullFx.NULL_TICKS, mob(host, Creeper.class).getEffect(Nullwater.POWERLESS).getDuration());
    }

    @Test
    void bladeNullifiesOnlyItsTarget() {
        Host host = Host.start();
        for (String line : new String[] {"give u_:null_blade", "spawn minecraft:villager 0.5 64 2.5",
                "spawn minecraft:creeper 2.5 64 3.5", "look 0 10", "attack"})
            host.run(line);
        assertTrue(mob(host, Villager.class).hasEffect(Nullwater.POWERLESS));
        // The same aim with the blade leaves the neighbouring creeper untouched.
        assertFalse(mob(host, Creeper.class).hasEffect(Nullwater.POWERLESS));
    }

    @Test
    void nullArrowNullifiesAndIsPickedUpAsNullArrow() {
        Host host = Host.start();
        for (String line : new String[] {"give minecraft:bow", "give u_:null_arrow 2", "spawn minecraft:creeper -6.5 64 0.5"})
            host.run(line);
        // without AI, so that it does not stroll off the aim while the bow is drawn
        mob(host, Creeper.class).setNoAi(true);
        // Yaw 90 faces toward the creeper at x −6.5; use 20 keeps the bow drawn before it lets go.
        for (String line : new String[] {"look 90 5", "use 20", "tick 5"})
            host.run(line);
        assertTrue(mob(host, Creeper.class).hasEffect(Nullwater.POWERLESS));
        // one shot into the ground, then walked over
        host.run("look 0 20");
        host.run("use 20");
        host.run("tick 5");
        // Exactly one NullArrow lies in range: the one shot into the ground.
        List<NullArrow> stuck = host.level.getEntitiesOfClass(NullArrow.class, new AABB(-8, 60, -8, 8, 70, 8));
        assertEquals(1, stuck.size());
        // Both arrows have been shot, so none is in the inventory yet.
        assertFalse(host.player.getInventory().contains(new net.minecraft.world.item.ItemStack(NullForgeRegistry.NULL_ARROW.get())));
        // Locale.ROOT keeps the decimal point a dot whatever the default locale, so the tp command
        // parses.
        host.run(String.format(java.util.Locale.ROOT, "tp %.2f 64 %.2f", stuck.get(0).getX(), stuck.get(0).getZ()));
        host.run("tick 2");
        // Walking over the arrow picks it up as a null arrow item.
        assertTrue(host.player.getInventory().contains(new net.minecraft.world.item.ItemStack(NullForgeRegistry.NULL_ARROW.get())));
    }
}
