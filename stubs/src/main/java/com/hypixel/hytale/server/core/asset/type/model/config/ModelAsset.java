// Stand-in for the Hytale server (stubs/): a model with its texture, scale and hit box, from Server/Models/**/<id>.json.
package com.hypixel.hytale.server.core.asset.type.model.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.hypixel.hytale.assetstore.AssetMap;

public class ModelAsset {
    private static final AssetMap<ModelAsset> ASSETS = new AssetMap<>();
    final String id;
    final float scale;
    final float[] hitBox;

    public ModelAsset(String id, JsonObject json) {
        this.id = id;
        this.scale = json.has("Scale") ? json.get("Scale").getAsFloat() : 1f;
        JsonArray box = json.getAsJsonArray("HitBox");
        this.hitBox = new float[] { box.get(0).getAsFloat(), box.get(1).getAsFloat(), box.get(2).getAsFloat() };
    }

    public static AssetMap<ModelAsset> getAssetMap() { return ASSETS; }
    public float getScale() { return scale; }
}
