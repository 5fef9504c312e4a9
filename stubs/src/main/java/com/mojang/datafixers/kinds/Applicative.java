// Stand-in for Mojang's DataFixerUpper Applicative (not served here): only what this mod calls.
package com.mojang.datafixers.kinds;

import java.util.List;
import java.util.function.Function;

/** Reduced to what Products needs: combine several boxed values with one function. */
public interface Applicative<F extends K1, Mu extends K1> {
    <A> App<F, A> point(A value);

    <R> App<F, R> combine(List<App<F, ?>> parts, Function<Object[], R> function);
}
