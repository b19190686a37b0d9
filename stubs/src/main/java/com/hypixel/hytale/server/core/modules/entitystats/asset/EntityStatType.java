// Stand-in for the Hytale server (stubs/): a stat such as Health, from Server/Entity/Stats/<id>.json.
package com.hypixel.hytale.server.core.modules.entitystats.asset;

import com.google.gson.JsonObject;
import com.hypixel.hytale.assetstore.AssetMap;

public class EntityStatType {
    private static final AssetMap<EntityStatType> ASSETS = new AssetMap<>();
    private final float max;

    public EntityStatType(JsonObject json) { this.max = json.get("Max").getAsFloat(); }

    public static AssetMap<EntityStatType> getAssetMap() { return ASSETS; }
    public float getMax() { return max; }
}
