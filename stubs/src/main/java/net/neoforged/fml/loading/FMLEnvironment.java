// Stand-in for NeoForge's FMLEnvironment (not served here): only what this mod calls.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    /** The host is a client with its integrated server. */
    public static Dist dist = Dist.CLIENT;
}
