// Stand-in for the Hytale server (stubs/): a connected player: identity, entity and connection; chat is printed as the client would show it.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

public class PlayerRef {
    private static final ComponentType<EntityStore, PlayerRef> TYPE = new ComponentType<>("PlayerRef");
    private final UUID uuid;
    private final String username;
    private final PacketHandler packetHandler = new PacketHandler();
    private volatile Ref<EntityStore> reference;

    public PlayerRef(UUID uuid, String username) { this.uuid = uuid; this.username = username; }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() { return TYPE; }
    public UUID getUuid() { return uuid; }
    public String getUsername() { return username; }
    public Ref<EntityStore> getReference() { return reference; }
    public void setReference(Ref<EntityStore> reference) { this.reference = reference; }
    public PacketHandler getPacketHandler() { return packetHandler; }
    /**
     * Only prints to standard output with a [chat] prefix here; the real server delivers the
     * message to this player's client.
     */
    public void sendMessage(Message message) { System.out.println("[chat] " + message); }
}
