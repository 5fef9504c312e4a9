// Stand-in for Minecraft's ResourceManager (not served here): only what this mod calls.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager extends ResourceProvider {

    default InputStream open(ResourceLocation location) throws IOException {
        Optional<Resource> r = getResource(location);
        if (r.isEmpty()) throw new FileNotFoundException(location.toString());
        return r.get().open();
    }

    default BufferedReader openAsReader(ResourceLocation location) throws IOException {
        return new BufferedReader(new InputStreamReader(open(location), StandardCharsets.UTF_8));
    }

    enum Empty implements ResourceManager {
        INSTANCE;

        @Override
        public Optional<Resource> getResource(ResourceLocation location) {
            return Optional.empty();
        }
    }
}
