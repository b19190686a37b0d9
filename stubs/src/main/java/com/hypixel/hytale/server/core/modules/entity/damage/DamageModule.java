// Stand-in for the Hytale server (stubs/): the damage filter group, and the system that applies damage that no filter cancelled.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class DamageModule {
    private static final DamageModule INSTANCE = new DamageModule();
    private final SystemGroup<EntityStore> filterDamageGroup = new SystemGroup<>("FilterDamage");

    public static DamageModule get() { return INSTANCE; }
    public SystemGroup<EntityStore> getFilterDamageGroup() { return filterDamageGroup; }

    public static class ApplyDamageSystem extends EntityEventSystem<EntityStore, Damage> {
        public ApplyDamageSystem() { super(Damage.class); }

        @Override
        public void handle(int index, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store, CommandBuffer<EntityStore> commands, Damage event) {
            if (event.isCancelled()) return;
            EntityStatMap stats = chunk.getComponent(index, EntityStatMap.getComponentType());
            EntityStatValue health = stats == null ? null : stats.get(EntityStatType.getAssetMap().getIndex("Health"));
            if (health != null) health.set(health.get() - event.getAmount());
        }

        @Override public Query<EntityStore> getQuery() { return null; }
    }
}
