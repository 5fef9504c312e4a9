// Stand-in for NeoForge's KeyConflictContext (not served here): only what this mod calls.
package net.neoforged.neoforge.client.settings;

import net.minecraft.client.Minecraft;

/** When a key mapping is active: IN_GAME while no screen is open, GUI while one is, UNIVERSAL always. */
public enum KeyConflictContext implements IKeyConflictContext {
    UNIVERSAL {
        @Override
        public boolean isActive() {
            return true;
        }
    },
    GUI {
        @Override
        public boolean isActive() {
            return Minecraft.getInstance().screen != null;
        }
    },
    IN_GAME {
        @Override
        public boolean isActive() {
            return !GUI.isActive();
        }
    }
}
