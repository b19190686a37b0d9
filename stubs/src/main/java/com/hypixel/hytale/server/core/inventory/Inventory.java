// Stand-in for the Hytale server (stubs/): a player's inventory: the hotbar and its active slot.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.server.core.inventory.container.ItemContainer;

public class Inventory {
    private final ItemContainer hotbar = new ItemContainer(9);
    private byte activeHotbarSlot;

    public ItemContainer getHotbar() { return hotbar; }
    public byte getActiveHotbarSlot() { return activeHotbarSlot; }
    public ItemStack getActiveHotbarItem() { return hotbar.getItemStack(activeHotbarSlot); }
}
