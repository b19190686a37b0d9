// Stand-in for the Hytale server (stubs/): an NPC's running state; during an interaction the interacting entity is its iteration target.
package com.hypixel.hytale.server.npc.role.support;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class StateSupport {
    private final Ref<EntityStore> interactionIterationTarget;

    public StateSupport(Ref<EntityStore> interactionIterationTarget) { this.interactionIterationTarget = interactionIterationTarget; }

    public Ref<EntityStore> getInteractionIterationTarget() { return interactionIterationTarget; }
}
