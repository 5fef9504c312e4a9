/*
 * Drives a mod through typed input lines against an in-process server and a client that mirrors
 * it. The constructor loads the mod, lays a stone floor in both levels, places one server player
 * and a LocalPlayer that shares its entity id, then binds the client registrations once per JVM.
 * run splits a line into words and hands it to one verb method. It then drains server tasks and
 * calls syncClient, so the client reflects what the verb did before the line's output is returned.
 * tick orders the server tick, syncClient, the client tick and sendMoves, and sentPos links
 * sendMoves to syncClient. A static current field keeps one started host live.
 */
package net.mcreator.u.example;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.mojang.serialization.JsonOps;

import io.netty.buffer.Unpooled;
import net.mcreator.u.UMod;
import net.mcreator.u.flight.Flight;
import net.mcreator.u.flight.client.FlightClient;
import net.mcreator.u.fx.client.BackdraftClient;
import net.mcreator.u.fx.client.CollarClient;
import net.mcreator.u.fx.client.DoomsunClient;
import net.mcreator.u.fx.client.ExclusiveClient;
import net.mcreator.u.fx.client.FlameStreamClient;
import net.mcreator.u.fx.client.FlameVortexClient;
import net.mcreator.u.fx.client.GroundIdle;
import net.mcreator.u.fx.client.HellfireRingClient;
import net.mcreator.u.fx.client.LiftoffClient;
import net.mcreator.u.fx.client.PressReleaseClient;
import net.mcreator.u.fx.client.SearingLanceClient;
import net.mcreator.u.fx.client.SolarionClient;
import net.mcreator.u.luminex.armor.LuminexArmor;
import net.mcreator.u.luminex.armor.accessory.AccessoryInventory;
import net.mcreator.u.luminex.armor.accessory.AccessorySlotType;
import net.mcreator.u.network.UModVariables;
import net.mcreator.u.skill.SkillUseClientState;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.joml.Matrix4f;

/**
 * The host: an integrated server with one player on a stone floor, and the client that mirrors it. The server
 * owns every entity but the player's own, which the client moves (as in the game); each tick the client receives
 * the server's packets and copies its entities (new and removed ones, positions, motion, rotations, health,
 * effects, equipment, synched data), then ticks, then sends its player's moves. {@link #run} plays one input line
 * and returns what it printed.
 */
public final class Host implements ClientGamePacketListener {
    public final ModLoader loader;
    public final MinecraftServer server;
    public final ServerLevel level;
    /**
     * Not final: respawn and relog replace this with a new ServerPlayer, so code that needs the
     * player reads this field again and does not keep an old reference.
     */
    public ServerPlayer player;
    public final Minecraft minecraft;
    public final ClientLevel clientLevel;
    /**
     * Replaced by follow on each respawn or relog; it shares the server player's entity id, which
     * is how syncClient tells it apart from other client copies.
     */
    public LocalPlayer localPlayer;
    /** What the client received since the last line (chat, action bar, notes on screens). */
    private final List<String> received = new ArrayList<>();
    /**
     * Filled from the RegisterMenuScreensEvent the loader posted; handleOpenScreen looks a menu
     * type up here and reports the menu instead of opening anything when none is registered.
     */
    private Map<net.minecraft.world.inventory.MenuType<?>, MenuScreens.ScreenConstructor<?, ?>> screens = Map.of();
    /**
     * GUI layers in registration order; frame renders them in this order and skips a layer whose
     * renderer is null.
     */
    private List<RegisterGuiLayersEvent.Layer> guiLayers = List.of();
    /**
     * One instance for this host, handed to the block highlight event and every
     * RenderLevelStageEvent that frame posts.
     */
    private final LevelRenderer levelRenderer = new LevelRenderer();
    /** Where the client last put its player on the server; a server-side move away from it is a teleport. */
    private Vec3 sentPos;
    /**
     * Incremented once per frame call, so the first frame is 1; it is both the printed frame
     * number and the render tick given to the level stage events.
     */
    private int renderTick;
    /**
     * Loaded lazily by recipes on the first craft and kept for the rest of this host's life; null
     * means not yet loaded.
     */
    private Map<ResourceLocation, Recipe<?>> recipes;
    /**
     * Makes state print the loader's registrations on its first call for this host only; later
     * calls print just the player and its surroundings.
     */
    private boolean statePrinted;
    /**
     * The host that start made live; stop clears it and does nothing for a host that is no longer
     * current.
     */
    private static Host current;
    /**
     * Static because the client registrations that bindClient makes go into client singletons that
     * outlive a host; a later host in the same JVM skips them.
     */
    private static boolean clientBound;

