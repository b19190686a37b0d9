// Stand-in for the Hytale server (stubs/): turns a value sent by the client back into a Java value.
package com.hypixel.hytale.codec;

public interface Codec<T> {
    Codec<String> STRING = raw -> raw;

    T decode(String raw);
}
