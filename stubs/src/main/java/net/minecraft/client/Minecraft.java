// Stand-in for Minecraft's Minecraft (not served here): only what this mod calls.
package net.minecraft.client;

import java.io.File;
import java.util.function.Function;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

/**
 * The client: one instance holding the level, the player, the open screen and the render machinery. The host sets
 * level, player, the resource manager and the pause state, and drives ticks and frames.
 */
public class Minecraft {
    /**
     * Always false here; Minecraft sets it true on macOS.
     */
    public static final boolean ON_OSX = false;
    private static Minecraft instance;

    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    public HitResult hitResult;
    public Entity crosshairPickEntity;
    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer;
    public final MultiPlayerGameMode gameMode = new MultiPlayerGameMode();
    /** The launcher's --gameDir: the system property minecraft.gameDir, else the working directory. */
    public final File gameDirectory = new File(System.getProperty("minecraft.gameDir", "."));
    public final ParticleEngine particleEngine;
    private Entity cameraEntity;
    private boolean pause;
    private ResourceManager resourceManager;
    private final Window window = new Window(854, 480);
    private final DeltaTracker.Timer timer = new DeltaTracker.Timer();
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final RenderTarget mainRenderTarget = new TextureTarget(854, 480, true, ON_OSX);
    private final ModelManager modelManager = new ModelManager();
    private final BlockColors blockColors = new BlockColors();
    private final ItemColors itemColors = new ItemColors();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final BlockRenderDispatcher blockRenderer;
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher;
    private final ItemRenderer itemRenderer;
    private final EntityRenderDispatcher entityRenderDispatcher;

    private Minecraft() {
        window.setGuiScale(2);
        gameRenderer = new GameRenderer(this);
        particleEngine = new ParticleEngine(modelManager.getAtlas(TextureAtlas.LOCATION_PARTICLES));
        blockRenderer = new BlockRenderDispatcher(new BlockModelShaper(modelManager), blockColors);
        blockEntityRenderDispatcher = new BlockEntityRenderDispatcher(font, entityModels, () -> blockRenderer,
                this::getItemRenderer, this::getEntityRenderDispatcher);
        itemRenderer = new ItemRenderer(modelManager, itemColors,
                new BlockEntityWithoutLevelRenderer(blockEntityRenderDispatcher, entityModels));
        entityRenderDispatcher = new EntityRenderDispatcher(itemRenderer, blockRenderer, this::getResourceManager, entityModels, font);
    }

    /**
     * Made on first call here; Minecraft sets the instance in its constructor at launch.
     */
    public static Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    /**
     * Unlike Minecraft, a null screen stays null here (no title or death screen replaces it), the
     * mouse is not grabbed or released, and setting the open screen again does not call removed.
     */
    public void setScreen(Screen newScreen) {
        Screen old = screen;
        if (old != null && newScreen != old) old.removed();
        screen = newScreen;
        if (newScreen != null) {
            newScreen.added();
            newScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** The game's own key bindings, read once per client tick: F5 cycles the camera view, E opens the inventory. */
    public void handleKeybinds() {
        while (options.keyTogglePerspective.consumeClick())
            options.setCameraType(options.getCameraType().cycle());
        while (options.keyInventory.consumeClick())
            if (player != null)
                setScreen(new InventoryScreen(player));
        // Only these keys are read here; Minecraft's handler also covers drop, chat, swap-hands
        // and more.
        for (int i = 0; i < 9; i++)
            while (options.keyHotbarSlots[i].consumeClick())
                if (player != null)
                    player.getInventory().selected = i;
    }

    public boolean isPaused() {
        return pause;
    }

    public void setPaused(boolean pause) {
        this.pause = pause;
        timer.pause(pause);
    }

    /**
     * Falls back to the player when unset; Minecraft returns the field as is.
     */
    public Entity getCameraEntity() {
        return cameraEntity != null ? cameraEntity : player;
    }

    public void setCameraEntity(Entity entity) {
        cameraEntity = entity;
    }

    public DeltaTracker.Timer getTimer() {
        return timer;
    }

    public Window getWindow() {
        return window;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public ItemColors getItemColors() {
        return itemColors;
    }

    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation atlas) {
        return modelManager.getAtlas(atlas)::getSprite;
    }

    /**
     * Null until setResourceManager is called, where Minecraft's is never null; the entity render
     * dispatcher fetches it by method reference, so a later set reaches it.
     */
    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public void setResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    /** Fabulous graphics (the transparency shader) is never on here. */
    public static boolean useShaderTransparency() {
        return false;
    }
}
