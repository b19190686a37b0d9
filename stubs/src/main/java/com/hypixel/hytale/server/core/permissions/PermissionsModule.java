// Stand-in for the Hytale server (stubs/): permissions; a player made OP holds "*", and with it every permission, others hold none.
package com.hypixel.hytale.server.core.permissions;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PermissionsModule {
    private static final PermissionsModule INSTANCE = new PermissionsModule();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();

    public static PermissionsModule get() { return INSTANCE; }
    public boolean hasPermission(UUID uuid, String permission) { return ops.contains(uuid); }
    public void addOp(UUID uuid) { ops.add(uuid); }
}
