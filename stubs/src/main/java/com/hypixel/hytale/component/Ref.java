// Stand-in for the Hytale server (stubs/): a handle to one entity of a Store; it holds that entity's components.
package com.hypixel.hytale.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Ref<ECS> {
    final Store<ECS> store;
    final int index;
    final Map<ComponentType<ECS, ?>, Object> components = new ConcurrentHashMap<>();

    Ref(Store<ECS> store, int index) { this.store = store; this.index = index; }

    public boolean isValid() { return store.refs.get(index) == this; }
}
