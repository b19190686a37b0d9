// Stand-in for the Hytale server (stubs/): one stat's current and maximum value; the fields keep these names because the plug-in writes them.
package com.hypixel.hytale.server.core.modules.entitystats;

public class EntityStatValue {
    private float max;
    private float value;

    public EntityStatValue(float max) { this.max = max; this.value = max; }

    public float get() { return value; }
    public float getMax() { return max; }
    /** Keeps the value between 0 and max. */
    public void set(float value) { this.value = Math.max(0f, Math.min(max, value)); }
}
