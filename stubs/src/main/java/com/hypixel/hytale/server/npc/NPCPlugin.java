// Stand-in for the Hytale server (stubs/): the NPC roles, spawning NPCs, the registered core components, and running a role's interaction.
package com.hypixel.hytale.server.npc;

import com.google.gson.JsonObject;
import com.hypixel.hytale.assetstore.AssetMap;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.asset.builder.BuilderSupport;
import com.hypixel.hytale.server.npc.corecomponents.builders.BuilderActionBase;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.instructions.ExecutionSupport;
import com.hypixel.hytale.server.npc.role.Role;
import com.hypixel.hytale.server.npc.role.support.MarkedEntitySupport;
import com.hypixel.hytale.server.npc.role.support.StateSupport;

import it.unimi.dsi.fastutil.Pair;

import org.joml.Vector3d;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class NPCPlugin {
    private static final NPCPlugin INSTANCE = new NPCPlugin();
    private final AssetMap<Role> roles = new AssetMap<>();
    private final Map<String, Supplier<? extends BuilderActionBase>> coreComponentTypes = new ConcurrentHashMap<>();

    public static NPCPlugin get() { return INSTANCE; }
    public void addRole(String name, JsonObject json) { roles.put(name, new Role(name, json)); }
    /** -1 for an unknown role. */
    public int getIndex(String roleName) { return roles.getIndex(roleName); }
    public void registerCoreComponentType(String name, Supplier<? extends BuilderActionBase> builder) { coreComponentTypes.put(name, builder); }

    /** Spawns an NPC of the role with full health, wearing the given model or else the role's appearance. */
    public Pair<Ref<EntityStore>, NPCEntity> spawnEntity(Store<EntityStore> store, int roleIndex, Vector3d position, Rotation3f rotation, Model model, Consumer<Ref<EntityStore>> onSpawned) {
        Role role = roles.getAsset(roles.getId(roleIndex));
        if (role == null) return null;
        NPCEntity npc = new NPCEntity(role);
        Ref<EntityStore> ref = store.addEntity(new Holder<EntityStore>()
            .putComponent(UUIDComponent.getComponentType(), new UUIDComponent(UUID.randomUUID()))
            .putComponent(TransformComponent.getComponentType(), new TransformComponent(new Vector3d(position), rotation))
            .putComponent(NPCEntity.getComponentType(), npc)
            .putComponent(EntityStatMap.getComponentType(), new EntityStatMap().put(EntityStatType.getAssetMap().getIndex("Health"), new EntityStatValue(role.getMaxHealth())))
            .putComponent(MarkedEntitySupport.getComponentType(), new MarkedEntitySupport()));
        if (model != null) store.putComponent(ref, ModelComponent.getComponentType(), new ModelComponent(model));
        else if (role.getAppearance() != null) NPCEntity.setAppearance(ref, role.getAppearance(), store);
        if (onSpawned != null) onSpawned.accept(ref);
        return Pair.of(ref, npc);
    }

    /** Builds and runs the actions the NPC's role names under InteractionInstruction, with the interacting entity as target. */
    public void interact(Ref<EntityStore> npcRef, Ref<EntityStore> interactor, Store<EntityStore> store) {
        NPCEntity npc = store.getComponent(npcRef, NPCEntity.getComponentType());
        if (npc == null) { System.out.println("[error] that is no NPC"); return; }
        for (String type : npc.getRole().getInteractionActions()) {
            Supplier<? extends BuilderActionBase> builder = coreComponentTypes.get(type);
            if (builder == null) { System.out.println("[error] role " + npc.getRoleName() + " names unknown action " + type); continue; }
            builder.get().build(new BuilderSupport()).execute(npcRef, new ExecutionSupport(new StateSupport(interactor)), null, 0, store);
        }
    }
}
