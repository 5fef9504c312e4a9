// Stand-in for Minecraft's DamageTypes (not served here): only what this mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;

/** The vanilla damage types: registered with their vanilla tags (a data pack in the game) when this class loads. */
public class DamageTypes {
    public static final ResourceKey<DamageType> IN_FIRE = key("in_fire");
    public static final ResourceKey<DamageType> LIGHTNING_BOLT = key("lightning_bolt");
    public static final ResourceKey<DamageType> ON_FIRE = key("on_fire");
    public static final ResourceKey<DamageType> LAVA = key("lava");
    public static final ResourceKey<DamageType> DROWN = key("drown");
    public static final ResourceKey<DamageType> FALL = key("fall");
    public static final ResourceKey<DamageType> FELL_OUT_OF_WORLD = key("out_of_world");
    public static final ResourceKey<DamageType> GENERIC = key("generic");
    public static final ResourceKey<DamageType> MAGIC = key("magic");
    public static final ResourceKey<DamageType> FALLING_BLOCK = key("falling_block");
    public static final ResourceKey<DamageType> MOB_ATTACK = key("mob_attack");
    public static final ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack");
    public static final ResourceKey<DamageType> THROWN = key("thrown");
    public static final ResourceKey<DamageType> ARROW = key("arrow");
    public static final ResourceKey<DamageType> TRIDENT = key("trident");
    public static final ResourceKey<DamageType> FIREBALL = key("fireball");
    public static final ResourceKey<DamageType> EXPLOSION = key("explosion");
    public static final ResourceKey<DamageType> PLAYER_EXPLOSION = key("player_explosion");
    public static final ResourceKey<DamageType> GENERIC_KILL = key("generic_kill");

    static {
        // Only the tags listed below are added. In the game, arrow, trident, thrown and fireball
        // also carry is_projectile, and lightning_bolt carries is_lightning, so those tag checks
        // give false here.
        Registry<DamageType> registry = BuiltInRegistries.DAMAGE_TYPE;
        register(registry, IN_FIRE, "inFire", 0.1F, DamageTypeTags.IS_FIRE);
        register(registry, LIGHTNING_BOLT, "lightningBolt", 0.1F);
        register(registry, ON_FIRE, "onFire", 0.0F, DamageTypeTags.IS_FIRE, DamageTypeTags.BYPASSES_ARMOR);
        register(registry, LAVA, "lava", 0.1F, DamageTypeTags.IS_FIRE);
        register(registry, DROWN, "drown", 0.0F, DamageTypeTags.BYPASSES_ARMOR);
        register(registry, FALL, "fall", 0.0F, DamageTypeTags.IS_FALL, DamageTypeTags.BYPASSES_ARMOR);
        register(registry, FELL_OUT_OF_WORLD, "outOfWorld", 0.0F, DamageTypeTags.BYPASSES_INVULNERABILITY, DamageTypeTags.BYPASSES_ARMOR);
        register(registry, GENERIC, "generic", 0.0F, DamageTypeTags.BYPASSES_ARMOR);
        register(registry, MAGIC, "magic", 0.0F, DamageTypeTags.BYPASSES_ARMOR);
        register(registry, FALLING_BLOCK, "fallingBlock", 0.1F);
        register(registry, MOB_ATTACK, "mob", 0.1F);
        register(registry, PLAYER_ATTACK, "player", 0.1F);
        register(registry, THROWN, "thrown", 0.1F);
        register(registry, ARROW, "arrow", 0.1F);
        register(registry, TRIDENT, "trident", 0.1F);
        register(registry, FIREBALL, "fireball", 0.1F, DamageTypeTags.IS_FIRE);
        register(registry, EXPLOSION, "explosion", 0.1F, DamageTypeTags.IS_EXPLOSION);
        register(registry, PLAYER_EXPLOSION, "explosion.player", 0.1F, DamageTypeTags.IS_EXPLOSION);
        register(registry, GENERIC_KILL, "genericKill", 0.0F, DamageTypeTags.BYPASSES_INVULNERABILITY, DamageTypeTags.BYPASSES_ARMOR);
    }

    private static ResourceKey<DamageType> key(String id) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(id));
    }

    @SafeVarargs
    private static void register(Registry<DamageType> registry, ResourceKey<DamageType> key, String msgId, float exhaustion,
            TagKey<DamageType>... tags) {
        DamageType type = new DamageType(msgId, exhaustion);
        Registry.register(registry, key, type);
        for (TagKey<DamageType> tag : tags)
            registry.addToTag(tag, type);
    }

    private DamageTypes() {
    }
}
