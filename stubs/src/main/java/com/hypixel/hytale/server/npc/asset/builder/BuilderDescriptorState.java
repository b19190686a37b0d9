// Stand-in for the Hytale server (stubs/): how settled a builder's description is.
package com.hypixel.hytale.server.npc.asset.builder;

public enum BuilderDescriptorState { Stable }
