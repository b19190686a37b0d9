// Stand-in for the Hytale server (stubs/): the entities of one world, their components, and the event systems run on them.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Store<ECS> {
    final Map<Integer, Ref<ECS>> refs = new ConcurrentSkipListMap<>();
    private final AtomicInteger nextIndex = new AtomicInteger();
    private final ECS externalData;
    private final List<EntityEventSystem<ECS, ?>> systems;

    public Store(ECS externalData, List<EntityEventSystem<ECS, ?>> systems) { this.externalData = externalData; this.systems = systems; }

    public ECS getExternalData() { return externalData; }

    public Ref<ECS> addEntity(Holder<ECS> holder) {
        Ref<ECS> ref = new Ref<>(this, nextIndex.getAndIncrement());
        ref.components.putAll(holder.components);
        refs.put(ref.index, ref);
        return ref;
    }

    /** The entities in the order they were added. */
    public List<Ref<ECS>> getRefs() { return new ArrayList<>(refs.values()); }

    public void removeEntity(Ref<ECS> ref, RemoveReason reason) { refs.remove(ref.index, ref); }

    @SuppressWarnings("unchecked")
    public <T> T getComponent(Ref<ECS> ref, ComponentType<ECS, T> type) { return ref.isValid() ? (T) ref.components.get(type) : null; }

    public <T> void putComponent(Ref<ECS> ref, ComponentType<ECS, T> type, T component) { ref.components.put(type, component); }

    public Archetype<ECS> getArchetype(Ref<ECS> ref) { return new Archetype<>(new HashSet<>(ref.components.keySet())); }

    /** Runs every system registered for the event's class on this entity, grouped systems first. */
    @SuppressWarnings("unchecked")
    public <E> void invoke(Ref<ECS> ref, E event) {
        List<EntityEventSystem<ECS, ?>> ordered = new ArrayList<>(systems);
        ordered.sort(Comparator.comparing(s -> s.getGroup() == null));
        ArchetypeChunk<ECS> chunk = new ArchetypeChunk<>(this, List.of(ref));
        for (EntityEventSystem<ECS, ?> system : ordered) {
            if (!ref.isValid() || !system.getEventType().isInstance(event)) continue;
            Query<ECS> query = system.getQuery();
            if (query != null && !query.test(getArchetype(ref))) continue;
            ((EntityEventSystem<ECS, E>) system).handle(0, chunk, this, new CommandBuffer<>(), event);
        }
    }
}
