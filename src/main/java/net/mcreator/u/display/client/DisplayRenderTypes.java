package net.mcreator.u.display.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.inventory.InventoryMenu;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** Translucent block-atlas types for the Null Tank's liquid and glass. Subclassing RenderType
 *  gives access to its protected shards; nothing constructs it. */
@OnlyIn(Dist.CLIENT)
final class DisplayRenderTypes extends RenderType {
    private DisplayRenderTypes(String n, VertexFormat f, VertexFormat.Mode m, int s, boolean c, boolean t,
                               Runnable on, Runnable off) { super(n, f, m, s, c, t, on, off); }

    private static RenderType type(String name, CullStateShard cull, WriteMaskStateShard write) {
        return create(name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 262144, true, true,
                RenderType.CompositeState.builder().setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_CULL_SHADER)
                        .setTextureState(new TextureStateShard(InventoryMenu.BLOCK_ATLAS, false, true))
                        .setTransparencyState(TRANSLUCENT_TRANSPARENCY).setCullState(cull).setWriteMaskState(write)
                        .setLightmapState(LIGHTMAP).setOverlayState(OVERLAY).createCompositeState(true));
    }

    /** Liquid and glass together in the level's buffer (shader-pack path), flushed once per frame. */
    static final RenderType SORTED = type("u_tank_sorted", CULL, COLOR_DEPTH_WRITE);
    /** The nullwater: seen from both sides, writes no depth so the far panes still show. */
    static final RenderType LIQUID = type("u_tank_liquid", NO_CULL, COLOR_WRITE);
    /** The glass panes. */
    static final RenderType GLASS = type("u_tank_glass", CULL, COLOR_DEPTH_WRITE);
}
