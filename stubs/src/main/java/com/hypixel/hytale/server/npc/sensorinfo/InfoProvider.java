// Stand-in for the Hytale server (stubs/): what a sensor found; the stand-in has no sensors.
package com.hypixel.hytale.server.npc.sensorinfo;

public interface InfoProvider {
}
