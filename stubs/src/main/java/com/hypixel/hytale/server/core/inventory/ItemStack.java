// Stand-in for the Hytale server (stubs/): a number of one item.
package com.hypixel.hytale.server.core.inventory;

public class ItemStack {
    private final String itemId;
    private final int quantity;

    public ItemStack(String itemId, int quantity) { this.itemId = itemId; this.quantity = quantity; }

    public String getItemId() { return itemId; }
    public int getQuantity() { return quantity; }
    public boolean isEmpty() { return quantity <= 0; }
}
