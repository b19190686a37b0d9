// Stand-in for the Hytale server (stubs/): the mixer channel of a sound.
package com.hypixel.hytale.protocol;

public enum SoundCategory { SFX }
