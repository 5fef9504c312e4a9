package net.mcreator.u.example;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.mojang.authlib.GameProfile;

import net.mcreator.u.UMod;
import net.mcreator.u.network.UModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The host: an integrated server with one player on a stone floor, and the client that mirrors it (the same entity
 * ids; positions and motion copied each tick). {@link #run} plays one input line and returns what it printed.
 */
public final class Host {
    public final ModLoader loader;
    public final MinecraftServer server;
    public final ServerLevel level;
    public final ServerPlayer player;
    public final Minecraft minecraft;
    public final ClientLevel clientLevel;
    public final LocalPlayer localPlayer;
    private boolean statePrinted;

    private Host() {
        loader = ModLoader.load(UMod.class);
        loader.setup();
        server = new MinecraftServer();
        level = server.overworld();
        for (int x = -24; x <= 24; x++)
            for (int z = -24; z <= 24; z++)
                level.setBlock(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState(), 3);
        GameProfile profile = new GameProfile(java.util.UUID.nameUUIDFromBytes("Dev".getBytes()), "Dev");
        player = new ServerPlayer(server, level, profile);
        player.moveTo(0.5, 64, 0.5, 0, 0);
        server.getPlayerList().op(profile, 2);
        server.getPlayerList().placeNewPlayer(player);

        minecraft = Minecraft.getInstance();
        clientLevel = new ClientLevel(Level.OVERWORLD, server.registryAccess());
        localPlayer = new LocalPlayer(clientLevel, profile);
        localPlayer.setId(player.getId());
        minecraft.level = clientLevel;
        minecraft.player = localPlayer;
        clientLevel.addFreshEntity(localPlayer);
        syncClient();
        loader.setupClient();
        loader.buildCreativeTabs();
        loader.startServer(server);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    public static Host start() {
        return new Host();
    }

    public List<String> run(String line) {
        String[] w = line.trim().split("\\s+");
        List<String> out = new ArrayList<>();
        switch (w[0]) {
            case "tick" -> {
                int n = w.length > 1 ? Integer.parseInt(w[1]) : 1;
                for (int i = 0; i < n; i++)
                    tick();
                out.add("ticked " + n + ", game time " + level.getGameTime());
            }
            case "state" -> state(out);
            default -> out.add("unknown input: " + w[0]);
        }
        return out;
    }

    /** One game tick: the server's, then the client's, then the client copies the server's entities. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(() -> true, server));
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(() -> true, level));
        server.tick();
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(() -> true, level));
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(() -> true, server));
        syncClient();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        for (Entity e : clientLevel.getAllEntities())
            if (e == localPlayer)
                e.levelTick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** The client mirror: every server entity has a client twin with the same id, at the same place. */
    private void syncClient() {
        for (Entity s : level.getAllEntities()) {
            Entity c = clientLevel.getEntity(s.getId());
            if (c == null) {
                c = s.getType().create(clientLevel);
                if (c == null)
                    continue;
                c.setId(s.getId());
                c.setUUID(s.getUUID());
                clientLevel.addFreshEntity(c);
            }
            c.setPos(s.getX(), s.getY(), s.getZ());
            c.setDeltaMovement(s.getDeltaMovement());
            c.setYRot(s.getYRot());
            c.setXRot(s.getXRot());
            if (s instanceof LivingEntity ls && c instanceof LivingEntity lc)
                lc.setHealth(ls.getHealth());
        }
        for (Entity c : clientLevel.getAllEntities())
            if (level.getEntity(c.getId()) == null)
                c.discard();
    }

    private void state(List<String> out) {
        if (!statePrinted) {
            statePrinted = true;
            out.add("mod " + loader.modId() + ": " + loader.subscriberClasses().size() + " event subscriber classes, "
                    + loader.payloads().size() + " payloads");
            loader.registryEntries().forEach((registry, ids) -> out.add("registered in " + registry + ": " + ids.size()
                    + " " + ids));
        }
        UModVariables.PlayerVariables server = player.getData(UModVariables.PLAYER_VARIABLES);
        UModVariables.PlayerVariables client = localPlayer.getData(UModVariables.PLAYER_VARIABLES);
        out.add("player " + player.getName().getString() + " id " + player.getId() + String.format(Locale.ROOT,
                " at %.2f %.2f %.2f, health %.1f/%.1f", player.getX(), player.getY(), player.getZ(), player.getHealth(),
                player.getMaxHealth()));
        out.add("server variables: " + describe(server));
        out.add("client variables: " + describe(client));
        for (Entity e : level.getEntities(player, new AABB(player.blockPosition()).inflate(16), e -> true))
            out.add(String.format(Locale.ROOT, "near: %s id %d at %.2f %.2f %.2f%s", BuiltInRegistries.ENTITY_TYPE.getKey(
                    e.getType()), e.getId(), e.getX(), e.getY(), e.getZ(), e instanceof LivingEntity l
                    ? String.format(Locale.ROOT, " health %.1f", l.getHealth()) : ""));
    }

    private static String describe(UModVariables.PlayerVariables v) {
        return "character " + v.ActiveCharacter + ", level " + (int) v.U13Level + ", xp " + (int) v.U13XP + ", slots X="
                + v.Slot_X + " C=" + v.Slot_C + " V=" + v.Slot_V + " G=" + v.Slot_G + " Y=" + v.Slot_Y + " R=" + v.Slot_R;
    }
}
