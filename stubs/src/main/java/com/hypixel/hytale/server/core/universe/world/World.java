// Stand-in for the Hytale server (stubs/): a world: its own thread for execute(), its entities and the blocks set in it.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3i;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class World {
    public record Block(String id, int rotation) {}

    private final String name;
    private final EntityStore entityStore;
    private final Map<Vector3i, Block> blocks = new ConcurrentHashMap<>();
    private final ExecutorService thread;

    public World(String name, List<EntityEventSystem<EntityStore, ?>> systems) {
        this.name = name;
        this.entityStore = new EntityStore(this, systems);
        this.thread = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "World-" + name); t.setDaemon(true); return t; });
    }

    public String getName() { return name; }
    public EntityStore getEntityStore() { return entityStore; }

    /** Runs the task on this world's thread, after the tasks queued before it; a failure is printed. */
    public void execute(Runnable task) {
        thread.execute(() -> { try { task.run(); } catch (Exception e) { System.out.println("[error] world task: " + e); } });
    }

    public Ref<EntityStore> getEntityRef(UUID uuid) {
        Store<EntityStore> store = entityStore.getStore();
        for (Ref<EntityStore> ref : store.getRefs()) {
            UUIDComponent uc = store.getComponent(ref, UUIDComponent.getComponentType());
            if (uc != null && uc.getUuid().equals(uuid)) return ref;
        }
        return null;
    }

    /** "Empty" takes the block away. */
    public void setBlock(int x, int y, int z, String blockId, int rotation) {
        if ("Empty".equals(blockId)) blocks.remove(new Vector3i(x, y, z));
        else blocks.put(new Vector3i(x, y, z), new Block(blockId, rotation));
    }

    public Block getBlock(int x, int y, int z) { return blocks.getOrDefault(new Vector3i(x, y, z), new Block("Empty", 0)); }
}
