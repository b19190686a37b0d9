// Stand-in for the Hytale server (stubs/): the base of built actions.
package com.hypixel.hytale.server.npc.corecomponents;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.corecomponents.builders.BuilderActionBase;
import com.hypixel.hytale.server.npc.instructions.Action;
import com.hypixel.hytale.server.npc.instructions.ExecutionSupport;
import com.hypixel.hytale.server.npc.sensorinfo.InfoProvider;

public class ActionBase implements Action {
    protected final BuilderActionBase builder;

    public ActionBase(BuilderActionBase builder) { this.builder = builder; }

    @Override
    public boolean execute(Ref<EntityStore> ref, ExecutionSupport support, InfoProvider info, double dt, Store<EntityStore> store) { return true; }
}
