// Stand-in for the Hytale server (stubs/): a required positional argument of a command.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

public class RequiredArg<T> {
    private final String name;
    private final String description;
    private final ArgumentType<T> type;

    public RequiredArg(String name, String description, ArgumentType<T> type) { this.name = name; this.description = description; this.type = type; }

    public String getName() { return name; }
    public T parse(String word) { return type.parse(word); }
    public T get(CommandContext ctx) { return ctx.get(this); }
}
