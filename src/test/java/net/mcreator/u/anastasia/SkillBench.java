package net.mcreator.u.anastasia;

import java.util.Comparator;
import java.util.List;

import net.mcreator.u.example.Host;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.phys.AABB;

/**
 * The example host with one power at level 100, played as a user plays it: skills are bound to keys through the U
 * menu (click the skill, then the key's slot) and pressed with {@code key}. Shared by the character tests.
 */
public final class SkillBench {
    private static final String KEYS = "XCVGYR";
    public final Host host = Host.start();

    public SkillBench(String power) {
        run("command /u13 genesis set " + power);
        run("command /u13 level set 100");
    }

    public String run(String line) {
        return String.join("\n", host.run(line));
    }

    /** Binds SKILL_1..6, PASSIVE_1..2 or ULTI_1..2 to one of the keys X C V G Y R in the U menu. */
    public void bind(String skill, char key) {
        int k = Integer.parseInt(skill.substring(skill.indexOf('_') + 1)) - 1;
        int x = (skill.startsWith("ULTI") ? 208 : 182) + 11 * k, y = skill.startsWith("SKILL") ? 91 : 104;
        run("key U");
        run("button " + x + " " + y);
        run("button " + (172 + 16 * KEYS.indexOf(key)) + " 161");
        run("key U");
    }

    /**
     * Stands the player at x z on the floor, looking along +Z at the given pitch. The patch is cleared first of the
     * blocks that earlier skills threw onto it (debris, craters' spoil), so that each test starts on bare floor.
     */
    public void at(double x, double z, float pitch) {
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        run("fill minecraft:air " + (bx - 5) + " 64 " + (bz - 3) + " " + (bx + 5) + " 72 " + (bz + 11));
        run("tp " + x + " 64 " + z);
        host.player.resetFallDistance(); // a fall through an earlier test's crater does not land here
        run("look 0 " + pitch);
    }

    /** Spawns a creeper at x 64 z and returns it (the server's). */
    public Creeper spawn(double x, double z) {
        run("spawn minecraft:creeper " + x + " 64 " + z);
        List<Creeper> all = host.level.getEntitiesOfClass(Creeper.class, new AABB(x, 64, z, x, 64, z).inflate(0.5));
        return all.stream().max(Comparator.comparingInt(Creeper::getId)).orElseThrow();
    }

    /** A creeper that does not stroll off the aim (no AI). */
    public Creeper creeper(double x, double z) {
        Creeper c = spawn(x, z);
        c.setNoAi(true);
        return c;
    }

    public String state() {
        return run("state");
    }

    public String frame() {
        return run("frame");
    }
}
