// Stand-in for the Hytale server (stubs/): the server's shared scheduler and registries, and its start: load the plug-in, join one player, then the console.
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;

public class HytaleServer {
    public static final ScheduledExecutorService SCHEDULED_EXECUTOR = Executors.newScheduledThreadPool(2, r -> { Thread t = new Thread(r, "Scheduler"); t.setDaemon(true); return t; });
    public static final List<EntityEventSystem<EntityStore, ?>> SYSTEMS = new CopyOnWriteArrayList<>();
    public static final Map<String, AbstractPlayerCommand> COMMANDS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, List<Consumer<Object>>> LISTENERS = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <E> void listen(Class<E> type, Consumer<E> listener) { LISTENERS.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).add((Consumer<Object>) listener); }

    public static void dispatch(Object event) { for (Consumer<Object> l : LISTENERS.getOrDefault(event.getClass(), List.of())) l.accept(event); }

    /** java -jar hytale-server.jar <run folder> <plug-in jar or classes folder> */
    public static void main(String[] args) throws Exception {
        if (args.length != 2) { System.err.println("usage: java -jar hytale-server.jar <run folder> <plug-in jar or classes folder>"); System.exit(2); }
        Path own = Path.of(HytaleServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        AssetModule.loadPack(Files.isDirectory(own) ? own : FileSystems.newFileSystem(own).getPath("/"));
        SYSTEMS.add(new DamageModule.ApplyDamageSystem());
        World world = new World("default", SYSTEMS);
        Universe.get().getWorlds().put(world.getName(), world);
        PluginManager plugins = new PluginManager();
        plugins.load(Path.of(args[1]), Path.of(args[0]));
        plugins.setup();
        plugins.start();
        Console console = new Console(world);
        console.join();
        console.run(new BufferedReader(new InputStreamReader(System.in)));
        console.leave();
        plugins.shutdown();
        console.flush();
        System.out.println("[server] stopped");
        System.exit(0);
    }
}
