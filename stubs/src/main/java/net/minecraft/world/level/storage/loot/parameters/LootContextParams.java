// Stand-in for Minecraft's LootContextParams (not served here): only what this mod calls.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Keys of four loot parameters named by plain strings, where Minecraft defines more keys.
 */
public final class LootContextParams {
    public static final LootContextParam<Entity> THIS_ENTITY = new LootContextParam<>("this_entity");
    public static final LootContextParam<Vec3> ORIGIN = new LootContextParam<>("origin");
    public static final LootContextParam<ItemStack> TOOL = new LootContextParam<>("tool");
    public static final LootContextParam<BlockEntity> BLOCK_ENTITY = new LootContextParam<>("block_entity");

    private LootContextParams() {
    }
}
