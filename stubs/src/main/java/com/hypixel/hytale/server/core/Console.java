// Stand-in for the Hytale server (stubs/): the console through which the one player acts, a typed line at a time; it prints what the player would see.
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.event.events.player.AddPlayerToWorldEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.support.MarkedEntitySupport;

import org.joml.Vector3d;
import org.joml.Vector3i;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class Console {
    public static final UUID PLAYER_UUID = UUID.fromString("00000000-0000-0000-0000-000000000001");
    public static final String PLAYER_NAME = "Player";
    private static final String HOSTILE_ROLE = "StandIn_Hostile";
    private final World world;
    private final Store<EntityStore> store;
    private final PlayerRef player = new PlayerRef(PLAYER_UUID, PLAYER_NAME);

    public Console(World world) { this.world = world; this.store = world.getEntityStore().getStore(); }

    /** Adds the player to the world and fires the join event. */
    public void join() throws Exception {
        onWorld(() -> {
            float health = EntityStatType.getAssetMap().getAsset("Health").getMax();
            Holder<EntityStore> holder = new Holder<EntityStore>()
                .putComponent(UUIDComponent.getComponentType(), new UUIDComponent(PLAYER_UUID))
                .putComponent(PlayerRef.getComponentType(), player)
                .putComponent(Player.getComponentType(), new Player())
                .putComponent(TransformComponent.getComponentType(), new TransformComponent(new Vector3d(0, 64, 0), new Rotation3f(0, 0, 0)))
                .putComponent(EntityStatMap.getComponentType(), new EntityStatMap().put(EntityStatType.getAssetMap().getIndex("Health"), new EntityStatValue(health)));
            player.setReference(store.addEntity(holder));
            Universe.get().addPlayer(player);
            System.out.println("[server] " + PLAYER_NAME + " joined world " + world.getName());
            HytaleServer.dispatch(new AddPlayerToWorldEvent(holder));
        });
    }

    /** Fires the disconnect event and takes the player out of the world. */
    public void leave() throws Exception {
        onWorld(() -> {
            HytaleServer.dispatch(new PlayerDisconnectEvent(player));
            store.removeEntity(player.getReference(), com.hypixel.hytale.component.RemoveReason.REMOVE);
            Universe.get().removePlayer(PLAYER_UUID);
        });
        flush();
    }

    /** Reads lines until quit or the end of input. */
    public void run(BufferedReader in) throws IOException {
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.equals("quit")) break;
            System.out.println("> " + line);
            try { handle(line); flush(); } catch (Exception e) { System.out.println("[error] " + e); }
        }
    }

    private void handle(String line) throws Exception {
        List<String> w = Arrays.asList(line.split("\\s+"));
        String rest = line.substring(w.get(0).length()).trim();
        switch (w.get(0)) {
            case "op" -> { PermissionsModule.get().addOp(PLAYER_UUID); System.out.println("[server] " + PLAYER_NAME + " is now OP"); }
            case "hold" -> onWorld(() -> {
                ItemStack stack = w.size() > 1 ? new ItemStack(w.get(1), w.size() > 2 ? Integer.parseInt(w.get(2)) : 1) : null;
                inventory().getHotbar().setItemStackForSlot(inventory().getActiveHotbarSlot(), stack);
                System.out.println("[server] holding " + (stack == null ? "nothing" : stack.getQuantity() + " x " + stack.getItemId()));
            });
            case "place" -> onWorld(() -> place(Integer.parseInt(w.get(1)), Integer.parseInt(w.get(2)), Integer.parseInt(w.get(3))));
            case "block" -> onWorld(() -> System.out.println("[block] " + rest + ": " + world.getBlock(Integer.parseInt(w.get(1)), Integer.parseInt(w.get(2)), Integer.parseInt(w.get(3))).id()));
            case "tp" -> onWorld(() -> transform(player.getReference()).setPosition(position(w, 1)));
            case "mob" -> onWorld(() -> {
                Vector3d at = w.size() > 3 ? position(w, 1) : transform(player.getReference()).getPosition();
                NPCPlugin.get().spawnEntity(store, NPCPlugin.get().getIndex(HOSTILE_ROLE), at, new Rotation3f(0, 0, 0), null, ref -> System.out.println("[server] " + HOSTILE_ROLE + " spawned as " + name(ref)));
            });
            case "hit" -> onWorld(() -> {
                boolean by = w.size() > 3 && w.get(2).equals("by");
                Ref<EntityStore> target = entity(w.get(1));
                Ref<EntityStore> attacker = by ? entity(w.get(3)) : player.getReference();
                int amountAt = by ? 4 : 2;
                float amount = w.size() > amountAt ? Float.parseFloat(w.get(amountAt)) : 10f;
                store.invoke(target, new Damage(new Damage.EntitySource(attacker), DamageCause.PHYSICAL, amount));
                System.out.println("[server] " + w.get(1) + " health " + health(target));
            });
            case "use" -> onWorld(() -> NPCPlugin.get().interact(entity(w.get(1)), player.getReference(), store));
            case "click" -> onWorld(() -> {
                Player p = store.getComponent(player.getReference(), Player.getComponentType());
                if (!p.getPageManager().click(rest, player.getReference(), store)) System.out.println("[error] no button " + rest + " on the open page");
            });
            case "entities" -> onWorld(this::printEntities);
            case "wait" -> Thread.sleep((long) (Double.parseDouble(w.get(1)) * 1000));
            default -> {
                if (!line.startsWith("/")) { System.out.println("[error] unknown line: " + line); return; }
                AbstractPlayerCommand command = HytaleServer.COMMANDS.get(w.get(0).substring(1));
                if (command == null) player.sendMessage(Message.raw("Unknown command: " + w.get(0)));
                else command.run(player, world, w.subList(1, w.size()), w.get(0).substring(1));
            }
        }
    }

    /** Only block items of the asset packs go down, and only when no system cancels the PlaceBlockEvent. */
    private void place(int x, int y, int z) {
        ItemStack held = inventory().getActiveHotbarItem();
        if (held == null || held.isEmpty()) { System.out.println("[error] nothing held"); return; }
        if (!AssetModule.isBlockItem(held.getItemId())) { System.out.println("[error] " + held.getItemId() + " is no block"); return; }
        PlaceBlockEvent event = new PlaceBlockEvent(held, new Vector3i(x, y, z));
        store.invoke(player.getReference(), event);
        if (event.isCancelled()) { System.out.println("[server] placement cancelled"); return; }
        world.setBlock(x, y, z, held.getItemId(), 0);
        inventory().getHotbar().removeItemStackFromSlot(inventory().getActiveHotbarSlot(), 1);
        System.out.println("[server] placed " + held.getItemId() + " at " + x + " " + y + " " + z);
    }

    private void printEntities() {
        StringBuilder out = new StringBuilder("[entities]");
        for (Ref<EntityStore> ref : store.getRefs()) {
            NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType());
            ModelComponent model = store.getComponent(ref, ModelComponent.getComponentType());
            MarkedEntitySupport marks = store.getComponent(ref, MarkedEntitySupport.getComponentType());
            Ref<EntityStore> target = marks == null ? null : marks.getMarkedEntityRef("LockedTarget");
            Model m = model == null ? null : model.getModel();
            out.append(String.format(Locale.ROOT, "%n  %s %s %s at %s health %s target %s", name(ref), npc == null ? PLAYER_NAME : npc.getRoleName(),
                m == null ? "-" : m.getModelAssetId(), format(transform(ref).getPosition()), health(ref), target == null ? "-" : name(target)));
        }
        System.out.println(out);
    }

    /** "me", or the entity's number among the NPCs in the order they were spawned. */
    private String name(Ref<EntityStore> ref) {
        if (ref.equals(player.getReference())) return "me";
        int n = npcs().indexOf(ref);
        return n < 0 ? "gone" : String.valueOf(n + 1);
    }

    private Ref<EntityStore> entity(String name) {
        if (name.equals("me")) return player.getReference();
        List<Ref<EntityStore>> npcs = npcs();
        int n = Integer.parseInt(name);
        if (n < 1 || n > npcs.size()) throw new IllegalArgumentException("no entity " + name);
        return npcs.get(n - 1);
    }

    private List<Ref<EntityStore>> npcs() { return store.getRefs().stream().filter(r -> store.getComponent(r, NPCEntity.getComponentType()) != null).toList(); }

    private String health(Ref<EntityStore> ref) {
        EntityStatMap stats = store.getComponent(ref, EntityStatMap.getComponentType());
        EntityStatValue h = stats == null ? null : stats.get(EntityStatType.getAssetMap().getIndex("Health"));
        return h == null ? "-" : String.format(Locale.ROOT, "%.0f/%.0f", h.get(), h.getMax());
    }

    private TransformComponent transform(Ref<EntityStore> ref) { return store.getComponent(ref, TransformComponent.getComponentType()); }
    private Inventory inventory() { return store.getComponent(player.getReference(), Player.getComponentType()).getInventory(); }
    private static Vector3d position(List<String> w, int from) { return new Vector3d(Double.parseDouble(w.get(from)), Double.parseDouble(w.get(from + 1)), Double.parseDouble(w.get(from + 2))); }
    private static String format(Vector3d p) { return String.format(Locale.ROOT, "(%.1f, %.1f, %.1f)", p.x, p.y, p.z); }

    /** Runs the task on the world thread and waits for it. */
    private void onWorld(Runnable task) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        world.execute(() -> { try { task.run(); done.complete(null); } catch (RuntimeException e) { done.completeExceptionally(e); } });
        try { done.get(10, TimeUnit.SECONDS); } catch (java.util.concurrent.ExecutionException e) { throw (Exception) e.getCause(); }
    }

    /** Waits until the world has run what was queued, and what that queued in turn. */
    public void flush() throws Exception { onWorld(() -> {}); onWorld(() -> {}); }
}
