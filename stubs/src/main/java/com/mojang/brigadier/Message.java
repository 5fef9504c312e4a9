// Stand-in for Mojang's Brigadier Message (not served here): only what this mod calls.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
