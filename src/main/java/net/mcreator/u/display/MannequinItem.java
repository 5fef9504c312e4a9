/*
 * Places a mannequin entity from the item and copies the stand materials stored on the stack onto
 * it. The same lower-case keys are used by make, useOn and the tooltip, each with oak defaults as
 * its fallback.
 */
package net.mcreator.u.display;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Suit Mannequin item; places a mannequin entity carrying the stack's stand materials. */
public class MannequinItem extends Item {
    public MannequinItem(Item.Properties props) {
        // stacksTo(16) is applied to whatever properties are passed in, so the registry cannot
        // raise the limit.
        super(props.stacksTo(16));
    }

    /** Builds a mannequin stack with the given stand materials. */
    public static ItemStack make(String mat, String slab) {
        CompoundTag t = new CompoundTag();
        t.putString("mat", mat);
        t.putString("slab", slab);
        return DisplayMaterials.with(new ItemStack(DisplayRegistry.MANNEQUIN_ITEM.get()), t);
    }

    @Override public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        // BlockPlaceContext gives the block next to the clicked face, or the clicked block itself
        // when that one can be replaced.
        BlockPos pos = new BlockPlaceContext(ctx).getClickedPos();
        Vec3 at = Vec3.atBottomCenterOf(pos);
        // The mannequin's 0.6 x 1.95 box, set at the bottom centre, must be free of blocks and
        // entities. The check runs on both sides, so the client does not predict a placement the
        // server would refuse.
        AABB box = DisplayRegistry.MANNEQUIN.get().getDimensions().makeBoundingBox(at.x, at.y, at.z);
        if (!level.noCollision(null, box) || !level.getEntities(null, box).isEmpty())
            return InteractionResult.FAIL;
        if (level instanceof ServerLevel sl) {
            MannequinEntity m = DisplayRegistry.MANNEQUIN.get().create(sl);
            if (m == null) return InteractionResult.FAIL;
            CompoundTag mt = DisplayMaterials.data(ctx.getItemInHand());
            m.setMaterials(DisplayMaterials.str(mt, "mat", "minecraft:oak_planks"), DisplayMaterials.str(mt, "slab", "minecraft:oak_slab"));
            // The player's yaw is turned 180 degrees so the mannequin faces them, then snapped to
            // the nearest 45 degrees. A rotation of 100 gives -80, plus 22.5 gives -57.5, divided
            // by 45 and floored gives -2, so -90. With no player the yaw is 0.
            float yaw = ctx.getPlayer() == null ? 0 : Mth.floor((Mth.wrapDegrees(ctx.getRotation() - 180f) + 22.5f) / 45f) * 45f;
            m.moveTo(at.x, at.y, at.z, yaw, 0);
            // Called after moveTo so the previous-tick rotations match and there is no turn on the
            // first frame.
            m.setYBodyRot(yaw);
            sl.addFreshEntityWithPassengers(m);
            level.playSound(null, m.getX(), m.getY(), m.getZ(), SoundEvents.ARMOR_STAND_PLACE, SoundSource.BLOCKS, 0.75f, 0.8f);
            m.gameEvent(GameEvent.ENTITY_PLACE, ctx.getPlayer());
        }
        // One item is used up on both sides; sidedSuccess then gives SUCCESS on the client and
        // CONSUME on the server.
        ctx.getItemInHand().shrink(1);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * Shows the display names of the body and stand materials, each with its oak default.
     */
    @Override public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        CompoundTag mt = DisplayMaterials.data(stack);
        tip.add(Component.translatable("tooltip.u_.display.body",
                DisplayMaterials.name(DisplayMaterials.str(mt, "mat", "minecraft:oak_planks"), "minecraft:oak_planks")).withStyle(ChatFormatting.GRAY));
        tip.add(Component.translatable("tooltip.u_.display.stand",
                DisplayMaterials.name(DisplayMaterials.str(mt, "slab", "minecraft:oak_slab"), "minecraft:oak_slab")).withStyle(ChatFormatting.GRAY));
    }
}
