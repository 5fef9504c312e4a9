// Stand-in for NeoForge's RenderTypeHelper (not served here): only what this mod calls.
package net.neoforged.neoforge.client;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;

public class RenderTypeHelper {
    /** The render type for a block drawn away from the chunk mesh: translucent blocks use the translucent sheet, others the cutout sheet. */
    public static RenderType getMovingBlockRenderType(RenderType chunkRenderType) {
        if (chunkRenderType == RenderType.translucent())
            return Sheets.translucentCullBlockSheet();
        return Sheets.cutoutBlockSheet();
    }
}
