// Stand-in for Minecraft's MultiPackResourceManager (not served here): only what this mod calls.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;

/** One pack: the class path, read as assets/NAMESPACE/PATH (client) or data/NAMESPACE/PATH (server). */
public class MultiPackResourceManager implements ResourceManager {
    private final PackType type;
    private final ClassLoader loader;

    public MultiPackResourceManager(PackType type) {
        this(type, MultiPackResourceManager.class.getClassLoader());
    }

    public MultiPackResourceManager(PackType type, ClassLoader loader) {
        this.type = type;
        this.loader = loader;
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        URL url = loader.getResource(type.getDirectory() + "/" + location.getNamespace() + "/" + location.getPath());
        return url == null ? Optional.empty() : Optional.of(new Resource("classpath", url::openStream));
    }
}
