// Stand-in for Mojang's DataFixerUpper MapLike (not served here): only what this mod calls.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.Map;
import java.util.stream.Stream;

/** Read access to a map-shaped value of some format. */
public interface MapLike<T> {
    T get(String key);

    Stream<Pair<String, T>> entries();

    static <T> MapLike<T> forMap(Map<String, T> map) {
        return new MapLike<>() {
            @Override
            public T get(String key) {
                return map.get(key);
            }

            @Override
            public Stream<Pair<String, T>> entries() {
                return map.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue()));
            }
        };
    }
}
