// Stand-in for the Hytale server (stubs/): the model an entity wears.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class ModelComponent {
    private static final ComponentType<EntityStore, ModelComponent> TYPE = new ComponentType<>("ModelComponent");
    private final Model model;

    public ModelComponent(Model model) { this.model = model; }

    public static ComponentType<EntityStore, ModelComponent> getComponentType() { return TYPE; }
    public Model getModel() { return model; }
}
