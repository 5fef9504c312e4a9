// Stand-in for NeoForge's FMLClientSetupEvent (not served here): only what this mod calls.
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
}
