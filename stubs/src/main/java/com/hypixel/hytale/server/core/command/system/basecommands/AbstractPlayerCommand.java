// Stand-in for the Hytale server (stubs/): a command a player types; finds the subcommand, fills required arguments by position and runs on the player's world thread.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractPlayerCommand {
    private final String name;
    private final String description;
    private boolean permissionRequired = true;
    private final Map<String, AbstractPlayerCommand> subCommands = new LinkedHashMap<>();
    private final List<RequiredArg<?>> requiredArgs = new ArrayList<>();

    protected AbstractPlayerCommand(String name, String description) { this.name = name; this.description = description; }

    public String getName() { return name; }
    protected void requireNoPermission() { permissionRequired = false; }
    protected void addSubCommand(AbstractPlayerCommand command) { subCommands.put(command.name, command); }

    protected <T> RequiredArg<T> withRequiredArg(String argName, String argDescription, ArgumentType<T> type) {
        RequiredArg<T> arg = new RequiredArg<>(argName, argDescription, type);
        requiredArgs.add(arg);
        return arg;
    }

    protected abstract void execute(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref, PlayerRef player, World world);

    /** Runs the typed words after the command's name for the player, in the player's world. */
    public void run(PlayerRef player, World world, List<String> words, String path) {
        if (!words.isEmpty() && subCommands.containsKey(words.get(0))) {
            subCommands.get(words.get(0)).run(player, world, words.subList(1, words.size()), path + " " + words.get(0));
            return;
        }
        if (permissionRequired && !PermissionsModule.get().hasPermission(player.getUuid(), "*")) { player.sendMessage(Message.raw("You do not have permission to use /" + path)); return; }
        if (words.size() != requiredArgs.size()) { player.sendMessage(Message.raw("Usage: " + usage(path))); return; }
        CommandContext ctx = new CommandContext(player);
        for (int i = 0; i < words.size(); i++) put(ctx, requiredArgs.get(i), words.get(i));
        world.execute(() -> execute(ctx, world.getEntityStore().getStore(), player.getReference(), player, world));
    }

    private String usage(String path) {
        StringBuilder s = new StringBuilder("/" + path);
        for (RequiredArg<?> arg : requiredArgs) s.append(" <").append(arg.getName()).append(">");
        if (!subCommands.isEmpty()) s.append(" [").append(String.join("|", subCommands.keySet())).append("]");
        return s.append(" - ").append(description).toString();
    }

    private static <T> void put(CommandContext ctx, RequiredArg<T> arg, String word) { ctx.put(arg, arg.parse(word)); }
}
