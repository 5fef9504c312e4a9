// Stand-in for Minecraft's DamageSources (not served here): only what this mod calls.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.Explosion;

/** Makes DamageSources from the DAMAGE_TYPE registry of a level (DamageTypes fills it when it loads). */
public class DamageSources {
    private final Registry<DamageType> damageTypes;

    public DamageSources(RegistryAccess registryAccess) {
        this.damageTypes = registryAccess.registryOrThrow(Registries.DAMAGE_TYPE);
    }

    public DamageSource source(ResourceKey<DamageType> key) {
        return new DamageSource(damageTypes.getHolderOrThrow(key));
    }

    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity entity) {
        return new DamageSource(damageTypes.getHolderOrThrow(key), entity);
    }

    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity direct, @Nullable Entity causing) {
        return new DamageSource(damageTypes.getHolderOrThrow(key), direct, causing);
    }

    /**
     * Builds a new source on each call, while the game keeps one shared instance for each fixed
     * type, such as fire, lava or fall.
     */
    public DamageSource inFire() {
        return source(DamageTypes.IN_FIRE);
    }

    public DamageSource onFire() {
        return source(DamageTypes.ON_FIRE);
    }

    public DamageSource lava() {
        return source(DamageTypes.LAVA);
    }

    public DamageSource drown() {
        return source(DamageTypes.DROWN);
    }

    public DamageSource fall() {
        return source(DamageTypes.FALL);
    }

    public DamageSource fellOutOfWorld() {
        return source(DamageTypes.FELL_OUT_OF_WORLD);
    }

    public DamageSource genericKill() {
        return source(DamageTypes.GENERIC_KILL);
    }

    public DamageSource generic() {
        return source(DamageTypes.GENERIC);
    }

    public DamageSource magic() {
        return source(DamageTypes.MAGIC);
    }

    public DamageSource lightningBolt() {
        return source(DamageTypes.LIGHTNING_BOLT);
    }

    public DamageSource fallingBlock(Entity entity) {
        return source(DamageTypes.FALLING_BLOCK, entity);
    }

    public DamageSource mobAttack(LivingEntity mob) {
        return source(DamageTypes.MOB_ATTACK, mob);
    }

    public DamageSource playerAttack(Player player) {
        return source(DamageTypes.PLAYER_ATTACK, player);
    }

    public DamageSource thrown(Entity projectile, @Nullable Entity thrower) {
        return source(DamageTypes.THROWN, projectile, thrower);
    }

    public DamageSource arrow(AbstractArrow arrow, @Nullable Entity shooter) {
        return source(DamageTypes.ARROW, arrow, shooter);
    }

    public DamageSource trident(Entity trident, @Nullable Entity thrower) {
        return source(DamageTypes.TRIDENT, trident, thrower);
    }

    public DamageSource explosion(@Nullable Explosion explosion) {
        return explosion == null ? explosion(null, null)
                : explosion(explosion.getDirectSourceEntity(), explosion.getIndirectSourceEntity());
    }

    public DamageSource explosion(@Nullable Entity direct, @Nullable Entity causing) {
        return source(causing != null && direct != null ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION, direct, causing);
    }
}
