// Stand-in for the Hytale server (stubs/): the NPC component: its role.
package com.hypixel.hytale.server.npc.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.asset.type.model.config.ModelAsset;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.role.Role;

public class NPCEntity {
    private static final ComponentType<EntityStore, NPCEntity> TYPE = new ComponentType<>("NPCEntity");
    private final Role role;

    public NPCEntity(Role role) { this.role = role; }

    public static ComponentType<EntityStore, NPCEntity> getComponentType() { return TYPE; }
    public Role getRole() { return role; }
    public String getRoleName() { return role.getName(); }

    /** Puts the model asset of that id on the entity; an unknown id throws. */
    public static void setAppearance(Ref<EntityStore> ref, String appearance, Store<EntityStore> store) {
        ModelAsset asset = ModelAsset.getAssetMap().getAsset(appearance);
        if (asset == null) throw new IllegalArgumentException("Unknown model asset " + appearance);
        store.putComponent(ref, ModelComponent.getComponentType(), new ModelComponent(Model.createScaledModel(asset, asset.getScale(), null)));
    }
}
