// Stand-in for Minecraft's PacketListener (not served here): only what this mod calls.
package net.minecraft.network;

public interface PacketListener {
}
