// Stand-in for the Hytale server (stubs/): why an entity leaves a Store.
package com.hypixel.hytale.component;

public enum RemoveReason { REMOVE }
