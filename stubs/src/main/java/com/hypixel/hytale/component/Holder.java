// Stand-in for the Hytale server (stubs/): the components of an entity before it is added to a Store.
package com.hypixel.hytale.component;

import java.util.LinkedHashMap;
import java.util.Map;

public class Holder<ECS> {
    final Map<ComponentType<ECS, ?>, Object> components = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getComponent(ComponentType<ECS, T> type) { return (T) components.get(type); }
    public <T> Holder<ECS> putComponent(ComponentType<ECS, T> type, T component) { components.put(type, component); return this; }
}
