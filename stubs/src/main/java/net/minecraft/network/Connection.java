// Stand-in for Minecraft's Connection (not served here): only what this mod calls.
package net.minecraft.network;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;

/** One end of the in-process link between the client and the integrated server. */
public class Connection {
    private final PacketFlow receiving;
    private boolean connected = true;
    private Component disconnectReason;

    public Connection(PacketFlow receiving) {
        this.receiving = receiving;
    }

    public PacketFlow getReceiving() {
        return receiving;
    }

    public PacketFlow getSending() {
        return receiving.getOpposite();
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isMemoryConnection() {
        return true;
    }

    public void disconnect(Component reason) {
        connected = false;
        disconnectReason = reason;
    }

    public Component getDisconnectedReason() {
        return disconnectReason;
    }
}
