// Stand-in for NeoForge's RenderBlockScreenEffectEvent (not served here): only what this mod calls.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Before a screen overlay (fire, in-block, water) is drawn over the first-person view; cancelling skips it. */
public class RenderBlockScreenEffectEvent extends Event implements ICancellableEvent {
    public enum OverlayType {
        FIRE,
        BLOCK,
        WATER
    }

    private final Player player;
    private final PoseStack poseStack;
    private final OverlayType overlayType;
    private final BlockState blockState;
    private final BlockPos blockPos;

    public RenderBlockScreenEffectEvent(Player player, PoseStack poseStack, OverlayType overlayType, BlockState blockState, BlockPos blockPos) {
        this.player = player;
        this.poseStack = poseStack;
        this.overlayType = overlayType;
        this.blockState = blockState;
        this.blockPos = blockPos;
    }

    public Player getPlayer() {
        return player;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    public OverlayType getOverlayType() {
        return overlayType;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }
}
