// Stand-in for the Hytale server (stubs/): a player's connection; prints the sounds and particles its client would be sent.
package com.hypixel.hytale.server.core.io;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.packets.world.PlaySoundEvent3D;
import com.hypixel.hytale.protocol.packets.world.SpawnParticleSystem;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;

public class PacketHandler {
    public void writeNoCache(Packet packet) {
        if (packet instanceof PlaySoundEvent3D s) System.out.println("[sound] " + SoundEvent.getAssetMap().getId(s.soundEventIndex()) + " at " + s.position());
        else if (packet instanceof SpawnParticleSystem p) System.out.println("[particles] " + p.particleSystemId() + " at " + p.position());
    }
}
