// Stand-in for the Hytale server (stubs/): what a running action can look at.
package com.hypixel.hytale.server.npc.instructions;

import com.hypixel.hytale.server.npc.role.support.StateSupport;

public class ExecutionSupport {
    private final StateSupport stateSupport;

    public ExecutionSupport(StateSupport stateSupport) { this.stateSupport = stateSupport; }

    public StateSupport getStateSupport() { return stateSupport; }
}
