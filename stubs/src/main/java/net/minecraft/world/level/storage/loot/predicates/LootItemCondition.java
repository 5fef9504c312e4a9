// Stand-in for Minecraft's LootItemCondition (not served here): only what this mod calls.
package net.minecraft.world.level.storage.loot.predicates;

import java.util.Map;
import java.util.function.Predicate;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;

import net.minecraft.world.level.storage.loot.LootContext;

/** A test on a loot roll. */
public interface LootItemCondition extends Predicate<LootContext> {
    /** Reads a condition by its "condition" id; only minecraft:random_chance is known here. */
    Codec<LootItemCondition> DIRECT_CODEC = new Codec.Simple<>() {
        @Override
        protected <T> DataResult<LootItemCondition> read(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> readCondition(ops, map));
        }

        @Override
        protected <T> DataResult<T> write(DynamicOps<T> ops, LootItemCondition value) {
            // Only random-chance conditions can be encoded; anything else gives an error result,
            // whereas Minecraft encodes every registered condition type.
            if (value instanceof LootItemRandomChanceCondition c)
                return DataResult.success(ops.createMap(Map.of("condition", ops.createString("minecraft:random_chance"),
                        "chance", ops.createFloat(c.probability()))));
            return DataResult.error(() -> "Cannot encode loot condition " + value);
        }
    };

    private static <T> DataResult<LootItemCondition> readCondition(DynamicOps<T> ops, MapLike<T> map) {
        T id = map.get("condition");
        if (id == null) return DataResult.error(() -> "Loot condition without a \"condition\" id");
        return ops.getStringValue(id).flatMap(name -> {
            if (!name.equals("minecraft:random_chance") && !name.equals("random_chance"))
                return DataResult.error(() -> "Unknown loot condition " + name);
            T chance = map.get("chance");
            if (chance == null) return DataResult.error(() -> "random_chance without a chance");
            return ops.getNumberValue(chance).map(n -> new LootItemRandomChanceCondition(n.floatValue()));
        });
    }
}
