// Stand-in for the Hytale server (stubs/): handed to systems; the stand-in queues nothing through it.
package com.hypixel.hytale.component;

public class CommandBuffer<ECS> {
}
