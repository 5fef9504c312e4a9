// Stand-in for Minecraft's Tool (not served here): only what this mod calls.
package net.minecraft.world.item.component;

import java.util.List;

/** A tool's mining rules, default mining speed and the damage it takes per block mined. */
public record Tool(List<Rule> rules, float defaultMiningSpeed, int damagePerBlock) {
    public record Rule(float speed, boolean correctForDrops) {
    }
}
