// Stand-in for Minecraft's Explosion (not served here): only what this mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * Minecraft's explosion: rays from the centre lose strength through blocks (by blast resistance) and mark
 * the blocks they break; entities within twice the radius take damage and knockback scaled by distance
 * and by how much of them the centre can see.
 */
public class Explosion {
    private final Level level;
    private final Entity source;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final boolean fire;
    private final BlockInteraction blockInteraction;
    private final List<BlockPos> toBlow = new ArrayList<>();
    private final List<Entity> hit = new ArrayList<>();

    public Explosion(Level level, Entity source, double x, double y, double z, float radius, boolean fire,
            BlockInteraction blockInteraction) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.fire = fire;
        this.blockInteraction = blockInteraction;
    }

    public Vec3 center() {
        return new Vec3(x, y, z);
    }

    public float radius() {
        return radius;
    }

    public Entity getDirectSourceEntity() {
        return source;
    }

    public LivingEntity getIndirectSourceEntity() {
        return source instanceof LivingEntity le ? le : null;
    }

    /** Finds the blocks and entities, posts ExplosionEvent.Detonate, then hurts and pushes the entities. */
    public void explode() {
        Set<BlockPos> found = new LinkedHashSet<>();
        for (int i = 0; i < 16; i++) for (int j = 0; j < 16; j++) for (int k = 0; k < 16; k++) {
            if (i != 0 && i != 15 && j != 0 && j != 15 && k != 0 && k != 15) continue;
            double dx = i / 15.0F * 2.0F - 1.0F, dy = j / 15.0F * 2.0F - 1.0F, dz = k / 15.0F * 2.0F - 1.0F;
            double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
            dx /= len;
            dy /= len;
            dz /= len;
            float power = radius * (0.7F + level.random.nextFloat() * 0.6F);
            double px = x, py = y, pz = z;
            for (; power > 0.0F; power -= 0.22500001F) {
                BlockPos pos = BlockPos.containing(px, py, pz);
                if (!level.isInWorldBounds(pos)) break;
                BlockState state = level.getBlockState(pos);
                FluidState fluid = level.getFluidState(pos);
                if (!state.isAir() || !fluid.isEmpty()) {
                    float res = Math.max(state.getBlock().getExplosionResistance(), fluid.isEmpty() ? 0.0F : 100.0F);
                    power -= (res + 0.3F) * 0.3F;
                }
                // Air cells are left unmarked here, while Minecraft marks every cell a ray still
                // reaches, air included, so fire in finalizeExplosion can only start where a block
                // was broken.
                if (power > 0.0F && !state.isAir()) found.add(pos);
                px += dx * 0.3F;
                py += dy * 0.3F;
                pz += dz * 0.3F;
            }
        }
        toBlow.addAll(found);
        double reach = radius * 2.0F;
        AABB box = new AABB(x - reach - 1, y - reach - 1, z - reach - 1, x + reach + 1, y + reach + 1, z + reach + 1);
        hit.addAll(level.getEntities(source, box, e -> true));
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this, hit));
        Vec3 center = center();
        for (Entity e : hit) {
            double dist = Math.sqrt(e.distanceToSqr(center)) / reach;
            if (dist > 1.0) continue;
            // Only living entities are measured from eye height, whereas Minecraft uses eye height
            // for every entity except primed TNT.
            Vec3 away = new Vec3(e.getX() - x, (e instanceof LivingEntity ? e.getEyeY() : e.getY()) - y, e.getZ() - z);
            if (away.lengthSqr() < 1.0E-8) continue;
            double impact = (1.0 - dist) * getSeenPercent(center, e);
            e.hurt(level.damageSources().explosion(this), (float) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0));
            e.setDeltaMovement(e.getDeltaMovement().add(away.normalize().scale(impact)));
        }
    }

    /** Breaks the marked blocks (some drop, by the interaction) and, for a fiery one, lights fires. */
    public void finalizeExplosion() {
        if (level.isClientSide()) return;
        if (blockInteraction != BlockInteraction.KEEP) {
            for (BlockPos pos : toBlow) {
                BlockState state = level.getBlockState(pos);
                if (state.isAir()) continue;
                // TRIGGER_BLOCK breaks blocks here too, and DESTROY_WITH_DECAY drops each with
                // chance 1/radius; Minecraft leaves blocks standing for TRIGGER_BLOCK and applies
                // decay through each block's loot table.
                boolean drop = blockInteraction == BlockInteraction.DESTROY
                        || level.random.nextFloat() < 1.0F / radius;
                if (drop) Block.dropResources(state, level, pos, level.getBlockEntity(pos), source, ItemStack.EMPTY);
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        if (fire) {
            for (BlockPos pos : toBlow) {
                if (level.random.nextInt(3) == 0 && level.getBlockState(pos).isAir()
                        && level.getBlockState(pos.below()).isSolidRender(level, pos.below()))
                    level.setBlockAndUpdate(pos, BaseFireBlock.getState(level, pos));
            }
        }
    }

    /** The share of sample points on the entity's box that the centre sees without a block between. */
    private float getSeenPercent(Vec3 center, Entity entity) {
        AABB b = entity.getBoundingBox();
        int seen = 0, total = 0;
        // Always 27 points on a 3x3x3 grid that includes the box corners; Minecraft spaces its
        // samples by the box size.
        for (int i = 0; i <= 2; i++) for (int j = 0; j <= 2; j++) for (int k = 0; k <= 2; k++) {
            Vec3 p = new Vec3(b.minX + (b.maxX - b.minX) * i / 2.0, b.minY + (b.maxY - b.minY) * j / 2.0,
                    b.minZ + (b.maxZ - b.minZ) * k / 2.0);
            if (level.clip(new ClipContext(p, center, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity))
                    .getType() == HitResult.Type.MISS)
                seen++;
            total++;
        }
        return (float) seen / total;
    }

    public enum BlockInteraction {
        KEEP,
        DESTROY,
        DESTROY_WITH_DECAY,
        TRIGGER_BLOCK
    }
}
