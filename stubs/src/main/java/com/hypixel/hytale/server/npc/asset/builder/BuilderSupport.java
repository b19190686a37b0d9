// Stand-in for the Hytale server (stubs/): what a builder is handed while it builds; the plug-in's builder needs nothing from it.
package com.hypixel.hytale.server.npc.asset.builder;

public class BuilderSupport {
}
