// Stand-in for Mojang's DataFixerUpper App (not served here): only what this mod calls.
package com.mojang.datafixers.kinds;

/** A value of the type constructor F applied to A. */
public interface App<F extends K1, A> {
}
