// Stand-in for the Hytale server (stubs/): the player component: inventory and pages.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class Player {
    private static final ComponentType<EntityStore, Player> TYPE = new ComponentType<>("Player");
    private final Inventory inventory = new Inventory();
    private final PageManager pageManager = new PageManager();

    public static ComponentType<EntityStore, Player> getComponentType() { return TYPE; }
    public Inventory getInventory() { return inventory; }
    public PageManager getPageManager() { return pageManager; }
}
