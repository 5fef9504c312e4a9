// Stand-in for Minecraft's ClientGamePacketListener (not served here): only what this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

/** What the client does with the vanilla packets the server sends (the host implements it). */
public interface ClientGamePacketListener extends PacketListener {
    void handleBlockEntityData(ClientboundBlockEntityDataPacket packet);

    void handleSystemChat(ClientboundSystemChatPacket packet);

    void handleOpenScreen(ClientboundOpenScreenPacket packet);

    void handleBlockUpdate(ClientboundBlockUpdatePacket packet);

    void handleEntityEvent(ClientboundEntityEventPacket packet);

    void handlePlayerAbilities(ClientboundPlayerAbilitiesPacket packet);
}
