// Stand-in for the Hytale server (stubs/): a model asset as one entity wears it.
package com.hypixel.hytale.server.core.asset.type.model.config;

import com.hypixel.hytale.math.shape.Box;

import org.joml.Vector3d;

import java.util.Map;

public class Model {
    private final String modelAssetId;
    private final float scale;
    private final Map<String, String> randomAttachmentIds;
    private final Box boundingBox;

    private Model(String modelAssetId, float scale, Map<String, String> randomAttachmentIds, Box boundingBox) {
        this.modelAssetId = modelAssetId;
        this.scale = scale;
        this.randomAttachmentIds = randomAttachmentIds;
        this.boundingBox = boundingBox;
    }

    public static Model createScaledModel(ModelAsset asset, float scale, Map<String, String> attachments) {
        float[] b = asset.hitBox;
        Box box = new Box(new Vector3d(-b[0] / 2 * scale, 0, -b[2] / 2 * scale), new Vector3d(b[0] / 2 * scale, b[1] * scale, b[2] / 2 * scale));
        return new Model(asset.id, scale, attachments, box);
    }

    public String getModelAssetId() { return modelAssetId; }
    public float getScale() { return scale; }
    public Map<String, String> getRandomAttachmentIds() { return randomAttachmentIds; }
    public Box getBoundingBox() { return boundingBox; }
}
