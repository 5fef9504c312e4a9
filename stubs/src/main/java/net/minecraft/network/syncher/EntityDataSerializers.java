// Stand-in for Minecraft's EntityDataSerializers (not served here): only what this mod calls.
package net.minecraft.network.syncher;

import net.minecraft.world.item.ItemStack;

/**
 * These serializers only copy values; Minecraft's also hold a network stream codec.
 */
public class EntityDataSerializers {
    public static final EntityDataSerializer<Byte> BYTE = EntityDataSerializer.of(v -> v);
    public static final EntityDataSerializer<Integer> INT = EntityDataSerializer.of(v -> v);
    public static final EntityDataSerializer<Float> FLOAT = EntityDataSerializer.of(v -> v);
    public static final EntityDataSerializer<String> STRING = EntityDataSerializer.of(v -> v);
    public static final EntityDataSerializer<Boolean> BOOLEAN = EntityDataSerializer.of(v -> v);
    public static final EntityDataSerializer<ItemStack> ITEM_STACK = EntityDataSerializer.of(ItemStack::copy);

    private EntityDataSerializers() {
    }
}
