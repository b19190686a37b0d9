// Stand-in for the Hytale server (stubs/): a row of item slots, such as the hotbar.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;

public class ItemContainer {
    private final ItemStack[] slots;

    public ItemContainer(int size) { this.slots = new ItemStack[size]; }

    public synchronized ItemStack getItemStack(short slot) { return slots[slot]; }
    public synchronized void setItemStackForSlot(short slot, ItemStack stack) { slots[slot] = stack; }

    /** Takes quantity items out of the slot; an emptied slot holds nothing. */
    public synchronized void removeItemStackFromSlot(short slot, int quantity) {
        ItemStack s = slots[slot];
        if (s == null) return;
        int left = s.getQuantity() - quantity;
        slots[slot] = left > 0 ? new ItemStack(s.getItemId(), left) : null;
    }
}
