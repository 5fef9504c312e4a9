// Stand-in for NeoForge's FMLCommonSetupEvent (not served here): only what this mod calls.
package net.neoforged.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
