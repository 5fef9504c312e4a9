// Stand-in for NeoForge's IPayloadContext (not served here): only what this mod calls.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The sending player on the server side, the local player on the client side. */
    Player player();

    /** The direction the payload travelled: SERVERBOUND for a payload the server receives. */
    PacketFlow flow();

    Connection connection();

    /** Runs the work on the receiving side's main thread (at once in the stand-in host); a failure completes the future exceptionally. */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
