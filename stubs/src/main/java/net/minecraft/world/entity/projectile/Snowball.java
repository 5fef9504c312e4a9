// Stand-in for Minecraft's Snowball (not served here): only what this mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Snowball extends ThrowableProjectile {
    public Snowball(EntityType<? extends Snowball> type, Level level) {
        super(type, level);
    }
}
