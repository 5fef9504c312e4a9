// Stand-in for Minecraft's DefaultAttributes (not served here): only what this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.CommonHooks;

/** Attribute suppliers by entity kind: the vanilla ones here, the mod's from EntityAttributeCreationEvent (CommonHooks). */
public class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    static {
        SUPPLIERS.put(EntityType.PLAYER, Player.createAttributes().build());
        SUPPLIERS.put(EntityType.VILLAGER, Mob.createMobAttributes().add(Attributes.MOVEMENT_SPEED, 0.5).add(Attributes.FOLLOW_RANGE, 48.0).build());
        SUPPLIERS.put(EntityType.CREEPER, Mob.createMobAttributes().add(Attributes.MOVEMENT_SPEED, 0.25).add(Attributes.ATTACK_DAMAGE).build());
    }

    /** Unknown kinds get the plain living attributes. */
    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        AttributeSupplier supplier = CommonHooks.getAttributesView().get(type);
        if (supplier == null)
            supplier = SUPPLIERS.get(type);
        return supplier != null ? supplier : LivingEntity.createLivingAttributes().build();
    }

    public static boolean hasSupplier(EntityType<?> type) {
        return SUPPLIERS.containsKey(type) || CommonHooks.getAttributesView().containsKey(type);
    }
}
