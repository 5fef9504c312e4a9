// Stand-in for Mojang's DataFixerUpper K1 (not served here): only what this mod calls.
package com.mojang.datafixers.kinds;

/** Marker for a type constructor with one parameter. */
public interface K1 {
}
