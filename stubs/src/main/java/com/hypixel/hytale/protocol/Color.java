// Stand-in for the Hytale server (stubs/): a colour in a packet; the plug-in sends none.
package com.hypixel.hytale.protocol;

public class Color {
}
