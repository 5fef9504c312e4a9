// Stand-in for Minecraft's EntityRenderDispatcher (not served here): only what this mod calls.
package net.minecraft.client.renderer.entity;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** The entity renderers: made from the registered providers, one per type, plus the two player renderers. */
public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRendererProvider<?>> providers = new LinkedHashMap<>();
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final Map<PlayerSkin.Model, EntityRenderer<? extends Player>> playerRenderers = new LinkedHashMap<>();
    private final ItemRenderer itemRenderer;
    private final BlockRenderDispatcher blockRenderDispatcher;
    private final ItemInHandRenderer itemInHandRenderer;
    private final Supplier<ResourceManager> resourceManager;
    private final EntityModelSet entityModels;
    private final Font font;
    public Camera camera;
    private Quaternionf cameraOrientation = new Quaternionf();
    public Entity crosshairPickEntity;
    private Level level;

    public EntityRenderDispatcher(ItemRenderer itemRenderer, BlockRenderDispatcher blockRenderDispatcher,
            Supplier<ResourceManager> resourceManager, EntityModelSet entityModels, Font font) {
        this.itemRenderer = itemRenderer;
        this.blockRenderDispatcher = blockRenderDispatcher;
        this.itemInHandRenderer = new ItemInHandRenderer(itemRenderer);
        this.resourceManager = resourceManager;
        this.entityModels = entityModels;
        this.font = font;
    }

    public EntityRendererProvider.Context context() {
        return new EntityRendererProvider.Context(this, itemRenderer, blockRenderDispatcher, itemInHandRenderer,
                resourceManager.get(), entityModels, font);
    }

    public <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        providers.put(type, provider);
    }

    /** Makes every renderer from its provider, and the wide and slim player renderers. */
    public void createRenderers() {
        // Minecraft builds these on resource reload; this stub builds them here from what register
        // collected.
        EntityRendererProvider.Context ctx = context();
        renderers.clear();
        providers.forEach((type, provider) -> renderers.put(type, provider.create(ctx)));
        playerRenderers.clear();
        playerRenderers.put(PlayerSkin.Model.WIDE, new net.minecraft.client.renderer.entity.player.PlayerRenderer(ctx, false));
        playerRenderers.put(PlayerSkin.Model.SLIM, new net.minecraft.client.renderer.entity.player.PlayerRenderer(ctx, true));
    }

    public Map<EntityType<?>, EntityRenderer<?>> getRenderers() {
        return Collections.unmodifiableMap(renderers);
    }

    public Map<PlayerSkin.Model, EntityRenderer<? extends Player>> getSkinMap() {
        // Unlike Minecraft's, an empty skin map here triggers createRenderers, which rebuilds
        // every renderer.
        if (playerRenderers.isEmpty()) createRenderers();
        return Collections.unmodifiableMap(playerRenderers);
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        if (entity instanceof AbstractClientPlayer player) {
            Map<PlayerSkin.Model, EntityRenderer<? extends Player>> skins = getSkinMap();
            EntityRenderer<? extends Player> r = skins.get(player.getSkin().model());
            return (EntityRenderer<? super T>) (r != null ? r : skins.get(PlayerSkin.Model.WIDE));
        }
        EntityRenderer<?> r = renderers.get(entity.getType());
        // Minecraft only looks the type up; this stub also builds and keeps a missing renderer
        // when a provider exists.
        if (r == null && providers.containsKey(entity.getType())) {
            r = providers.get(entity.getType()).create(context());
            renderers.put(entity.getType(), r);
        }
        return (EntityRenderer<? super T>) r;
    }

    public void prepare(Level level, Camera camera, Entity crosshairPickEntity) {
        this.level = level;
        this.camera = camera;
        this.cameraOrientation = camera.rotation();
        this.crosshairPickEntity = crosshairPickEntity;
    }

    public Quaternionf cameraOrientation() {
        return cameraOrientation;
    }

    public <E extends Entity> int getPackedLightCoords(E entity, float partialTick) {
        EntityRenderer<? super E> r = getRenderer(entity);
        // Minecraft's has no null check here; in this stub a type with no renderer gives light 0.
        return r == null ? 0 : r.getPackedLightCoords(entity, partialTick);
    }

    /** Renders the entity at the offset (camera-relative position) if it has a renderer. */
    public <E extends Entity> void render(E entity, double x, double y, double z, float rotationYaw, float partialTick,
            PoseStack ps, MultiBufferSource buffers, int light) {
        EntityRenderer<? super E> r = getRenderer(entity);
        if (r == null) return;
        // Minecraft's render also draws the shadow, the fire and debug hitboxes, and reports
        // failures as crashes; this stub only places and draws the entity.
        Vec3 offset = r.getRenderOffset(entity, partialTick);
        ps.pushPose();
        ps.translate(x + offset.x, y + offset.y, z + offset.z);
        r.render(entity, rotationYaw, partialTick, ps, buffers, light);
        ps.popPose();
    }

    public ItemInHandRenderer getItemInHandRenderer() {
        return itemInHandRenderer;
    }

    public Level level() {
        return level;
    }
}
