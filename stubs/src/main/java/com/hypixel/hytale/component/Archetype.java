// Stand-in for the Hytale server (stubs/): the set of component types an entity has; as a Query it matches entities holding all of them.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

import java.util.Set;

public final class Archetype<ECS> implements Query<ECS> {
    private final Set<ComponentType<ECS, ?>> types;

    Archetype(Set<ComponentType<ECS, ?>> types) { this.types = types; }

    public static <ECS> Archetype<ECS> empty() { return new Archetype<>(Set.of()); }
    public boolean contains(ComponentType<ECS, ?> type) { return types.contains(type); }
    @Override public boolean test(Archetype<ECS> archetype) { return archetype.types.containsAll(types); }
}
