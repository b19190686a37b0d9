// Stand-in for the Hytale server (stubs/): the argument types.
package com.hypixel.hytale.server.core.command.system.arguments.types;

public final class ArgTypes {
    public static final ArgumentType<String> STRING = word -> word;

    private ArgTypes() {}
}
