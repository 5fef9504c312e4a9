/*
 * Checks where a worn belt goes when the player dies, with and without keepInventory. A shared
 * helper equips the belt, kills the player, collects belt items near the body and respawns. Each
 * test then reads the waist slot on both the server and the client players.
 */
package net.mcreator.u.gear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.mcreator.u.example.Host;
import net.mcreator.u.luminex.armor.LuminexArmor;
import net.mcreator.u.luminex.armor.accessory.AccessorySlotType;
import net.mcreator.u.redolant.RedolantGear;
import net.minecraft.world.entity.item.ItemEntity;
import org.junit.jupiter.api.Test;

/**
 * Accessories drop where their wearer dies and the respawned player wears none, unless keepInventory is on, in which
 * case the respawned player wears them, on the server and the client.
 */
class AccessoryDeathTest {
    private static List<ItemEntity> beltsDroppedAfterDeath(Host host) {
        host.run("give u_:redolant_belt");
        host.run("use");
        // A kill of 1000 damage makes sure the player dies whatever their health or armor.
        host.player.hurt(host.level.damageSources().genericKill(), 1000f);
        // The drops are gathered before the respawn, within 3 blocks of where the player died.
        List<ItemEntity> dropped = host.level.getEntitiesOfClass(ItemEntity.class, host.player.getBoundingBox().inflate(3),
                e -> e.getItem().is(RedolantGear.BELT.get()));
        host.run("respawn");
        host.run("tick 1");
        // One tick after the respawn, the player must be alive again, so the slot checks read the
        // respawned player.
        assertTrue(host.player.isAlive());
        return dropped;
    }

    @Test
    void accessoriesDropOnDeath() {
        Host host = Host.start();
        // Exactly one belt item is dropped, so the belt is neither lost nor duplicated.
        assertEquals(1, beltsDroppedAfterDeath(host).size());
        assertTrue(host.player.getData(LuminexArmor.ACCESSORIES).get(AccessorySlotType.WAIST).isEmpty());
        assertTrue(host.localPlayer.getData(LuminexArmor.ACCESSORIES).get(AccessorySlotType.WAIST).isEmpty());
    }

    @Test
    void keepInventoryKeepsThem() {
        Host host = Host.start();
        host.run("gamerule keepInventory true");
        assertTrue(beltsDroppedAfterDeath(host).isEmpty());
        // With keepInventory on, nothing drops and the same belt is still worn on both sides.
        assertTrue(host.player.getData(LuminexArmor.ACCESSORIES).get(AccessorySlotType.WAIST).is(RedolantGear.BELT.get()));
        assertTrue(host.localPlayer.getData(LuminexArmor.ACCESSORIES).get(AccessorySlotType.WAIST).is(RedolantGear.BELT.get()));
    }
}
