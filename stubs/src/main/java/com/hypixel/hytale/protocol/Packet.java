// Stand-in for the Hytale server (stubs/): a packet sent to a player's client.
package com.hypixel.hytale.protocol;

public interface Packet {
}
