// Stand-in for the Hytale server (stubs/): a world's entity store.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.List;

public class EntityStore {
    private final World world;
    private final Store<EntityStore> store;

    public EntityStore(World world, List<EntityEventSystem<EntityStore, ?>> systems) { this.world = world; this.store = new Store<>(this, systems); }

    public Store<EntityStore> getStore() { return store; }
    public World getWorld() { return world; }
}
