// Stand-in for Minecraft's ServerGamePacketListenerImpl (not served here): only what this mod calls.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** A player's connection: vanilla packets sent to the client wait here until the host delivers them. */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final MinecraftServer server;
    private final List<Packet<?>> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public void send(Packet<?> packet) {
        synchronized (sent) {
            sent.add(packet);
        }
    }

    /** Takes the packets sent since the last call. */
    public List<Packet<?>> takeSent() {
        synchronized (sent) {
            List<Packet<?>> out = new ArrayList<>(sent);
            sent.clear();
            return out;
        }
    }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.moveTo(x, y, z, yRot, xRot);
        player.setOldPosAndRot();
    }

    public void disconnect(Component reason) {
        server.getPlayerList().remove(player);
    }
}
