package net.mcreator.u.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Detects GUI rendering (such as inventory previews) by the current vertex sorting:
 * the GUI renders with orthographic Z sorting.
 */
@OnlyIn(Dist.CLIENT)
public final class GuiRender {
    private GuiRender() {}

    /**
     * Identity check against the shared ORTHOGRAPHIC_Z instance; any custom sorting object never
     * matches.
     */
    public static boolean inGui() {
        return RenderSystem.getVertexSorting() == VertexSorting.ORTHOGRAPHIC_Z;
    }
}
