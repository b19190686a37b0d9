// Stand-in for the Hytale server (stubs/): a sound event, from Server/Audio/SoundEvents/<id>.json.
package com.hypixel.hytale.server.core.asset.type.soundevent.config;

import com.hypixel.hytale.assetstore.AssetMap;

public class SoundEvent {
    private static final AssetMap<SoundEvent> ASSETS = new AssetMap<>();

    public static AssetMap<SoundEvent> getAssetMap() { return ASSETS; }
}
