// Stand-in for Minecraft's PlayerList (not served here): only what this mod calls.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The players on the server and the operator levels of their profiles. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    private final Map<UUID, Integer> ops = new HashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** Adds the player to the list and to its level. */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        // The player is only listed and put in its level; the game's login packets and join
        // message are not sent here.
        player.serverLevel().addNewPlayer(player);
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
        playersByUUID.remove(player.getUUID());
        player.serverLevel().removePlayerImmediately(player);
    }

    public List<ServerPlayer> getPlayers() {
        return Collections.unmodifiableList(players);
    }

    public int getPlayerCount() {
        return players.size();
    }

    public ServerPlayer getPlayer(UUID id) {
        return playersByUUID.get(id);
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) {
            if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    public void op(GameProfile profile) {
        // The level is fixed at 4 here, while the game takes the server's configured operator
        // level, which is 4 by default.
        op(profile, 4);
    }

    public void op(GameProfile profile, int level) {
        ops.put(profile.getId(), level);
    }

    public void deop(GameProfile profile) {
        ops.remove(profile.getId());
    }

    public boolean isOp(GameProfile profile) {
        return ops.containsKey(profile.getId());
    }

    public int getOpLevel(GameProfile profile) {
        return ops.getOrDefault(profile.getId(), 0);
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        for (ServerPlayer p : players) p.sendSystemMessage(message, overlay);
    }
}
