// Stand-in for the Hytale server (stubs/): the entities an NPC has marked, by name and by slot.
package com.hypixel.hytale.server.npc.role.support;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MarkedEntitySupport {
    private static final ComponentType<EntityStore, MarkedEntitySupport> TYPE = new ComponentType<>("MarkedEntitySupport");
    private final Map<String, Ref<EntityStore>> named = new ConcurrentHashMap<>();
    private final Map<Integer, Ref<EntityStore>> slots = new ConcurrentHashMap<>();

    public static ComponentType<EntityStore, MarkedEntitySupport> getComponentType() { return TYPE; }

    public void setMarkedEntity(String name, Ref<EntityStore> ref) { if (ref == null) named.remove(name); else named.put(name, ref); }
    public void setMarkedEntity(int slot, Ref<EntityStore> ref) { if (ref == null) slots.remove(slot); else slots.put(slot, ref); }
    public Ref<EntityStore> getMarkedEntityRef(String name) { return named.get(name); }
}
