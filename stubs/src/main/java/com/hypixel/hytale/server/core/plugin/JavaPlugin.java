// Stand-in for the Hytale server (stubs/): the base of a plug-in: its data folder, its registries and its setup, start and shutdown.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;
import java.util.function.Consumer;

public abstract class JavaPlugin {
    private final JavaPluginInit init;
    private final EntityStoreRegistry entityStoreRegistry = new EntityStoreRegistry();
    private final CommandRegistry commandRegistry = new CommandRegistry();
    private final EventRegistry eventRegistry = new EventRegistry();

    protected JavaPlugin(JavaPluginInit init) { this.init = init; }

    public Path getDataDirectory() { return init.getDataDirectory(); }
    public EntityStoreRegistry getEntityStoreRegistry() { return entityStoreRegistry; }
    public CommandRegistry getCommandRegistry() { return commandRegistry; }
    public EventRegistry getEventRegistry() { return eventRegistry; }

    protected void setup() {}
    protected void start() {}
    protected void shutdown() {}

    public static class EntityStoreRegistry {
        public void registerSystem(EntityEventSystem<EntityStore, ?> system) { HytaleServer.SYSTEMS.add(system); }
    }

    public static class CommandRegistry {
        public void registerCommand(AbstractPlayerCommand command) { HytaleServer.COMMANDS.put(command.getName(), command); }
    }

    public static class EventRegistry {
        public <E> void register(Class<E> type, Consumer<E> listener) { HytaleServer.listen(type, listener); }
        public <E> void registerGlobal(Class<E> type, Consumer<E> listener) { HytaleServer.listen(type, listener); }
    }
}