    /**
     * The order matters: the mod is loaded and set up before the server exists, the player is
     * placed before the client player follows it, client setup runs before its registration events
     * are read, and the login event and first sync come last.
     */
    private Host() {
        loader = ModLoader.load(UMod.class);
        loader.setup();
        server = new MinecraftServer();
        level = server.overworld();
        minecraft = Minecraft.getInstance();
        minecraft.setResourceManager(new MultiPackResourceManager(PackType.CLIENT_RESOURCES));
        clientLevel = new ClientLevel(Level.OVERWORLD, server.registryAccess());
        // A 49 by 49 floor at y 63, x and z from -24 to 24, is written to both levels, so the
        // client's blocks match the server's without any block packets; the player then stands on
        // it at y 64.
        for (int x = -24; x <= 24; x++)
            for (int z = -24; z <= 24; z++)
                for (Level l : List.of(level, clientLevel))
                    l.setBlock(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        // nameUUIDFromBytes is deterministic, so every host's player gets the same UUID from the
        // same name bytes.
        GameProfile profile = new GameProfile(java.util.UUID.nameUUIDFromBytes("Dev".getBytes()), "Dev");
        player = new ServerPlayer(server, level, profile);
        player.moveTo(0.5, 64, 0.5, 0, 0);
        // Op level 2 is the permission level that command runs with through
        // createCommandSourceStack.
        server.getPlayerList().op(profile, 2);
        server.getPlayerList().placeNewPlayer(player);

        minecraft.screen = null; // a screen left open by an earlier host in the same JVM
        minecraft.level = clientLevel;
        minecraft.particleEngine.setLevel(clientLevel);
        // Container actions from the client's game mode go to GameModeServerSide, which applies
        // them directly to the server player's open menu.
        minecraft.gameMode.setServerSide(new GameModeServerSide());
        // follow copies the server player's profile and entity id, so it must come after the
        // player exists and has been placed.
        follow();
        loader.setupClient();
        // Registrations go into client singletons, which keep them after this host stops, so only
        // the first host in the JVM binds them; later hosts reuse what is already there.
        if (!clientBound)
            bindClient();
        clientBound = true;
        // Screens and GUI layers are read per host from the events the loader posted during
        // setupClient.
        screens = loader.posted(RegisterMenuScreensEvent.class).getScreens();
        guiLayers = loader.posted(RegisterGuiLayersEvent.class).getLayers();
        loader.buildCreativeTabs();
        // The server start runs before the login event, so start-time handling comes before any
        // listener sees the player log in.
        loader.startServer(server);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        // The first sync handles the packets that login queued and creates client copies of any
        // entities already in the level.
        syncClient();
    }

    /** Starts a world; a world this JVM still runs is left first (the client and its mod's state live on). */
    public static Host start() {
        // Stopping the old host first posts its logout and unload events before the new host's
        // load and login events.
        if (current != null)
            current.stop();
        current = new Host();
        return current;
    }

    /**
     * Leaves the world, as quitting to the title does: the client logs out, the server takes the player off, its
     * levels unload and it stops.
     */
    public void stop() {
        // Only the current host stops: a second call, or a call on a host that start has already
        // replaced, does nothing.
        if (current != this)
            return;
        current = null;
        // Key mapping state is static, so keys still held by hold would otherwise stay down into
        // the next host.
        KeyMapping.releaseAll();
        minecraft.setScreen(null);
        // The client logs out first, then the server-side logout and removal run, then both levels
        // unload, client before server, and only then does the server stop.
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(localPlayer));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.getPlayerList().remove(player);
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(clientLevel));
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        loader.stopServer(server);
        // The Minecraft singleton is left without a level or player until the next host's
        // constructor sets them again.
        minecraft.level = null;
        minecraft.player = null;
    }

    /** The client's own player for the server's (same profile and entity id), in place of the one it had. */
    private void follow() {
        // Discarding the previous local player removes it from the client level, so after a
        // respawn or relog only the new LocalPlayer remains.
        if (localPlayer != null)
            localPlayer.discard();
        localPlayer = new LocalPlayer(clientLevel, player.getGameProfile());
        // Sharing the server player's entity id lets syncClient find this entity by id and treat
        // it as the local player instead of making a RemotePlayer for it.
        localPlayer.setId(player.getId());
        localPlayer.input = new KeyboardInput(minecraft.options);
        minecraft.player = localPlayer;
        clientLevel.addFreshEntity(localPlayer);
        // The server player's inventory menu, container id 0, is wired to MenuSync, whose lookup
        // maps id 0 to the local player's inventory menu.
        player.inventoryMenu.setSynchronizer(new MenuSync());
        // A null sentPos makes the next syncClient move the new local player to the server
        // player's position and rotation.
        sentPos = null;
    }

    /**
     * After death, the game's respawn: a new player with the dead one's entity id takes its copy-on-death
     * attachments, its persisted data and (with keepInventory) its inventory; the clone event; it is placed at the
     * world spawn, the client gets a new player, and the respawn event follows.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void respawn(List<String> out) {
        // Only a dead player can respawn; for a living one the line just reports it and nothing
        // changes.
        if (player.isAlive()) {
            out.add("the player is alive (respawn comes after death)");
            return;
        }
        minecraft.setScreen(null);
        ServerPlayer old = player;
        // The old player leaves the player list before its replacement, which reuses its entity
        // id, is placed, and the old object stays available for the copies below.
        server.getPlayerList().remove(old);
        player = new ServerPlayer(server, level, old.getGameProfile());
        player.setId(old.getId());
        // Each copy-on-death attachment is written from the old player and read back for the new
        // one through the registry access, so the new player holds a freshly decoded value, not
        // the old object.
        for (AttachmentType type : NeoForgeRegistries.ATTACHMENT_TYPES)
            if (type.copyOnDeath() && old.hasData(type))
                player.setData(type, type.read(player, type.write(old.getData(type), level.registryAccess()), level.registryAccess()));
        // Only the persisted sub-tag of the persistent data carries over, and as a copy; all other
        // persistent data stays with the old player.
        if (old.getPersistentData().contains(Player.PERSISTED_NBT_TAG))
            player.getPersistentData().put(Player.PERSISTED_NBT_TAG, old.getPersistentData().get(Player.PERSISTED_NBT_TAG).copy());
        // Without keepInventory the new player starts with an empty inventory; with it every
        // slot's stack and the selected hotbar index carry over by index.
        if (level.getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) {
            for (int i = 0; i < old.getInventory().getContainerSize(); i++)
                player.getInventory().setItem(i, old.getInventory().getItem(i));
            player.getInventory().selected = old.getInventory().selected;
        }
        // The clone event runs after the copies above with wasDeath true, so listeners see the new
        // player already holding the copied attachments, persisted data and inventory.
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(player, old, true));
        // The new player is placed at 0.5 64 0.5 on the floor with zero yaw and pitch before it
        // joins the player list.
        player.moveTo(0.5, 64, 0.5, 0, 0);
        server.getPlayerList().placeNewPlayer(player);
        // follow replaces the client player and wires the new inventory menu before the respawn
        // event is posted.
        follow();
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, false));
        out.add("respawned as " + describe(player));
    }

    /**
     * Logs out of the running world and back in: the client logs out and drops its copy of the entities, the
     * server posts the logged-out event, saves the player to NBT and takes it off; a new player (a new entity id)
     * is loaded from that NBT and placed, the client gets its player, and the logged-in event follows. The world
     * (level, blocks, other entities) stays.
     */
    private void relog(List<String> out) {
        // Held keys are released and the screen is closed first, so no input or open menu carries
        // into the new session.
        KeyMapping.releaseAll();
        minecraft.setScreen(null);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(localPlayer));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        // The player is saved before removal, and a fresh ServerPlayer loads that tag, so it keeps
        // whatever save and load round-trip but gets a new entity id.
        CompoundTag saved = player.saveWithoutId(new CompoundTag());
        server.getPlayerList().remove(player);
        // Every client entity is dropped, the local player included; since run syncs after the
        // line, the client copies of the server's entities are created again then.
        for (Entity e : clientLevel.getAllEntities())
            e.discard();
        player = new ServerPlayer(server, level, player.getGameProfile());
        // The new player is built from the old profile and then loads the saved tag, so its
        // position and data come from the save, not from the spawn point.
        player.load(saved);
        server.getPlayerList().placeNewPlayer(player);
        follow();
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        out.add("logged out and back in as " + describe(player));
    }

    /** Sets the boolean game rule on the server (without a value, reads it), as /gamerule does. */
    private void gamerule(String[] w, List<String> out) {
        // Only keepInventory and mobGriefing are recognised, matched by each key's id against the
        // second word; any other word is reported as unknown.
        GameRules.Key<GameRules.BooleanValue> key = Stream.of(GameRules.RULE_KEEPINVENTORY, GameRules.RULE_MOBGRIEFING)
                .filter(k -> k.getId().equals(w[1])).findFirst().orElse(null);
        if (key == null) {
            out.add("no game rule " + w[1]);
            return;
        }
        // Boolean.parseBoolean reads any value other than true, ignoring case, as false, so
        // "gamerule keepInventory yes" turns the rule off.
        if (w.length > 2)
            level.getGameRules().getRule(key).set(Boolean.parseBoolean(w[2]));
        out.add("game rule " + key + " is " + level.getGameRules().getBoolean(key));
    }

    /** Gives the client, once, what its registration events collected: providers, renderers, layers, colours. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void bindClient() {
        // The event stores sprite sets and special providers under wildcard types, so each is
        // registered through raw casts.
        RegisterParticleProvidersEvent particles = loader.posted(RegisterParticleProvidersEvent.class);
        particles.getSpriteSets().forEach((type, reg) -> minecraft.particleEngine.register((ParticleType) type,
                (net.minecraft.client.particle.ParticleEngine.SpriteParticleRegistration) reg));
        particles.getSpecials().forEach((type, provider) -> minecraft.particleEngine.register((ParticleType) type,
                (ParticleProvider) provider));
        // Layer definitions are baked into the entity model set before createRenderers, so the
        // renderers built below find their model layers.
        loader.posted(EntityRenderersEvent.RegisterLayerDefinitions.class).getLayerDefinitions()
                .forEach((layer, def) -> minecraft.getEntityModels().register(layer, def.get()));
        EntityRenderersEvent.RegisterRenderers renderers = loader.posted(EntityRenderersEvent.RegisterRenderers.class);
        EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
        renderers.getEntityRenderers().forEach((type, provider) -> dispatcher.register((EntityType) type,
                (net.minecraft.client.renderer.entity.EntityRendererProvider) provider));
        renderers.getBlockEntityRenderers().forEach((type, provider) -> minecraft.getBlockEntityRenderDispatcher()
                .register((net.minecraft.world.level.block.entity.BlockEntityType) type,
                        (net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider) provider));
        // createRenderers builds renderers from every registered provider, and addLayers then
        // gives the loader the entity renderers, the player skin renderers and the renderer
        // context to add its layers.
        dispatcher.createRenderers();
        loader.addLayers(dispatcher.getRenderers(), dispatcher.getSkinMap(), dispatcher.context());
        // Item colour handlers from the event are registered per item in the client's item
        // colours.
        loader.posted(RegisterColorHandlersEvent.Item.class).getColors()
                .forEach((item, color) -> minecraft.getItemColors().register(color, item));
        // Only reload listeners that implement ResourceManagerReloadListener run, once, against
        // the current client resource manager; other reload listeners are not run here.
        for (PreparableReloadListener l : loader.posted(RegisterClientReloadListenersEvent.class).getListeners())
            if (l instanceof ResourceManagerReloadListener r)
                r.onResourceManagerReload(minecraft.getResourceManager());
    }

    /**
     * Dispatches on the first word; a missing or malformed argument throws an index or number
     * format exception, which Example prints as a failure. Every handled line, even an unknown
     * word, ends with a task drain and a sync, and then the screen change and the received client
     * messages follow the verb's own output.
     */
    public List<String> run(String line) {
        // For example "tick 20" gives the words tick and 20, and "look 90 -30" gives look, 90 and
        // -30.
        String[] w = line.trim().split("\\s+");
        List<String> out = new ArrayList<>();
        // The screen is compared by reference after the sync, so a screen opened and closed again
        // within one line reports no change.
        Screen before = minecraft.screen;
        switch (w[0]) {
            case "tick" -> {
                // A count of zero or less runs no tick but still reports the count and the game
                // time.
                int n = w.length > 1 ? Integer.parseInt(w[1]) : 1;
                for (int i = 0; i < n; i++)
                    tick();
                out.add("ticked " + n + ", game time " + level.getGameTime());
            }
            // The command text is everything after the word command, with its inner spacing kept
            // as typed.
            case "command" -> command(line.trim().substring("command".length()).trim(), out);
            case "key" -> key(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 1, out);
            // Any third word other than off keeps the key down; only "hold x off" lets go of it.
            case "hold" -> hold(w[1], w.length < 3 || !w[2].equals("off"), out);
            case "scroll" -> scroll(num(w, 1), out);
            case "spawn" -> spawn(w[1], num(w, 2), num(w, 3), num(w, 4), out);
            case "tp" -> tp(num(w, 1), num(w, 2), num(w, 3), out);
            case "look" -> look((float) num(w, 1), (float) num(w, 2), out);
            case "give" -> give(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 1, out);
            // use takes an optional tick count for holding the item in use; useon targets a given
            // block and holds for no ticks.
            case "use" -> use(null, w.length > 1 ? Integer.parseInt(w[1]) : 0, out);
            // BlockPos.containing floors each coordinate, so "useon 1.9 -2.1 3" targets block 1 -3
            // 3.
            case "useon" -> use(BlockPos.containing(num(w, 1), num(w, 2), num(w, 3)), 0, out);
            case "attack" -> attack(out);
            case "hitby" -> hitBy(Integer.parseInt(w[1]), out);
            case "place" -> place(w[1], BlockPos.containing(num(w, 2), num(w, 3), num(w, 4)), out);
            case "click" -> click(BlockPos.containing(num(w, 1), num(w, 2), num(w, 3)), out);
            case "craft" -> craft(w, out);
            case "fill" -> fill(w[1], BlockPos.containing(num(w, 2), num(w, 3), num(w, 4)), BlockPos.containing(num(w, 5), num(w, 6), num(w, 7)), out);
            case "generate" -> generate(w[1], BlockPos.containing(num(w, 2), num(w, 3), num(w, 4)), w.length > 5 ? Long.parseLong(w[5]) : 0, out);
            case "screen" -> screen(out);
            case "hover" -> hover(num(w, 1), num(w, 2), out);
            case "tab" -> tab(w.length > 1 ? w[1] : null, out);
            case "button" -> button(w, out);
            case "frame" -> frame(out);
            case "state" -> state(out);
            case "block" -> block(BlockPos.containing(num(w, 1), num(w, 2), num(w, 3)), out);
            case "loot" -> loot(w[1], out);
            case "respawn" -> respawn(out);
            case "relog" -> relog(out);
            case "gamerule" -> gamerule(w, out);
            default -> out.add("unknown input: " + w[0]);
        }
        server.runAllTasks(); // what the client sent during the line reaches the server before the next line
        // The sync comes after the drain, so the client copies and the packets the tasks queued
        // are reflected before the screen check.
        syncClient();
        if (minecraft.screen != before)
            out.add(minecraft.screen == null ? "screen closed" : "screen open: " + describe(minecraft.screen));
        // received collects chat, action bar text and screen notes from every sync in the line,
        // those inside ticks included, and is cleared so each line reports only its own.
        out.addAll(received);
        received.clear();
        return out;
    }

    /**
     * Reads word i as a double; a missing word throws an index exception and a word that is not a
     * number throws NumberFormatException.
     */
    private static double num(String[] w, int i) {
        return Double.parseDouble(w[i]);
    }

    // ---- ticking and the client mirror

    /** One game tick: the server's, then the client gets the server's news and ticks, then sends its player's moves. */
    public void tick() {
        // The tick events wrap server.tick in this order: server pre, level pre, the tick, level
        // post, server post, and each event's time check always answers true.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(() -> true, server));
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(() -> true, level));
        server.tick();
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(() -> true, level));
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(() -> true, server));
        // The client sees this tick's server result before its own tick, and its moves reach the
        // server after it, so the server applies them within this tick's end and sees them next
        // tick.
        syncClient();
        clientTick();
        sendMoves();
    }

    /** The client's tick: key mappings and input, the screen, the level's entities and block entities, particles, ClientTickEvent. */
    private void clientTick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        // pick refreshes the crosshair target before key bindings are handled, so attack and use
        // mappings act on what is in front of the player now.
        pick();
        minecraft.handleKeybinds();
        if (minecraft.screen != null)
            minecraft.screen.tick();
        NeoForge.EVENT_BUS.post(new ComputeFovModifierEvent(localPlayer, 1.0f));
        // Every client entity ticks here, the local player included; sendMoves then reads the
        // position this leaves.
        for (Entity e : clientLevel.getAllEntities())
            e.levelTick();
        clientLevel.tickBlockEntities();
        clientLevel.tickSkyFlash();
        minecraft.particleEngine.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** The player's moves reach the server (position, rotation, flying, the selected hotbar slot); the fall is checked with the client's onGround. */
    private void sendMoves() {
        // The server applies the move in two steps: move with the difference first, so collisions
        // and movement side effects run, then absMoveTo to the client's exact position and
        // rotation so both sides agree.
        Vec3 c = localPlayer.position();
        // dy is taken before the move, as the client's height minus the server's; walking off a
        // one-block ledge gives dy -1, which the fall check adds to the fall distance.
        double dy = c.y - player.getY();
        player.move(MoverType.PLAYER, c.subtract(player.position()));
        player.absMoveTo(c.x, c.y, c.z, localPlayer.getYRot(), localPlayer.getXRot());
        player.setYHeadRot(localPlayer.getYHeadRot());
        player.setOnGround(localPlayer.onGround());
        player.doCheckFallDamage(dy, localPlayer.onGround());
        player.setShiftKeyDown(localPlayer.isShiftKeyDown());
        player.setSprinting(localPlayer.isSprinting());
        // Client flight carries over only while the server allows flying; a client flying without
        // mayfly is grounded on the server.
        player.getAbilities().flying = localPlayer.getAbilities().flying && player.getAbilities().mayfly;
        player.getInventory().selected = localPlayer.getInventory().selected;
        // Recording where the server ended up lets syncClient tell a later server-side move, such
        // as tp, from this one.
        sentPos = player.position();
    }

    /** The server's packets reach the client, and the client's entities copy the server's. */
    private void syncClient() {
        // Game time is copied first, so client code that the packet handlers run sees the server's
        // current time.
        clientLevel.setGameTime(level.getGameTime());
        // The packets the server queued for the player's connection are handled in order through
        // the handler methods of this class.
        for (Packet<?> p : player.connection.takeSent())
            handle(p);
        // Each server entity is matched to its client copy by entity id; a missing copy is created
        // with all its non-default synched data, while existing copies take only the dirty values.
        for (Entity s : level.getAllEntities()) {
            Entity c = clientLevel.getEntity(s.getId());
            if (c == null) {
                // Players other than the local one become RemotePlayers; other entities are
                // created from their type, and a type that creates nothing on the client gets no
                // copy and is skipped.
                c = s instanceof Player sp ? new RemotePlayer(clientLevel, sp.getGameProfile()) : s.getType().create(clientLevel);
                if (c == null)
                    continue;
                c.setId(s.getId());
                c.setUUID(s.getUUID());
                c.moveTo(s.getX(), s.getY(), s.getZ(), s.getYRot(), s.getXRot());
                // packDirty below returns only the values changed since the last pack, so a new
                // copy needs the full non-default set instead.
                c.getEntityData().assignValues(s.getEntityData().getNonDefaultValues());
                clientLevel.addFreshEntity(c);
            } else if (s.getEntityData().isDirty()) {
                c.getEntityData().assignValues(s.getEntityData().packDirty());
            }
            // Other entities copy position, motion, rotation, ground state and pose on every sync;
            // the local player keeps its own movement and takes only the corrections below.
            if (c != localPlayer) {
                c.setPos(s.getX(), s.getY(), s.getZ());
                c.setDeltaMovement(s.getDeltaMovement());
                c.setYRot(s.getYRot());
                c.setXRot(s.getXRot());
                c.setYHeadRot(s.getYHeadRot());
                c.setOnGround(s.onGround());
                c.setPose(s.getPose());
            } else {
                // The local player moves only when the server's position differs from what
                // sendMoves last put there: if sendMoves left it at 3 64 0 and nothing moved it,
                // the client is not touched, but a tp to 10 64 10 snaps it there.
                if (sentPos == null || !s.position().equals(sentPos)) {
                    c.moveTo(s.getX(), s.getY(), s.getZ(), s.getYRot(), s.getXRot());
                    sentPos = s.position();
                }
                // Server motion reaches the local player only when the server marked it hurt;
                // hurtMarked is then cleared below for every entity, so each push is applied once.
                if (s.hurtMarked)
                    c.setDeltaMovement(s.getDeltaMovement());
                // The server inventory is copied into the client's on every sync, slot by slot, so
                // items given or taken on the server show on the client.
                copyInventory(player.getInventory(), localPlayer.getInventory());
            }
            s.hurtMarked = false;
            // Fire ticks are copied for every entity, local player included.
            c.setRemainingFireTicks(s.getRemainingFireTicks());
            if (s instanceof LivingEntity ls && c instanceof LivingEntity lc)
                copyLiving(ls, lc);
        }
        // A client entity with no server entity of the same id is discarded, which covers entities
        // removed on the server since the last sync.
        for (Entity c : clientLevel.getAllEntities())
            if (level.getEntity(c.getId()) == null)
                c.discard();
    }

    /**
     * Copies what a client copy shows of a living entity: syncable attributes and health for all,
     * and body rotation, swing animation and equipment only for entities other than the local
     * player. Effects are reconciled so the client ends with the server's set, each with its
     * duration and amplifier.
     */
    private static void copyLiving(LivingEntity s, LivingEntity c) {
        for (AttributeInstance a : s.getAttributes().getInstances())
            if (a.getAttribute().value().isClientSyncable())
                c.getAttributes().getInstance(a.getAttribute()).replaceFrom(a);
        c.setHealth(s.getHealth());
        // The local player's stacks come from copyInventory, and its swing and body rotation come
        // from its own client tick.
        if (!(c instanceof LocalPlayer)) {
            c.setYBodyRot(s.yBodyRot);
            c.swinging = s.swinging;
            c.swingTime = s.swingTime;
            c.attackAnim = s.attackAnim;
            // Only slots whose stacks differ are replaced, and with copies, so the client never
            // holds the server's stack objects.
            for (EquipmentSlot slot : EquipmentSlot.values())
                if (!ItemStack.matches(s.getItemBySlot(slot), c.getItemBySlot(slot)))
                    c.setItemSlot(slot, s.getItemBySlot(slot).copy());
        }
        // Iterating a copy of the client's effects allows removing from the live collection; each
        // effect the server no longer has is removed.
        for (MobEffectInstance e : List.copyOf(c.getActiveEffects()))
            if (!s.hasEffect(e.getEffect()))
                c.removeEffect(e.getEffect());
        for (MobEffectInstance e : s.getActiveEffects()) {
            MobEffectInstance now = c.getEffect(e.getEffect());
            // An effect is replaced only when missing or when its duration or amplifier differ;
            // the replacement is a new instance copied from the server's.
            if (now == null || now.getDuration() != e.getDuration() || now.getAmplifier() != e.getAmplifier()) {
                c.removeEffect(e.getEffect());
                c.addEffect(new MobEffectInstance(e));
            }
        }
    }

    /**
     * Copies each differing slot by index with a copy of the server's stack; the loop runs over
     * the server inventory's size and assumes the client inventory has the same slots.
     */
    private static void copyInventory(Inventory s, Inventory c) {
        for (int i = 0; i < s.getContainerSize(); i++)
            if (!ItemStack.matches(s.getItem(i), c.getItem(i)))
                c.setItem(i, s.getItem(i).copy());
    }

    /**
     * The unchecked cast lets a packet of any type call back into the matching handler of this
     * listener.
     */
    @SuppressWarnings("unchecked")
    private void handle(Packet<?> packet) {
        ((Packet<ClientGamePacketListener>) packet).handle(this);
    }

    @Override
    public void handleSystemChat(ClientboundSystemChatPacket packet) {
        // Overlay messages are labelled as action bar text, others as chat; getString flattens the
        // component to plain text.
        received.add((packet.overlay() ? "action bar: " : "chat: ") + packet.content().getString());
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void handleOpenScreen(ClientboundOpenScreenPacket packet) {
        // A menu type with no registered screen is reported and not opened on the client, while
        // the server's menu stays open.
        MenuScreens.ScreenConstructor constructor = screens.get(packet.type());
        if (constructor == null) {
            received.add("no screen for menu " + BuiltInRegistries.MENU.getKey(packet.type()));
            return;
        }
        // The extra data the server wrote for this menu is wrapped in a registry-aware buffer so
        // the menu type can read it while creating the client menu.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(packet.extraData()),
                clientLevel.registryAccess());
        // The client menu is created with the server's container id around the local player's
        // inventory, and the screen constructor receives it with the title.
        constructor.fromPacket(packet.title(), packet.type().create(packet.containerId(), localPlayer.getInventory(), buf),
                minecraft);
        // The server's open menu is wired to MenuSync only after the client menu exists, so later
        // slot changes find a client menu with the same id.
        player.containerMenu.setSynchronizer(new MenuSync());
    }

    @Override
    public void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {
        // Data is applied only when the client has a block entity at that position of the packet's
        // type; otherwise the packet is dropped.
        BlockEntity be = clientLevel.getBlockEntity(packet.getPos());
        if (be != null && be.getType() == packet.getType())
            be.handleUpdateTag(packet.getTag(), clientLevel.registryAccess());
    }

    @Override
    public void handleBlockUpdate(ClientboundBlockUpdatePacket packet) {
        // The update flags add UPDATE_KNOWN_SHAPE to UPDATE_ALL, so the client sets the state
        // without recomputing neighbour shapes.
        clientLevel.setBlock(packet.pos(), packet.blockState(), Block.UPDATE_ALL | Block.UPDATE_KNOWN_SHAPE);
    }

    @Override
    public void handleEntityEvent(ClientboundEntityEventPacket packet) {
        // An event for an entity the client has no copy of is dropped.
        Entity e = clientLevel.getEntity(packet.entityId());
        if (e != null)
            e.handleEntityEvent(packet.eventId());
    }

    @Override
    public void handlePlayerAbilities(ClientboundPlayerAbilitiesPacket packet) {
        // The server's abilities are written onto the local player; sendMoves in turn accepts the
        // client's flying only when the server's mayfly is set.
        Abilities a = localPlayer.getAbilities();
        a.invulnerable = packet.invulnerable();
        a.flying = packet.flying();
        a.mayfly = packet.mayfly();
        a.instabuild = packet.instabuild();
        a.setFlyingSpeed(packet.flyingSpeed());
        a.setWalkingSpeed(packet.walkingSpeed());
    }

    /** The server's open menu sends its slot and data changes to the client's copy of the same menu. */
    private final class MenuSync implements ContainerSynchronizer {
        /**
         * Container id 0 maps to the local player's inventory menu and any other id to its open
         * container menu; the ids must match or the result is null, and the change is then
         * dropped.
         */
        private AbstractContainerMenu client(AbstractContainerMenu menu) {
            AbstractContainerMenu c = menu.containerId == 0 ? localPlayer.inventoryMenu : localPlayer.containerMenu;
            return c.containerId == menu.containerId && c != null ? c : null;
        }

        @Override
        public void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack) {
            AbstractContainerMenu c = client(menu);
            // A slot index past the end of the client menu is dropped instead of throwing.
            if (c != null && slot < c.slots.size())
                c.getSlot(slot).set(stack);
        }

        @Override
        public void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack) {
            AbstractContainerMenu c = client(menu);
            if (c != null)
                c.setCarried(stack);
        }

        @Override
        public void sendDataChange(AbstractContainerMenu menu, int id, int value) {
            AbstractContainerMenu c = client(menu);
            if (c != null)
                c.setData(id, value);
        }
    }

    /** What the server does with the client's container actions. */
    private final class GameModeServerSide implements MultiPlayerGameMode.ServerSide {
        @Override
        public void buttonClick(int containerId, int buttonId) {
            // The press applies only to the server's open menu with that id, and changes are
            // broadcast only when the menu accepts the button.
            if (player.containerMenu.containerId == containerId && player.containerMenu.clickMenuButton(player, buttonId))
                player.containerMenu.broadcastChanges();
        }

        /** A pick-up click, as the game's: take the slot's stack, put the carried one down (or add to it), or swap. */
        @Override
        public void slotClick(int containerId, int slotId, int button) {
            // A click for another container id or for a slot outside the menu's slot list,
            // negative included, does nothing at all, not even a broadcast.
            AbstractContainerMenu menu = player.containerMenu;
            if (menu.containerId != containerId || slotId < 0 || slotId >= menu.slots.size())
                return;
            net.minecraft.world.inventory.Slot slot = menu.getSlot(slotId);
            ItemStack carried = menu.getCarried(), in = slot.getItem();
            // With nothing carried the whole stack is picked up if the slot allows it; onTake runs
            // after the taken stack is set as carried.
            if (carried.isEmpty()) {
                if (!in.isEmpty() && slot.mayPickup(player)) {
                    ItemStack taken = slot.remove(in.getCount());
                    menu.setCarried(taken);
                    slot.onTake(player, taken);
                }
            } else if (slot.mayPlace(carried)) {
                // An empty slot takes at most the slot's limit for that stack: carrying 10 into a
                // slot that holds 4 places 4 and leaves 6 carried. A matching stack takes only
                // what fits: 60 in the slot, 10 carried and a limit of 64 move 4, leaving 6
                // carried; a full slot takes 0.
                if (in.isEmpty())
                    slot.setByPlayer(carried.split(slot.getMaxStackSize(carried)));
                else if (ItemStack.isSameItemSameComponents(in, carried))
                    in.grow(carried.split(Math.max(0, slot.getMaxStackSize(carried) - in.getCount())).getCount());
                else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                    slot.setByPlayer(carried);
                    menu.setCarried(in);
                }
                slot.setChanged();
            }
            // broadcastChanges runs after each valid click, and it is what sends the changed slots
            // and the carried stack through MenuSync to the client.
            menu.broadcastChanges();
        }

        @Override
        public void closeContainer(int containerId) {
            if (player.containerMenu.containerId == containerId)
                player.closeContainer();
        }
    }

    /** What the crosshair is on: the nearest entity within reach along the view, else the block, else nothing. */
    private HitResult pick() {
        // Blocks are clipped first along the view up to block reach; entities are then searched
        // only up to the nearer of entity reach and the block hit, so a block in front of an
        // entity hides it.
        Vec3 eye = localPlayer.getEyePosition(1.0f);
        Vec3 look = localPlayer.getViewVector(1.0f);
        double blockReach = localPlayer.blockInteractionRange(), entityReach = localPlayer.entityInteractionRange();
        BlockHitResult block = clientLevel.clip(new ClipContext(eye, eye.add(look.scale(blockReach)), ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, localPlayer));
        // With entity reach 3 and a block hit 2 away the limit is 2, so an entity whose box is
        // entered 2.5 away is not picked; with a block miss the limit is the full entity reach.
        double limit = block.getType() == HitResult.Type.MISS ? entityReach : Math.min(entityReach, block.getLocation().distanceTo(eye));
        Vec3 end = eye.add(look.scale(entityReach));
        Entity best = null;
        Vec3 bestAt = null;
        // The candidate box is the player's box stretched along the view by entity reach and grown
        // by 1 on every side, so entities whose boxes reach into the ray's path are tested.
        for (Entity e : clientLevel.getEntities(localPlayer, localPlayer.getBoundingBox().expandTowards(look.scale(entityReach)).inflate(1),
                e -> !e.isSpectator() && e.isPickable())) {
            Optional<Vec3> at = e.getBoundingBox().clip(eye, end);
            // Each closer hit lowers the limit, so the loop ends on the nearest pickable entity
            // the ray enters; with equal distances the later one wins, since the test is <=.
            if (at.isPresent() && at.get().distanceTo(eye) <= limit) {
                limit = at.get().distanceTo(eye);
                best = e;
                bestAt = at.get();
            }
        }
        // Both the picked entity and the hit result are stored on the Minecraft singleton, where
        // the key bindings and the renderer read them.
        minecraft.crosshairPickEntity = best;
        minecraft.hitResult = best != null ? new EntityHitResult(best, bestAt) : block;
        return minecraft.hitResult;
    }

    // ---- the verbs

    /** Runs the command as the player (op level 2) through the server's dispatcher. */
    private void command(String text, List<String> out) {
        // The echoed command shows a leading slash whether or not one was typed; result is the
        // number the dispatcher returned.
        int result = server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), text);
        out.add("ran " + (text.startsWith("/") ? text : "/" + text) + " (result " + result + ")");
    }

    /** Presses the key (the key mappings bound to it, or the open screen), holds it while ticking, releases it. */
    private void key(String name, int ticks, List<String> out) {
        // A one-character name maps to its uppercase character code, so "key a" and "key A" press
        // the same key; a few names map to fixed codes, and any other name maps to the unknown
        // key.
        int code = name.length() == 1 ? Character.toUpperCase(name.charAt(0)) : switch (name.toLowerCase(Locale.ROOT)) {
            case "space" -> 32;
            case "shift" -> 340;
            case "ctrl" -> 341;
            case "f5" -> 294;
            default -> InputConstants.UNKNOWN.value();
        };
        InputConstants.Key key = new InputConstants.Key(InputConstants.Type.KEYSYM, code);
        // The mappings bound to the key are listed for the output before the press, whether or not
        // a screen is open.
        List<String> bound = new ArrayList<>();
        for (KeyMapping k : KeyMapping.all())
            if (k.getKey().equals(key))
                bound.add(k.getName());
        Screen screen = minecraft.screen;
        // With a screen open the press goes only to the screen, and no key mapping is set or
        // clicked.
        if (screen != null)
            screen.keyPressed(code, 0, 0);
        else {
            // set marks the mapping down for the ticks that follow, and click counts one press, so
            // both held-state checks and press-count checks see it.
            KeyMapping.set(key, true);
            KeyMapping.click(key);
        }
        // The input event is posted with action 1 after the press and with action 0 after the
        // release, whichever path took the press.
        NeoForge.EVENT_BUS.post(new InputEvent.Key(code, 0, 1, 0));
        out.add("pressed " + name.toUpperCase(Locale.ROOT) + (screen != null ? " on the screen " + describe(screen)
                : bound.isEmpty() ? " (no key mapping is bound to it)" : " " + bound));
        // With 0 ticks the key is pressed and released without a tick in between.
        for (int i = 0; i < ticks; i++)
            tick();
        // The mapping is set up again even if a screen took the press, and keyReleased goes to
        // whatever screen is open at release time, which may differ from the one that took the
        // press.
        KeyMapping.set(key, false);
        if (minecraft.screen != null)
            minecraft.screen.keyReleased(code, 0, 0);
        NeoForge.EVENT_BUS.post(new InputEvent.Key(code, 0, 0, 0));
        out.add("released after " + ticks + " tick" + (ticks == 1 ? "" : "s") + ", game time " + level.getGameTime());
    }

    /** Turns the mouse wheel by {@code steps} (positive: up). */
    private void scroll(double steps, List<String> out) {
        // The wheel is only the event: the output notes whether a listener cancelled it, and
        // nothing else acts on the steps.
        boolean taken = post(new InputEvent.MouseScrollingEvent(0, steps, 0, 0));
        out.add("scrolled " + steps + (taken ? " (taken by the mod)" : ""));
    }

    /** Holds a key (a letter, or shift) down until "hold <key> off"; each ends with one tick. */
    private void hold(String name, boolean down, List<String> out) {
        // Shift uses whatever key the sneak mapping is bound to; any other name is read by its
        // first character alone, uppercased.
        InputConstants.Key key = name.equalsIgnoreCase("shift") ? minecraft.options.keyShift.getKey()
                : new InputConstants.Key(InputConstants.Type.KEYSYM, Character.toUpperCase(name.charAt(0)));
        KeyMapping.set(key, down);
        // Only a press clicks the mapping; a release just sets it up.
        if (down)
            KeyMapping.click(key);
        NeoForge.EVENT_BUS.post(new InputEvent.Key(key.value(), 0, down ? 1 : 0, 0));
        // One tick follows each change, so the held state reaches the client tick, then the server
        // through sendMoves.
        tick();
        out.add((down ? "holding " : "let go of ") + name.toUpperCase(Locale.ROOT) + ", game time " + level.getGameTime());
    }

    /**
     * Unknown ids and types whose create returns null are reported; the entity is added on the
     * server with zero rotation, and its client copy appears at the sync that run does after the
     * line.
     */
    private void spawn(String id, double x, double y, double z, List<String> out) {
        ResourceLocation rl = ResourceLocation.parse(id);
        if (!BuiltInRegistries.ENTITY_TYPE.containsKey(rl)) {
            out.add("no entity type " + rl);
            return;
        }
        Entity e = BuiltInRegistries.ENTITY_TYPE.get(rl).create(level);
        if (e == null) {
            out.add("entity type " + rl + " cannot be spawned");
            return;
        }
        e.moveTo(x, y, z, 0, 0);
        level.addFreshEntity(e);
        out.add("spawned " + describe(e));
    }

    /** Teleports the player on the server (as /tp does); the client follows. */
    private void tp(double x, double y, double z, List<String> out) {
        // The teleport moves the server player; the immediate syncClient sees its position differ
        // from sentPos and moves the local player, so the printed coordinates are the client's.
        player.connection.teleport(x, y, z, player.getYRot(), player.getXRot());
        syncClient();
        out.add(String.format(Locale.ROOT, "teleported to %.2f %.2f %.2f", localPlayer.getX(), localPlayer.getY(), localPlayer.getZ()));
    }

    /** Turns the client's player (as the mouse does); the server hears it, and the crosshair shows what is ahead. */
    private void look(float yaw, float pitch, List<String> out) {
        localPlayer.setYRot(yaw);
        localPlayer.setXRot(pitch);
        localPlayer.setYHeadRot(yaw);
        // The previous-tick rotations are set too, so anything that interpolates with a partial
        // tick sees the new angles at once.
        localPlayer.yRotO = yaw;
        localPlayer.xRotO = pitch;
        // sendMoves sends the new rotation to the server now, without waiting for a tick.
        sendMoves();
        out.add("looking at yaw " + yaw + " pitch " + pitch + ", crosshair on " + describe(pick()));
    }

    /** Gives the item to the player on the server (as /give does). */
    private void give(String id, int count, List<String> out) {
        // The stack goes straight into the server inventory with no event, and the client gets it
        // at the next sync.
        ResourceLocation rl = ResourceLocation.parse(id);
        if (!BuiltInRegistries.ITEM.containsKey(rl)) {
            out.add("no item " + rl);
            return;
        }
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(rl), count);
        String what = count + " " + rl;
        // The output reports no room whenever the inventory's add returns false for the stack.
        out.add(player.getInventory().add(stack) ? "gave " + what + ", main hand: " + describe(player.getMainHandItem())
                : "no room for " + what);
    }

    /**
     * A right-click with the main hand, as the game does it on the client and then the server: on the block at pos
     * (or what the crosshair is on) the block and the item act first, else the item is used; held for the ticks.
     */
    private void use(BlockPos pos, int ticks, List<String> out) {
        // The client's interaction key event runs first; cancelling it stops the right-click
        // before either side acts.
        InteractionHand hand = InteractionHand.MAIN_HAND;
        if (post(new InputEvent.InteractionKeyMappingTriggered(1, minecraft.options.keyUse, hand))) {
            out.add("right-click cancelled on the client");
            return;
        }
        // A given position is hit on its face toward the eye; otherwise pick decides, so the
        // crosshair target is used.
        HitResult hit = pos != null ? faceOf(pos) : pick();
        InteractionResult result = InteractionResult.PASS;
        if (hit instanceof EntityHitResult eh) {
            // The server side acts on the server entity with the client copy's id; if the server
            // has no such entity, the server result is PASS.
            Entity target = level.getEntity(eh.getEntity().getId());
            // Each step runs for the client player first, then for the server player; only the
            // server's result decides what follows and what is printed.
            localPlayer.interactOn(eh.getEntity(), hand);
            result = target == null ? InteractionResult.PASS : player.interactOn(target, hand);
            out.add("right-clicked " + describe(eh.getEntity()) + ": " + result);
        } else if (hit instanceof BlockHitResult bh && hit.getType() == HitResult.Type.BLOCK) {
            useOn(localPlayer, bh);
            result = useOn(player, bh);
            out.add("right-clicked " + describe(bh) + ": " + result);
        }
        // The item is used alone only when neither an entity nor a block interaction consumed the
        // action.
        if (!result.consumesAction()) {
            useItem(localPlayer);
            result = useItem(player);
            out.add("used " + describe(player.getMainHandItem()) + ": " + result
                    + (player.isUsingItem() ? ", using it (" + player.getUseItemRemainingTicks() + " ticks left)" : ""));
        }
        // Both sides swing only when the final result consumed the action.
        if (result.consumesAction()) {
            localPlayer.swing(hand);
            player.swing(hand);
        }
        // Ticks run only while the server player keeps using the item, up to the count given: an
        // item that stops by itself after 5 of 20 ticks ends the loop at 5. An item still in use
        // after the count is released on both sides.
        for (int i = 0; i < ticks && player.isUsingItem(); i++)
            tick();
        if (player.isUsingItem()) {
            localPlayer.releaseUsingItem();
            player.releaseUsingItem();
            out.add("released the item after " + ticks + " ticks");
        }
    }

    /** The block side of a right-click on one side: the event, the block with the item, the block, then the item. */
    private static InteractionResult useOn(Player p, BlockHitResult hit) {
        // Runs one side of a block right-click: a cancelled event returns its cancellation result;
        // otherwise the block's item interaction runs, then the block alone when allowed, and
        // finally the held item's useOn if neither consumed the action.
        InteractionHand hand = InteractionHand.MAIN_HAND;
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(p, hand,
                hit.getBlockPos(), hit));
        if (event.isCanceled())
            return event.getCancellationResult();
        Level l = p.level();
        BlockState state = l.getBlockState(hit.getBlockPos());
        ItemStack stack = p.getItemInHand(hand);
        // A player sneaking with an item in hand skips the block's own handling and goes straight
        // to the item.
        if (!p.isSecondaryUseActive() || stack.isEmpty()) {
            ItemInteractionResult r = state.useItemOn(stack, l, p, hand, hit);
            if (r.result().consumesAction())
                return r.result();
            // Only this result lets the block act without the item; any other non-consuming result
            // goes on to the item.
            if (r == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) {
                InteractionResult b = state.useWithoutItem(l, p, hit);
                if (b.consumesAction())
                    return b;
            }
        }
        return stack.isEmpty() ? InteractionResult.PASS : stack.getItem().useOn(new UseOnContext(p, hand, hit));
    }

    /** The item side of a right-click: RightClickItem, then Item.use, keeping what it leaves in the hand. */
    private static InteractionResult useItem(Player p) {
        // A cancelled RightClickItem returns its cancellation result, and the item is not used.
        InteractionHand hand = InteractionHand.MAIN_HAND;
        PlayerInteractEvent.RightClickItem event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(p, hand));
        if (event.isCanceled())
            return event.getCancellationResult();
        ItemStack stack = p.getItemInHand(hand);
        if (stack.isEmpty())
            return InteractionResult.PASS;
        InteractionResultHolder<ItemStack> r = stack.getItem().use(p.level(), p, hand);
        // Item.use can return a different stack, such as a filled bucket, and that stack replaces
        // the one in hand only when it is a different object.
        if (r.getObject() != stack)
            p.setItemInHand(hand, r.getObject());
        return r.getResult();
    }

    /** The face of the block at pos that looks toward the player's eye, hit at its centre. */
    private BlockHitResult faceOf(BlockPos pos) {
        // The vector runs from the block centre to the eye, and getNearest picks its closest axis
        // direction; an eye above the block gives UP and a hit at the centre of the top face, 0.5
        // above the block centre.
        Vec3 d = localPlayer.getEyePosition().subtract(Vec3.atCenterOf(pos));
        Direction face = Direction.getNearest(d.x, d.y, d.z);
        Vec3 at = Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5);
        return new BlockHitResult(at, face, pos, false);
    }

    /** A left-click on the entity the player looks at, else the nearest living one in front within reach. */
    private void attack(List<String> out) {
        // The crosshair target comes first; without one, a server-side search takes the nearest
        // living entity whose box centre lies in front of the eye, a positive dot with the view,
        // and whose box is within reach.
        if (post(new InputEvent.InteractionKeyMappingTriggered(0, minecraft.options.keyAttack, InteractionHand.MAIN_HAND))) {
            out.add("left-click cancelled on the client");
            return;
        }
        // The entity under the crosshair is looked up on the server by the client copy's id; if
        // the server no longer has it, the search below runs.
        Entity target = pick() instanceof EntityHitResult eh ? level.getEntity(eh.getEntity().getId()) : null;
        if (target == null) {
            Vec3 eye = player.getEyePosition(), look = player.getViewVector(1.0f);
            double reach = player.entityInteractionRange();
            // The search box grows by reach plus 1, so any box within reach is a candidate; the
            // distance filter then measures to the nearest point of each box, not to its centre.
            target = level.getEntities(player, player.getBoundingBox().inflate(reach + 1), e -> e instanceof LivingEntity && e.isAlive()
                    && e.getBoundingBox().getCenter().subtract(eye).dot(look) > 0 && distance(e.getBoundingBox(), eye) <= reach)
                    .stream().min(Comparator.comparingDouble(e -> distance(e.getBoundingBox(), eye))).orElse(null);
        }
        // Both sides swing even when there is nothing to hit.
        localPlayer.swing(InteractionHand.MAIN_HAND);
        player.swing(InteractionHand.MAIN_HAND);
        if (target == null) {
            out.add("swung at nothing (no living entity in front within reach)");
            return;
        }
        // The target is described before the hit, so the output shows its state before and after.
        String before = describe(target);
        // The client attack runs on the client copy when there is one; the server attack runs on
        // the server entity in every case.
        Entity twin = clientLevel.getEntity(target.getId());
        if (twin != null)
            localPlayer.attack(twin);
        player.attack(target);
        out.add("attacked " + before);
        out.add(target.isAlive() ? "now " + describe(target) : "it died");
    }

    /** The mob with that id strikes the player with its melee attack (as its attack goal would). */
    private void hitBy(int id, List<String> out) {
        // Only a Mob can strike; doHurtTarget's answer says whether the hit landed, and the health
        // before and after show the damage taken.
        if (!(level.getEntity(id) instanceof net.minecraft.world.entity.Mob mob)) {
            out.add("no mob with id " + id);
            return;
        }
        float before = player.getHealth();
        mob.swing(InteractionHand.MAIN_HAND);
        out.add(describe(mob) + (mob.doHurtTarget(player) ? " hit the player" : " struck the player, no damage taken")
                + String.format(Locale.ROOT, ", health %.1f -> %.1f", before, player.getHealth()));
    }

    /**
     * Each axis adds how far the point lies outside the box on that axis, or 0 inside it; a box
     * from 0 to 1 on each axis and the point 3 0.5 -1 give 2, 0 and 1, so sqrt 5, about 2.24.
     */
    private static double distance(AABB box, Vec3 p) {
        double dx = Math.max(Math.max(box.minX - p.x, p.x - box.maxX), 0), dy = Math.max(Math.max(box.minY - p.y, p.y - box.maxY), 0),
                dz = Math.max(Math.max(box.minZ - p.z, p.z - box.maxZ), 0);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Places the block at pos as the player would (its placement state, setPlacedBy), on the server. */
    private void place(String id, BlockPos pos, List<String> out) {
        // Placement uses a fresh one-item stack and a hit on the up face at the block centre, so
        // the player's inventory is not touched and look-dependent blocks take their state from
        // the player's rotation.
        ResourceLocation rl = ResourceLocation.parse(id);
        if (!BuiltInRegistries.BLOCK.containsKey(rl)) {
            out.add("no block " + rl);
            return;
        }
        Block block = BuiltInRegistries.BLOCK.get(rl);
        // An occupied position is refused before any placement, and what stands there is read from
        // the client level.
        if (!level.getBlockState(pos).canBeReplaced()) {
            out.add(pos.toShortString() + " is taken by " + describe(new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
            return;
        }
        BlockPlaceContext context = new BlockPlaceContext(level, player, InteractionHand.MAIN_HAND, new ItemStack(block),
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        InteractionResult result;
        // A block with its own BlockItem is placed through that item; any other block gets its
        // placement state set directly, reported as CONSUME or FAIL.
        if (block.asItem() instanceof BlockItem item && item.getBlock() == block)
            result = item.place(context);
        else {
            BlockState state = block.getStateForPlacement(context);
            result = state != null && level.setBlock(pos, state, Block.UPDATE_ALL) ? InteractionResult.CONSUME : InteractionResult.FAIL;
        }
        out.add(result.consumesAction() ? "placed " + level.getBlockState(pos) + " at " + pos.toShortString()
                : "could not place " + rl + " at " + pos.toShortString());
    }

    /** Sets every block of the box to the block's default state (as /fill does), on the server; the client follows. */
    private void fill(String id, BlockPos from, BlockPos to, List<String> out) {
        ResourceLocation rl = ResourceLocation.parse(id);
        if (!BuiltInRegistries.BLOCK.containsKey(rl)) {
            out.add("no block " + rl);
            return;
        }
        // Every position gets the default state with UPDATE_CLIENTS only, so neighbours are not
        // updated; the count includes only positions where setBlock reports a change.
        BlockState state = BuiltInRegistries.BLOCK.get(rl).defaultBlockState();
        int n = 0;
        // betweenClosed includes both corners in either order: 0 0 0 to 2 0 1 covers 3 by 1 by 2,
        // six positions.
        for (BlockPos p : BlockPos.betweenClosed(from, to))
            if (level.setBlock(p, state, Block.UPDATE_CLIENTS))
                n++;
        out.add("filled " + n + " blocks with " + rl + " from " + from.toShortString() + " to " + to.toShortString());
    }

    /**
     * Places the configured feature data/NS/worldgen/configured_feature/PATH.json (its feature type and config) at pos
     * with the seed, as world generation does, and prints the blocks it changed in the 3x3 chunks around pos.
     */
    private void generate(String id, BlockPos pos, long seed, List<String> out) {
        ResourceLocation rl = ResourceLocation.parse(id);
        // For example, the id mymod:rock names data/mymod/worldgen/configured_feature/rock.json.
        String file = "data/" + rl.getNamespace() + "/worldgen/configured_feature/" + rl.getPath() + ".json";
        // The file is read from the class path, so only feature JSON shipped alongside this code
        // is found.
        java.io.InputStream in = Host.class.getClassLoader().getResourceAsStream(file);
        if (in == null) {
            out.add("no configured feature " + rl + " (" + file + ")");
            return;
        }
        JsonObject json;
        try (in) {
            json = JsonParser.parseString(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
        // The JSON's type must name a registered feature, and its config object is decoded by that
        // feature's codec; a config that fails to decode throws out of run.
        ResourceLocation type = ResourceLocation.parse(json.get("type").getAsString());
        if (!BuiltInRegistries.FEATURE.containsKey(type)) {
            out.add("no feature type " + type);
            return;
        }
        @SuppressWarnings("unchecked")
        net.minecraft.world.level.levelgen.feature.Feature<net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration> feature =
                (net.minecraft.world.level.levelgen.feature.Feature<net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration>) BuiltInRegistries.FEATURE.get(type);
        var config = feature.configuredCodec().parse(JsonOps.INSTANCE, json.get("config")).getOrThrow();
        // Shifting right then left by 4 rounds down to the chunk's minimum corner, negatives
        // included: x 37 gives 32, and x -5 gives -16.
        int cx = pos.getX() >> 4 << 4, cz = pos.getZ() >> 4 << 4;
        // The snapshot spans pos's chunk and one chunk on each side, 48 blocks per axis, and 32
        // blocks above and below pos, clamped to the build height.
        BlockPos from = new BlockPos(cx - 16, Math.max(level.getMinBuildHeight(), pos.getY() - 32), cz - 16);
        BlockPos to = new BlockPos(cx + 31, Math.min(level.getMaxBuildHeight() - 1, pos.getY() + 32), cz + 31);
        // Every state in the box is recorded first so changes can be found by comparing
        // afterwards; changes outside the box are not seen.
        Map<BlockPos, BlockState> before = new java.util.HashMap<>();
        for (BlockPos p : BlockPos.betweenClosed(from, to))
            before.put(p.immutable(), level.getBlockState(p));
        // The random source is created from the seed, so the same seed gives the feature the same
        // random sequence each time.
        boolean placed = feature.place(new net.minecraft.world.level.levelgen.feature.FeaturePlaceContext<>(level,
                net.minecraft.util.RandomSource.create(seed), pos, config));
        Map<String, Integer> changed = new java.util.TreeMap<>();
        before.forEach((p, old) -> {
            BlockState now = level.getBlockState(p);
            // States are compared by reference, since block states are shared instances; the
            // changes are counted per new block id, sorted by the TreeMap.
            if (now != old)
                changed.merge(BuiltInRegistries.BLOCK.getKey(now.getBlock()).toString(), 1, Integer::sum);
        });
        out.add((placed ? "generated " : "did not generate ") + rl + " (" + type + ") at " + pos.toShortString() + " with seed " + seed
                + (changed.isEmpty() ? "" : ", blocks now " + changed));
    }

    /** A left-click that breaks the block at pos, on the client (predicted) and the server, as the game does. */
    private void click(BlockPos pos, List<String> out) {
        // The client's attack key event runs first; cancelling it stops the click before either
        // side acts.
        if (post(new InputEvent.InteractionKeyMappingTriggered(0, minecraft.options.keyAttack, InteractionHand.MAIN_HAND))) {
            out.add("left-click cancelled on the client");
            return;
        }
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) {
            out.add("nothing to break at " + pos.toShortString());
            return;
        }
        localPlayer.swing(InteractionHand.MAIN_HAND);
        player.swing(InteractionHand.MAIN_HAND);
        // The client breaks its copy first as a prediction, then the server breaks the real block;
        // the output reads the server's state afterwards.
        breakBlock(localPlayer, pos);
        breakBlock(player, pos);
        out.add("broke " + BuiltInRegistries.BLOCK.getKey(state.getBlock()) + " at " + pos.toShortString() + ", now "
                + BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()));
    }

    /**
     * playerWillDestroy runs before removal and returns the state used for drops; the block
     * becomes its fluid's legacy block, so a waterlogged block leaves water and others leave air.
     * Drops happen only on the server, for non-creative players, and only when setBlock reported a
     * change.
     */
    private static void breakBlock(Player p, BlockPos pos) {
        Level l = p.level();
        BlockState state = l.getBlockState(pos);
        BlockEntity be = l.getBlockEntity(pos);
        BlockState broken = state.getBlock().playerWillDestroy(l, pos, state, p);
        if (l.setBlock(pos, l.getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL_IMMEDIATE) && !l.isClientSide()
                && !p.isCreative())
            Block.dropResources(broken, l, pos, be, p, p.getMainHandItem());
    }

    /**
     * Puts the nine items (row by row, - for an empty slot) in a crafting grid and takes the result of the first
     * recipe that matches, as the crafting table does; the result goes to the player.
     */
    private void craft(String[] w, List<String> out) {
        // Needs exactly nine ids after the word, each checked before any recipe is looked at; the
        // first unknown id stops the craft.
        if (w.length != 10) {
            out.add("craft takes 9 item ids (row by row, - for an empty slot)");
            return;
        }
        List<ItemStack> grid = new ArrayList<>();
        for (int i = 1; i < 10; i++) {
            ResourceLocation rl = w[i].equals("-") ? null : ResourceLocation.parse(w[i]);
            if (rl != null && !BuiltInRegistries.ITEM.containsKey(rl)) {
                out.add("no item " + rl);
                return;
            }
            grid.add(rl == null ? ItemStack.EMPTY : new ItemStack(BuiltInRegistries.ITEM.get(rl)));
        }
        // Recipes are tried in the order they were loaded, and the first crafting recipe that
        // matches the trimmed grid wins.
        CraftingInput input = trimmed(grid);
        for (Map.Entry<ResourceLocation, Recipe<?>> r : recipes(out).entrySet())
            if (r.getValue() instanceof CraftingRecipe recipe && recipe.matches(input, level)) {
                ItemStack result = recipe.assemble(input, level.registryAccess());
                out.add("recipe " + r.getKey() + " crafts " + describe(result));
                // The player gets a copy of the assembled stack; an empty result is reported but
                // not given.
                if (!result.isEmpty())
                    out.add(player.getInventory().add(result.copy()) ? "the player takes it" : "the player has no room for it");
                return;
            }
        out.add("no recipe matches");
    }

    /** The grid cut down to the rows and columns that hold items (as the crafting menu hands it to recipes). */
    private static CraftingInput trimmed(List<ItemStack> grid) {
        // The starting values put x0 and y0 past the last column and row and x1 and y1 before the
        // first, so each item pulls them to its bounds. Items at slots 4 and 7, the centre column
        // in rows 1 and 2, give a 1 by 2 input of those two stacks; no items leave x1 at -1.
        int x0 = 3, y0 = 3, x1 = -1, y1 = -1;
        for (int i = 0; i < 9; i++)
            if (!grid.get(i).isEmpty()) {
                x0 = Math.min(x0, i % 3);
                x1 = Math.max(x1, i % 3);
                y0 = Math.min(y0, i / 3);
                y1 = Math.max(y1, i / 3);
            }
        if (x1 < 0)
            return CraftingInput.EMPTY;
        List<ItemStack> items = new ArrayList<>();
        // Cells are taken row by row within the bounds, and index x + y * 3 reads the nine-slot
        // list in reading order, keeping empty cells inside the bounds.
        for (int y = y0; y <= y1; y++)
            for (int x = x0; x <= x1; x++)
                items.add(grid.get(x + y * 3));
        return CraftingInput.of(x1 - x0 + 1, y1 - y0 + 1, items);
    }

    /** The recipe files data/NAMESPACE/recipe/*.json on the class path, decoded by their type's serializer codec. */
    private Map<ResourceLocation, Recipe<?>> recipes(List<String> out) {
        // The first call builds the map and writes its load notes into that call's output; later
        // calls return the cached map without notes.
        if (recipes != null)
            return recipes;
        recipes = new LinkedHashMap<>();
        try {
            // Each class path root with a data directory is scanned; roots that are not plain
            // files on disk, such as those inside jars, are skipped.
            for (java.net.URL url : java.util.Collections.list(Host.class.getClassLoader().getResources("data"))) {
                if (!url.getProtocol().equals("file"))
                    continue;
                Path root = Path.of(url.toURI());
                try (Stream<Path> files = Files.walk(root)) {
                    // Any .json file whose parent directory is named recipe counts, at any depth,
                    // taken in sorted path order per root; the namespace is the first path element
                    // under data, and the id's path is the bare file name.
                    for (Path f : files.filter(f -> f.toString().endsWith(".json") && f.getParent().getFileName().toString().equals("recipe")).sorted().toList()) {
                        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(root.relativize(f).getName(0).toString(),
                                f.getFileName().toString().replace(".json", ""));
                        JsonObject json = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
                        ResourceLocation type = ResourceLocation.parse(json.get("type").getAsString());
                        // A type with no registered serializer is reported and skipped, and so is
                        // a recipe that does not decode; the remaining files still load.
                        RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.containsKey(type)
                                ? BuiltInRegistries.RECIPE_SERIALIZER.get(type) : null;
                        if (serializer == null)
                            out.add("recipe " + id + " skipped: no serializer for " + type);
                        else
                            serializer.codec().codec().decode(JsonOps.INSTANCE, json).result()
                                    .ifPresentOrElse(p -> recipes.put(id, p.getFirst()), () -> out.add("recipe " + id + " does not decode"));
                    }
                }
            }
        } catch (java.io.IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Cannot read the recipes", e);
        }
        out.add("loaded " + recipes.size() + " recipes " + recipes.keySet());
        return recipes;
    }

    /** Renders the open screen once and prints what it shows: title, texts, numbered widgets, slots. */
    private void screen(List<String> out) {
        Screen screen = minecraft.screen;
        if (screen == null) {
            out.add("no screen is open");
            return;
        }
        GuiGraphics g = new GuiGraphics(minecraft, minecraft.renderBuffers().bufferSource());
        // Rendering with the mouse at -1,-1 puts the pointer outside the GUI area, and this
        // listing includes drawn images.
        screen.render(g, -1, -1, 1.0f);
        g.flush();
        out.add("screen " + describe(screen) + ", " + screen.width + "x" + screen.height);
        out.addAll(drawn(g, true));
        // Widgets are numbered in the screen's children order, counting only visible ones; button
        // uses the same numbering.
        List<AbstractWidget> widgets = widgets(screen);
        for (int i = 0; i < widgets.size(); i++) {
            AbstractWidget b = widgets.get(i);
            out.add("button " + i + ": \"" + b.getMessage().getString() + "\" at " + b.getX() + "," + b.getY() + " "
                    + b.getWidth() + "x" + b.getHeight() + (b.isActive() ? "" : " (inactive)"));
        }
        // For a container screen only slots holding items are listed, by menu slot index.
        if (screen instanceof AbstractContainerScreen<?> cs)
            for (net.minecraft.world.inventory.Slot s : cs.getMenu().slots)
                if (s.hasItem())
                    out.add("slot " + s.index + ": " + describe(s.getItem()));
    }

    /** Renders the open screen with the mouse at GUI point x y and prints the tooltip it draws there. */
    private void hover(double x, double y, List<String> out) {
        Screen screen = minecraft.screen;
        if (screen == null) {
            out.add("no screen is open");
            return;
        }
        GuiGraphics g = new GuiGraphics(minecraft, minecraft.renderBuffers().bufferSource());
        // The point is truncated to whole GUI pixels, so 10.9 acts as 10.
        screen.render(g, (int) x, (int) y, 1.0f);
        g.flush();
        // Only draws of kind tooltip are kept, each quoted, in the order they were drawn.
        List<String> tip = g.drawn().stream().filter(d -> d.kind().equals("tooltip")).map(d -> "\"" + d.text() + "\"").toList();
        out.add(tip.isEmpty() ? "no tooltip at " + (int) x + "," + (int) y : "tooltip at " + (int) x + "," + (int) y + ": " + String.join(", ", tip));
    }

    /** The creative tabs with their titles and the items they list (or only the tab with that id). */
    private void tab(String id, List<String> out) {
        // Tabs are listed in the loader's order; an id that matches no tab prints nothing.
        loader.tabContents().forEach((key, items) -> {
            if (id == null || key.location().toString().equals(id))
                out.add("tab " + key.location() + " \"" + BuiltInRegistries.CREATIVE_MODE_TAB.get(key).getDisplayName().getString()
                        + "\": " + items.size() + " items " + items.stream().map(Host::describe).toList());
        });
    }

    /** What was drawn, each thing once: texts and tooltips, and (with images) each image with the places it went. */
    private static List<String> drawn(GuiGraphics g, boolean images) {
        // One line per kind and text, in first-drawn order, listing each distinct x,y it was drawn
        // at; a text drawn twice at the same spot appears once.
        Map<String, List<String>> lines = new LinkedHashMap<>();
        for (GuiGraphics.Drawn d : g.drawn())
            if (d.kind().equals("text") || d.kind().equals("tooltip") || images && d.kind().equals("image")) {
                List<String> at = lines.computeIfAbsent(d.kind() + " \"" + d.text() + "\" at ", k -> new ArrayList<>());
                if (!at.contains(d.x() + "," + d.y()))
                    at.add(d.x() + "," + d.y());
            }
        List<String> out = new ArrayList<>();
        lines.forEach((what, at) -> out.add(what + String.join(" ", at)));
        return out;
    }

    private static List<AbstractWidget> widgets(Screen screen) {
        List<AbstractWidget> out = new ArrayList<>();
        // Only visible AbstractWidget children count; other children, such as non-widget
        // listeners, are skipped.
        for (Object o : screen.children())
            if (o instanceof AbstractWidget b && b.visible)
                out.add(b);
        return out;
    }

    /** Presses the screen's n-th widget (a click at its centre), or clicks the screen at GUI point x y. */
    private void button(String[] w, List<String> out) {
        Screen screen = minecraft.screen;
        if (screen == null) {
            out.add("no screen is open");
            return;
        }
        double x, y;
        // Three or more words name a GUI point; otherwise the second word is a widget number from
        // the screen listing.
        if (w.length > 2) {
            x = num(w, 1);
            y = num(w, 2);
            out.add("clicked the screen at " + w[1] + "," + w[2]);
        } else {
            List<AbstractWidget> widgets = widgets(screen);
            int n = Integer.parseInt(w[1]);
            if (n < 0 || n >= widgets.size()) {
                out.add("the screen has no button " + n + " (it has " + widgets.size() + ")");
                return;
            }
            AbstractWidget b = widgets.get(n);
            // The widget is clicked at its centre: one at 10,20 sized 100 by 20 is clicked at
            // 60,30.
            x = b.getX() + b.getWidth() / 2.0;
            y = b.getY() + b.getHeight() / 2.0;
            out.add("pressed button " + n + " \"" + b.getMessage().getString() + "\"");
        }
        screen.mouseClicked(x, y, 0);
        // The release is sent only if the click left the same screen open, so a button that closes
        // or replaces the screen gives no release to the old one.
        if (minecraft.screen == screen)
            screen.mouseReleased(x, y, 0);
    }

    /** One rendered frame: camera, the level's stages with entities and particles, the hand, the HUD, the screen. */
    private void frame(List<String> out) {
        // The partial tick is fixed at 1.0, so every interpolation in this frame uses the current
        // tick's values.
        float pt = 1.0f;
        minecraft.getTimer().set(1.0f, pt);
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        // The drawn counts are cleared and the global vertex total noted before rendering, so the
        // output reports only this frame.
        buffers.clearDrawn();
        long vertices = BufferBuilder.totalVertices();
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(minecraft.getTimer()));
        pick();
        Camera camera = minecraft.gameRenderer.getMainCamera();
        CameraType view = minecraft.options.getCameraType();
        // The camera follows the camera entity, detached when the view is not first person, and
        // the angle event may change yaw, pitch and roll before the model-view matrix is built.
        Entity eye = minecraft.getCameraEntity();
        camera.setup(eye, !view.isFirstPerson(), view.isMirrored(), pt);
        ViewportEvent.ComputeCameraAngles angles = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(
                minecraft.gameRenderer, camera, pt, camera.getYRot(), camera.getXRot(), 0));
        NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFov(minecraft.gameRenderer, camera, pt,
                minecraft.options.fov().get(), true));
        NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFogColor(camera, pt, minecraft.gameRenderer, 0.5f, 0.7f, 1.0f));
        // The model-view rotation applies roll, then pitch, then yaw plus 180 degrees, all taken
        // from the angle event after listeners ran.
        Matrix4f modelView = new Matrix4f().rotation(Axis.ZP.rotationDegrees(angles.getRoll()))
                .rotate(Axis.XP.rotationDegrees(angles.getPitch())).rotate(Axis.YP.rotationDegrees(angles.getYaw() + 180.0f));
        PoseStack ps = new PoseStack();
        // The projection uses the FOV option in degrees converted to radians, the window's width
        // over height as the aspect, and a near plane of 0.05.
        Matrix4f projection = new Matrix4f().setPerspective((float) Math.toRadians(minecraft.options.fov().get()),
                minecraft.getWindow().getWidth() / (float) minecraft.getWindow().getHeight(), 0.05f, minecraft.gameRenderer.getDepthFar());
        EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
        dispatcher.prepare(clientLevel, camera, minecraft.crosshairPickEntity);
        Vec3 cam = camera.getPosition();
        renderTick++;
        int entities = 0;
        // Stages are posted in enum order: entities are drawn at the entity stage, block entities
        // and the block highlight at the block entity stage, and particles at the particle stage,
        // each drawn before that stage's event, and the buffers end after each event.
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
            if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
                for (Entity e : clientLevel.entitiesForRendering()) {
                    // The camera entity is skipped unless the camera is detached, and entities
                    // without a renderer are skipped and not counted.
                    if (e == eye && !camera.isDetached() || dispatcher.getRenderer(e) == null)
                        continue;
                    // Positions are passed relative to the camera, and the light comes from the
                    // dispatcher for each entity.
                    dispatcher.render(e, e.getX() - cam.x, e.getY() - cam.y, e.getZ() - cam.z, e.getYRot(), pt, ps, buffers,
                            dispatcher.getPackedLightCoords(e, pt));
                    entities++;
                }
                buffers.endBatch();
            } else if (stage == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
                for (BlockEntity be : clientLevel.getBlockEntities()) {
                    BlockPos p = be.getBlockPos();
                    ps.pushPose();
                    ps.translate(p.getX() - cam.x, p.getY() - cam.y, p.getZ() - cam.z);
                    minecraft.getBlockEntityRenderDispatcher().render(be, pt, ps, buffers);
                    ps.popPose();
                }
                // The highlight event is posted only while the crosshair is on a block.
                if (minecraft.hitResult instanceof BlockHitResult bh && bh.getType() == HitResult.Type.BLOCK)
                    NeoForge.EVENT_BUS.post(new RenderHighlightEvent.Block(levelRenderer, camera, bh, minecraft.getTimer(), ps, buffers));
                buffers.endBatch();
            } else if (stage == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
                minecraft.particleEngine.render(camera, pt, buffers);
            }
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, levelRenderer, ps, modelView, projection, renderTick,
                    minecraft.getTimer(), camera));
            buffers.endBatch();
        }
        // Hands are drawn only in first person and while the GUI is shown.
        if (view.isFirstPerson() && !minecraft.options.hideGui)
            renderHands(pt, buffers);
        GuiGraphics g = new GuiGraphics(minecraft, buffers);
        // A cancelled RenderGuiEvent.Pre skips every layer and the Post event; a cancelled layer
        // Pre skips only that layer and its Post.
        if (!minecraft.options.hideGui && !NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(g, minecraft.getTimer())).isCanceled()) {
            for (RegisterGuiLayersEvent.Layer layer : guiLayers) {
                if (layer.layer() == null
                        || post(new RenderGuiLayerEvent.Pre(g, minecraft.getTimer(), layer.id(), layer.layer())))
                    continue;
                layer.layer().render(g, minecraft.getTimer());
                NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Post(g, minecraft.getTimer(), layer.id(), layer.layer()));
            }
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(g, minecraft.getTimer()));
        }
        // The open screen draws over the HUD with the mouse outside the GUI area.
        if (minecraft.screen != null)
            minecraft.screen.render(g, -1, -1, pt);
        g.flush();
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(minecraft.getTimer()));
        out.add("frame " + renderTick + ": " + entities + " entities drawn, " + minecraft.particleEngine.countParticles()
                + " live particles, " + (BufferBuilder.totalVertices() - vertices) + " vertices in all");
        out.add(String.format(Locale.ROOT, "  camera yaw %.1f pitch %.1f roll %.1f", angles.getYaw(), angles.getPitch(),
                angles.getRoll()));
        // Vertex counts per render type come from the buffers that this frame drew into.
        buffers.drawnVertices().forEach((type, n) -> out.add("  " + n + " vertices of " + type));
        // The post effects processed since the last call are taken and listed, each with its
        // uniforms sorted by name.
        for (PostChain c : PostChain.takeProcessed())
            out.add("  post effect " + c.getName() + " " + new java.util.TreeMap<>(c.uniforms()));
        if (!effects().isEmpty())
            out.add("  effects running: " + effects());
        for (String d : drawn(g, false))
            out.add("  " + d);
    }

    /** The first-person hands: RenderHandEvent per hand, then the arm (empty hand) or the held item. */
    private void renderHands(float pt, MultiBufferSource.BufferSource buffers) {
        // Each hand gets its own pose stack, and a cancelled RenderHandEvent skips only that hand.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = localPlayer.getItemInHand(hand);
            PoseStack ps = new PoseStack();
            if (post(new RenderHandEvent(hand, ps, buffers, 0xF000F0, pt, localPlayer.getXRot(), localPlayer.getAttackAnim(pt), 0.0f, stack)))
                continue;
            // right is true for the hand on the player's right side: the main hand when the main
            // arm is right, otherwise the off hand; a left-handed player's off hand is right.
            boolean right = (hand == InteractionHand.MAIN_HAND) == (localPlayer.getMainArm() == net.minecraft.world.entity.HumanoidArm.RIGHT);
            // An empty main hand draws the bare arm through the player renderer, an empty off hand
            // draws nothing, and any held stack draws the item.
            if (stack.isEmpty() && hand == InteractionHand.MAIN_HAND
                    && minecraft.getEntityRenderDispatcher().getRenderer(localPlayer) instanceof PlayerRenderer r) {
                if (right)
                    r.renderRightHand(ps, buffers, 0xF000F0, localPlayer);
                else
                    r.renderLeftHand(ps, buffers, 0xF000F0, localPlayer);
            } else if (!stack.isEmpty()) {
                minecraft.getEntityRenderDispatcher().getItemInHandRenderer().renderItem(localPlayer, stack, right
                        ? net.minecraft.world.item.ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                        : net.minecraft.world.item.ItemDisplayContext.FIRST_PERSON_LEFT_HAND, !right, ps, buffers, 0xF000F0);
            }
        }
        buffers.endBatch();
    }

    /** Posts the event; true when a listener cancelled it. */
    private static boolean post(Event event) {
        // An event that cannot be cancelled always gives false.
        return NeoForge.EVENT_BUS.post(event) instanceof ICancellableEvent c && c.isCanceled();
    }

    /** The loader's registrations (first time), the player on both sides, and what is near it. */
    private void state(List<String> out) {
        // The mod id, subscriber and payload counts and every registry's entries print on the
        // first call for this host only.
        if (!statePrinted) {
            statePrinted = true;
            out.add("mod " + loader.modId() + ": " + loader.subscriberClasses().size() + " event subscriber classes, "
                    + loader.payloads().size() + " payloads");
            loader.registryEntries().forEach((registry, ids) -> out.add("registered in " + registry + ": " + ids.size()
                    + " " + ids));
        }
        out.add("player " + player.getName().getString() + " id " + player.getId() + String.format(Locale.ROOT,
                " at %.2f %.2f %.2f, health %.1f/%.1f, motion %s%s", player.getX(), player.getY(), player.getZ(),
                player.getHealth(), player.getMaxHealth(), motion(localPlayer), localPlayer.getAbilities().flying ? ", flying" : ""));
        // The flight line appears only when the server has a flight style for the player or the
        // client shows a flight visual for its id.
        if (Flight.styleOf(player) != null || FlightClient.visual(player.getId()) != null)
            out.add("flight: " + flight());
        // Server and client variables print side by side, so a value that has not reached the
        // client shows as a difference.
        out.add("server variables: " + variables(player.getData(UModVariables.PLAYER_VARIABLES)));
        out.add("client variables: " + variables(localPlayer.getData(UModVariables.PLAYER_VARIABLES)));
        if (!SkillUseClientState.slots().isEmpty())
            out.add("client skills of " + SkillUseClientState.character() + ": " + clientSkills());
        // The spirit line appears only while the server's active character equals
        // SolarionCore.CHARACTER.
        if (net.mcreator.u.procedures.SolarionCore.CHARACTER.equals(player.getData(UModVariables.PLAYER_VARIABLES).ActiveCharacter))
            out.add("spirit " + net.mcreator.u.procedures.SolarionCore.spirit(player) + "/" + net.mcreator.u.procedures.SolarionCore.MAX_SPIRIT);
        if (!effects().isEmpty())
            out.add("effects running: " + effects());
        if (!player.getActiveEffects().isEmpty())
            out.add("effects: " + player.getActiveEffects().stream().map(e -> BuiltInRegistries.MOB_EFFECT.getKey(e.getEffect().value())
                    + " " + (e.getAmplifier() + 1) + " (" + e.getDuration() + " ticks)").toList());
        if (!player.getPersistentData().isEmpty())
            out.add("persistent data: " + player.getPersistentData());
        out.add("main hand: " + describe(player.getMainHandItem()));
        out.add("worn: " + worn(player));
        // The inventory menu as the open menu means no container is open.
        out.add("menu: " + (player.containerMenu == player.inventoryMenu ? "none" : player.containerMenu.getClass().getSimpleName())
                + ", screen: " + (minecraft.screen == null ? "none" : describe(minecraft.screen)));
        // Nearby entities are found on the server in the player's block box grown by 16 in each
        // direction, excluding the player itself.
        for (Entity e : level.getEntities(player, new AABB(player.blockPosition()).inflate(16), e -> true))
            out.add("near: " + describe(e) + (e instanceof LivingEntity l && !l.getActiveEffects().isEmpty() ? ", effects "
                    + l.getActiveEffects().stream().map(x -> BuiltInRegistries.MOB_EFFECT.getKey(x.getEffect().value()) + " ("
                    + x.getDuration() + " ticks)").toList() : ""));
    }

    /** The player's skill effect clients that run (those that tell it per player) and its ground idle clip. */
    private String effects() {
        // Each listed client is asked about the local player's id; the names keep insertion order
        // and are joined with commas, giving an empty string when none runs.
        int id = localPlayer.getId();
        List<String> on = new ArrayList<>();
        Map<String, java.util.function.IntPredicate> clients = new LinkedHashMap<>();
        clients.put("FlameStream", i -> FlameStreamClient.get(i) != null);
        clients.put("Backdraft", BackdraftClient::active);
        clients.put("SearingLance", SearingLanceClient::active);
        clients.put("FlameVortex", FlameVortexClient::active);
        clients.put("Doomsun", DoomsunClient::active);
        clients.put("HellfireRing", HellfireRingClient::active);
        clients.put("Liftoff", LiftoffClient::active);
        clients.put("PressRelease", PressReleaseClient::active);
        clients.put("Exclusive", ExclusiveClient::active);
        clients.put("Collar", CollarClient::holding);
        clients.put("Solarion", SolarionClient::busy);
        clients.forEach((name, running) -> {
            if (running.test(id))
                on.add(name);
        });
        if (GroundIdle.playing(id) != null)
            on.add("idle " + GroundIdle.playing(id));
        return String.join(", ", on);
    }

    /**
     * Rolls the loot table (its own entries are not served here, so it starts empty) through the global loot
     * modifiers that data/neoforge/loot_modifiers/global_loot_modifiers.json lists, decoded by their type's codec;
     * the loot goes to the player.
     */
    private void loot(String table, List<String> out) {
        // The list starts empty and passes through each modifier in the global list in order, each
        // output feeding the next; the context carries the table's id and no other loot
        // parameters.
        it.unimi.dsi.fastutil.objects.ObjectArrayList<ItemStack> loot = new it.unimi.dsi.fastutil.objects.ObjectArrayList<>();
        net.minecraft.world.level.storage.loot.LootContext context = new net.minecraft.world.level.storage.loot.LootContext(
                new net.minecraft.world.level.storage.loot.LootParams.Builder(level).create(), level.random, ResourceLocation.parse(table));
        try {
            // A missing global list or modifier file throws FileNotFoundException from data, which
            // turns into the IllegalStateException below.
            for (com.google.gson.JsonElement entry : data("neoforge", "loot_modifiers/global_loot_modifiers").getAsJsonArray("entries")) {
                ResourceLocation id = ResourceLocation.parse(entry.getAsString());
                JsonObject json = data(id.getNamespace(), "loot_modifiers/" + id.getPath());
                com.mojang.serialization.MapCodec<? extends net.neoforged.neoforge.common.loot.IGlobalLootModifier> codec =
                        net.neoforged.neoforge.registries.NeoForgeRegistries.GLOBAL_LOOT_MODIFIER_SERIALIZERS.get(
                                ResourceLocation.parse(json.get("type").getAsString()));
                // An unknown modifier type or a file that fails to decode is reported and skipped;
                // the other modifiers still apply.
                if (codec == null || codec.codec().decode(JsonOps.INSTANCE, json).result().isEmpty())
                    out.add("loot modifier " + id + " does not decode");
                else
                    loot = codec.codec().decode(JsonOps.INSTANCE, json).result().get().getFirst().apply(loot, context);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Cannot read the loot modifiers", e);
        }
        out.add("rolled " + table + ": " + (loot.isEmpty() ? "nothing" : loot.stream().map(Host::describe).toList()));
        // Each rolled stack is added to the server inventory, and what does not fit goes
        // unreported.
        for (ItemStack s : loot)
            player.getInventory().add(s);
    }

    /**
     * Reads data/NAMESPACE/PATH.json from the class path as a JSON object, throwing
     * FileNotFoundException with that path when it is absent.
     */
    private static JsonObject data(String namespace, String path) throws java.io.IOException {
        try (java.io.InputStream in = Host.class.getClassLoader().getResourceAsStream("data/" + namespace + "/" + path + ".json")) {
            if (in == null)
                throw new java.io.FileNotFoundException("data/" + namespace + "/" + path + ".json");
            return JsonParser.parseString(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** What is at pos on the server: the block state, the fluid in it, and its block entity's saved data. */
    private void block(BlockPos pos, List<String> out) {
        net.minecraft.world.level.material.FluidState fluid = level.getFluidState(pos);
        out.add(pos.toShortString() + ": " + level.getBlockState(pos) + (fluid.isEmpty() ? "" : ", fluid "
                + BuiltInRegistries.FLUID.getKey(fluid.getType()) + (fluid.isSource() ? " (source)" : "")));
        // The block entity's data comes from saveWithoutMetadata, so only its saved fields show.
        BlockEntity be = level.getBlockEntity(pos);
        if (be != null)
            out.add("block entity " + BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(be.getType()) + ": " + be.saveWithoutMetadata(level.registryAccess()));
    }

    /** The armour and the accessories the player wears, each with the components it carries beyond its item's. */
    private static String worn(Player p) {
        // Armour slots come first in EquipmentSlot order, then the accessory slots in their enum
        // order.
        List<String> worn = new ArrayList<>();
        for (EquipmentSlot slot : EquipmentSlot.values())
            if (slot.isArmor() && !p.getItemBySlot(slot).isEmpty())
                worn.add(slot.getName() + " " + withComponents(p.getItemBySlot(slot)));
        AccessoryInventory acc = p.getData(LuminexArmor.ACCESSORIES);
        for (AccessorySlotType slot : AccessorySlotType.values())
            if (!acc.get(slot).isEmpty())
                worn.add(slot.id + " " + withComponents(acc.get(slot)));
        return worn.isEmpty() ? "nothing" : String.join(", ", worn);
    }

    /**
     * A component is listed when the stack has it and its value differs from the item's default
     * for that type, including components the item has no default for.
     */
    private static String withComponents(ItemStack s) {
        List<String> parts = new ArrayList<>();
        for (DataComponentType<?> t : BuiltInRegistries.DATA_COMPONENT_TYPE)
            if (s.get(t) != null && !s.get(t).equals(s.getItem().components().get(t)))
                parts.add(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(t) + "=" + s.get(t));
        return describe(s) + (parts.isEmpty() ? "" : " " + parts);
    }

    /** The client's mirror of the skill gate: per slot, running, latched on, cooldown ticks left, charges. */
    private static String clientSkills() {
        List<String> skills = new ArrayList<>();
        new java.util.TreeMap<>(SkillUseClientState.slots()).forEach((id, s) -> {
            // Cooldown left is the slot's end time minus the client clock, printed only when above
            // zero: an end of 1200 at clock 1100 prints cooldown 100 over the total. A negative
            // stack count prints no charges.
            long left = s.cdEnd - SkillUseClientState.clock();
            skills.add(id + (s.engaged ? " running" : "") + (s.on ? " on" : "") + (left > 0 ? " cooldown " + left + "/" + s.cdTotal : "")
                    + (s.stacks >= 0 ? " charges " + s.stacks : ""));
        });
        return String.join(", ", skills);
    }

    /**
     * Lists public instance fields by reflection, in the order getFields returns them.
     */
    private static String variables(Object v) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Field f : v.getClass().getFields())
            if (!Modifier.isStatic(f.getModifiers()))
                try {
                    Object o = f.get(v);
                    // A whole-number double prints as a long, so 3.0 shows as 3 while 2.5 stays
                    // 2.5.
                    values.put(f.getName(), o instanceof Double d && d == Math.rint(d) ? (Object) d.longValue() : o);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
        return values.toString();
    }

    /** The flight as the server holds it and as the client shows it. */
    private String flight() {
        // The server side reads Flight for the server player and the client side reads
        // FlightClient, so each half shows that side's own state.
        FlightClient.Visual v = FlightClient.visual(player.getId());
        return "server " + (Flight.isFlying(player) ? Flight.isDiving(player) ? "diving" : "flying" : "grounded") + ", style "
                + Flight.styleOf(player) + "; client " + (FlightClient.localFlying() ? "flying" : "grounded") + (v == null ? ""
                : String.format(Locale.ROOT, ", visual %s style %s motion (%.2f %.2f %.2f)", v.flying ? "flying" : "landed",
                        v.style, v.motion.x, v.motion.y, v.motion.z));
    }

    private static String motion(Entity e) {
        Vec3 m = e.getDeltaMovement();
        return String.format(Locale.ROOT, "(%.2f %.2f %.2f)", m.x, m.y, m.z);
    }

    /**
     * Shows the type id, entity id, position and motion, with health for living entities or the
     * carried stack for item entities, plus the owner's name when the owner is a player.
     */
    private static String describe(Entity e) {
        return String.format(Locale.ROOT, "%s id %d at %.2f %.2f %.2f%s, motion %s", BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()),
                e.getId(), e.getX(), e.getY(), e.getZ(), e instanceof LivingEntity l ? String.format(Locale.ROOT, ", health %.1f/%.1f",
                        l.getHealth(), l.getMaxHealth()) : e instanceof net.minecraft.world.entity.item.ItemEntity i
                        ? ", " + describe(i.getItem()) : "", motion(e))
                + (e instanceof net.minecraft.world.entity.OwnableEntity o && o.getOwner() instanceof Player p ? ", owner " + p.getName().getString() : "");
    }

    private static String describe(ItemStack s) {
        return s.isEmpty() ? "empty" : s.getCount() + " " + BuiltInRegistries.ITEM.getKey(s.getItem());
    }

    /**
     * The block is read from the client level, so it shows what the client has at that position.
     */
    private String describe(BlockHitResult h) {
        return BuiltInRegistries.BLOCK.getKey(clientLevel.getBlockState(h.getBlockPos()).getBlock()) + " at "
                + h.getBlockPos().toShortString() + " (" + h.getDirection().getName() + " face)";
    }

    private String describe(HitResult h) {
        if (h instanceof EntityHitResult eh)
            return describe(eh.getEntity());
        return h instanceof BlockHitResult bh && h.getType() == HitResult.Type.BLOCK ? describe(bh) : "nothing";
    }

    /**
     * The screen's class simple name and its title as plain text.
     */
    private static String describe(Screen s) {
        return s.getClass().getSimpleName() + " \"" + s.getTitle().getString() + "\"";
    }
}
