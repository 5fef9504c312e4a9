// Stand-in for NeoForge's IClientFluidTypeExtensions (not served here): only what this mod calls.
package net.neoforged.neoforge.client.extensions.common;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.joml.Vector3f;

import com.mojang.blaze3d.shaders.FogShape;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidType;

/** Client rendering hooks of a fluid type, registered at RegisterClientExtensionsEvent. */
public interface IClientFluidTypeExtensions {
    IClientFluidTypeExtensions DEFAULT = new IClientFluidTypeExtensions() {
    };

    static IClientFluidTypeExtensions of(FluidType type) {
        return Registered.TYPES.getOrDefault(type, DEFAULT);
    }

    static IClientFluidTypeExtensions of(Fluid fluid) {
        return of(fluid.getFluidType());
    }

    /** ARGB tint of the fluid's textures. */
    default int getTintColor() {
        return 0xFFFFFFFF;
    }

    default int getTintColor(FluidStack stack) {
        return getTintColor();
    }

    default int getTintColor(FluidState state, BlockAndTintGetter getter, BlockPos pos) {
        return getTintColor();
    }

    @Nullable
    default ResourceLocation getStillTexture() {
        return null;
    }

    @Nullable
    default ResourceLocation getStillTexture(FluidStack stack) {
        return getStillTexture();
    }

    @Nullable
    default ResourceLocation getFlowingTexture() {
        return null;
    }

    @Nullable
    default ResourceLocation getFlowingTexture(FluidStack stack) {
        return getFlowingTexture();
    }

    @Nullable
    default ResourceLocation getOverlayTexture() {
        return null;
    }

    /** The texture drawn over the screen while the camera is inside the fluid. */
    @Nullable
    default ResourceLocation getRenderOverlayTexture(Minecraft mc) {
        return null;
    }

    default Vector3f modifyFogColor(Camera camera, float partialTick, ClientLevel level, int renderDistance,
            float darkenWorldAmount, Vector3f fluidFogColor) {
        return fluidFogColor;
    }

    default void modifyFogRender(Camera camera, FogRenderer.FogMode mode, float renderDistance, float partialTick,
            float nearDistance, float farDistance, FogShape shape) {
    }

    final class Registered {
        static final Map<FluidType, IClientFluidTypeExtensions> TYPES = new HashMap<>();

        private Registered() {
        }
    }
}
