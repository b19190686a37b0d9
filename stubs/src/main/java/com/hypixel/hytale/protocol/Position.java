// Stand-in for the Hytale server (stubs/): a position in a packet.
package com.hypixel.hytale.protocol;

public record Position(double x, double y, double z) {
    @Override public String toString() { return String.format(java.util.Locale.ROOT, "(%.1f, %.1f, %.1f)", x, y, z); }
}
