// Stand-in for Minecraft's ResourceProvider (not served here): only what this mod calls.
package net.minecraft.server.packs.resources;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface ResourceProvider {
    Optional<Resource> getResource(ResourceLocation location);
}
