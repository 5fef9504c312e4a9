// Stand-in for NeoForge's IKeyConflictContext (not served here): only what this mod calls.
package net.neoforged.neoforge.client.settings;

public interface IKeyConflictContext {
    boolean isActive();
}
