// Stand-in for Minecraft's DamageType (not served here): only what this mod calls.
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {
}
