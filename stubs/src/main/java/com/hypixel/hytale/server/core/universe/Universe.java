// Stand-in for the Hytale server (stubs/): the worlds and the players online.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.universe.world.World;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Universe {
    private static final Universe INSTANCE = new Universe();
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final Map<UUID, PlayerRef> players = new ConcurrentHashMap<>();

    public static Universe get() { return INSTANCE; }
    public Map<String, World> getWorlds() { return worlds; }
    public List<PlayerRef> getPlayers() { return new ArrayList<>(players.values()); }
    public PlayerRef getPlayer(UUID uuid) { return uuid == null ? null : players.get(uuid); }
    public void addPlayer(PlayerRef player) { players.put(player.getUuid(), player); }
    public void removePlayer(UUID uuid) { players.remove(uuid); }
}
