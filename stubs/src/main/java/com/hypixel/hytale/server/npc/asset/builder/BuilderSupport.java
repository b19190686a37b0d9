// Stand-in for the Hytale server (stubs/): what a builder is handed while it builds; it carries the role being built.
package com.hypixel.hytale.server.npc.asset.builder;

import com.hypixel.hytale.server.npc.role.Role;

public class BuilderSupport {
    private final Role role;

    public BuilderSupport(Role role) { this.role = role; }

    public Role getRole() { return role; }
}
