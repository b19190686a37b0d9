// Stand-in for the Hytale server (stubs/): turns a typed word into an argument value.
package com.hypixel.hytale.server.core.command.system.arguments.types;

public interface ArgumentType<T> {
    T parse(String word);
}
