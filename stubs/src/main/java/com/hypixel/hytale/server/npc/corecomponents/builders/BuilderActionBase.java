// Stand-in for the Hytale server (stubs/): builds an action named by a role's JSON.
package com.hypixel.hytale.server.npc.corecomponents.builders;

import com.hypixel.hytale.server.npc.asset.builder.BuilderDescriptorState;
import com.hypixel.hytale.server.npc.asset.builder.BuilderSupport;
import com.hypixel.hytale.server.npc.instructions.Action;

public abstract class BuilderActionBase {
    public abstract String getShortDescription();
    public abstract String getLongDescription();
    public abstract BuilderDescriptorState getBuilderDescriptorState();
    public abstract Action build(BuilderSupport support);
}
