// Stand-in for NeoForge's IModBusEvent (not served here): only what this mod calls.
package net.neoforged.fml.event;

/** Marker of the events posted on a mod's own bus. */
public interface IModBusEvent {
}
