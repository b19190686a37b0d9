// Stand-in for the Hytale server (stubs/): a direction in a packet; the plug-in sends none.
package com.hypixel.hytale.protocol;

public class Direction {
}
