// Stand-in for the Hytale server (stubs/): what kind of damage was done.
package com.hypixel.hytale.server.core.modules.entity.damage;

public enum DamageCause { PHYSICAL }
