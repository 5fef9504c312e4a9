package net.mcreator.u.redolant;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.mcreator.u.anastasia.SkillBench;
import net.mcreator.u.procedures.GroundPoundProcedure;
import net.mcreator.u.procedures.ObituaryProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Redolant Man's skills pressed again: a mob pounded twice in a row, a punch in a newly opened world, and a mob stunned
 * there whose chunk unloads.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RedolantRepeatTest {
    static SkillBench b = new SkillBench("AbsoluteFlight");

    /** Pounded again while its AI is still dazed from the first pound: the AI still comes back after the second. */
    @Test
    @Order(1)
    void mobPoundedTwiceGetsItsAiBack() {
        b.run("command /u13 cooldown false");
        b.at(-18.5, -4.5, 0);
        // bedrock under the patch: no crater drops the mob out of reach
        b.run("fill minecraft:bedrock -24 63 -8 -13 63 4");
        Creeper c = b.spawn(-18.5, -0.5);
        c.getAttribute(Attributes.MAX_HEALTH).setBaseValue(500);
        c.setHealth(500);
        b.bind("SKILL_5", 'Y');
        b.run("key Y");
        for (int i = 0; i < 80 && GroundPoundProcedure.busy(b.host.player); i++)
            b.run("tick 1");
        b.run("tick 12");
        assertTrue(c.isNoAi() && c.isAlive(), "dazed " + c);
        Vec3 d = c.position().add(0, 0.9, 0).subtract(b.host.player.getEyePosition());
        b.run("look " + Math.toDegrees(Math.atan2(-d.x, d.z)) + " " + Math.toDegrees(-Math.atan2(d.y, d.horizontalDistance())));
        b.run("key Y");
        assertTrue(GroundPoundProcedure.busy(b.host.player));
        b.run("tick 120");
        assertFalse(c.isNoAi(), "creeper " + c);
    }

    /** The first world's clock ran further than the new one's: the punch in the new world is not refused. */
    @Test
    @Order(2)
    void headlineInANewWorldIsNotLockedOut() {
        b.run("tick 600");
        b.at(-6.5, -18.5, 0);
        b.bind("SKILL_1", 'X');
        b.run("key X");
        b.run("tick 20");
        b = new SkillBench("AbsoluteFlight");
        b.at(-18.5, -18.5, 0);
        Creeper c = b.creeper(-18.5, -16.5);
        b.bind("SKILL_1", 'X');
        b.run("key X");
        b.run("tick 20");
        assertTrue(c.getHealth() < 20, "creeper " + c);
    }

    /** The stunned mob's chunk unloads before the stun runs out: loaded again, it has its AI back. */
    @Test
    @Order(3)
    void obituaryStunnedMobUnloadedGetsItsAiBack() {
        b.run("tick 40");
        b.at(18.5, -4.5, 0);
        Creeper c = b.spawn(18.5, -1.5);
        b.bind("ULTI_1", 'V');
        b.run("key V");
        b.run("tick 12");
        assertTrue(c.isNoAi(), "stunned " + c);
        // the chunk unloads: the mob is saved, then taken off the level
        CompoundTag saved = new CompoundTag();
        c.save(saved);
        c.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        b.run("tick " + (ObituaryProcedure.STUN_TICKS + 10));
        Creeper back = new Creeper(EntityType.CREEPER, b.host.level);
        back.load(saved);
        b.host.level.addFreshEntity(back);
        assertFalse(back.isNoAi(), "loaded again " + back);
    }
}
