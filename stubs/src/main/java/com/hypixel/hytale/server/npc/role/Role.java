// Stand-in for the Hytale server (stubs/): an NPC role from Server/NPC/Roles/<name>.json: appearance, max health and the interaction actions.
package com.hypixel.hytale.server.npc.role;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;

public class Role {
    private final String name;
    private final String appearance;
    private final float maxHealth;
    private final List<String> interactionActions = new ArrayList<>();

    public Role(String name, JsonObject json) {
        this.name = name;
        this.appearance = json.has("Appearance") ? json.get("Appearance").getAsString() : null;
        this.maxHealth = json.get("MaxHealth").getAsFloat();
        JsonObject interaction = json.getAsJsonObject("InteractionInstruction");
        if (interaction != null) for (JsonElement a : interaction.getAsJsonArray("Actions")) interactionActions.add(a.getAsJsonObject().get("Type").getAsString());
    }

    public String getName() { return name; }
    public String getAppearance() { return appearance; }
    public float getMaxHealth() { return maxHealth; }
    public List<String> getInteractionActions() { return interactionActions; }

    /** The stand-in moves no NPC by itself, so there are no motion controllers to fit to the new model. */
    public void updateMotionControllers(Ref<EntityStore> ref, Model model, Box boundingBox, Store<EntityStore> store) {}
}
