/*
 * Runs a companion-cat plugin in which each player owns a saved list of cats that can be spawned
 * as NPCs, follow the owner, defend them and be petted or fed. Player records are loaded lazily
 * into playerDataCache and written as one JSON file per player UUID. A CatData entry holds a live
 * entity UUID only while its NPC exists, and entityToOwner and entityToCatId map that entity back
 * to its owner and its cat. Four scheduler tasks started in start() save, follow and fight, meow,
 * and hiss, and each hands its store work to the cat's world through world.execute. Commands, the
 * management page, the damage and block-place systems and an NPC action all lead into the same
 * spawn, despawn and save helpers.
 */
package de.fenmenex.cats;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.Position;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.protocol.packets.world.PlaySoundEvent3D;
import com.hypixel.hytale.protocol.packets.world.SpawnParticleSystem;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.asset.type.model.config.ModelAsset;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.event.events.player.AddPlayerToWorldEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.asset.builder.BuilderDescriptorState;
import com.hypixel.hytale.server.npc.asset.builder.BuilderSupport;
import com.hypixel.hytale.server.npc.corecomponents.ActionBase;
import com.hypixel.hytale.server.npc.corecomponents.builders.BuilderActionBase;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.instructions.Action;
import com.hypixel.hytale.server.npc.instructions.ExecutionSupport;
import com.hypixel.hytale.server.npc.role.Role;
import com.hypixel.hytale.server.npc.role.support.MarkedEntitySupport;
import com.hypixel.hytale.server.npc.sensorinfo.InfoProvider;

import it.unimi.dsi.fastutil.Pair;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * Plugin entry point. setup() loads the config before start() reads its intervals to schedule the
 * repeating tasks.
 */
public class FenmenexCats extends JavaPlugin {
    // === Spawner-Block ===
    private static final String SPAWNER_BLOCK_ID = "FenmenexCats_SpawnerBlock";

    // === Roles ===
    private static final String CAT_ROLE = "FenmenexCats_Cat";
    /**
     * Role names matched in CatInteractSystem and used by startPreview. spawnCatNpc builds the
     * same strings as "FenmenexCats_" + type, so type "Kitten" resolves to KITTEN_ROLE.
     */
    private static final String KITTEN_ROLE = "FenmenexCats_Kitten";

    /**
     * Set at the end of setup(). ActionCatsPetOrFeed reaches the plugin only through get(), and
     * its execute returns false while this is null.
     */
    private static FenmenexCats INSTANCE;
    public static FenmenexCats get() { return INSTANCE; }

    // === Katzen-Farben ===
    private static final String[] CAT_COATS = { "Brown", "Chestnut", "Tawny", "Golden", "LightBrown", "Amber", "Reddish", "DarkBrown", "Mahogany", "Rusty", "Ghost" };
    /**
     * applyVariant appends a variant name to the type to form an appearance name, e.g. Kitten and
     * Sable give Kitten_Sable. SpawnPickSub accepts only names from the list that matches the
     * chosen type, ignoring case. startPreview spawns one of each: 11 cat coats and 10 kitten
     * variants.
     */
    private static final String[] KITTEN_VARIANTS = { "Golden", "Wheaten", "Red", "Tan", "Sable", "Fawn", "Mahogany", "Caramel", "Tricolor", "Chocolate" };

    // === Namen ===
    private static final String[] CAT_NAMES = {
        "Whiskers", "Felix", "Shadow", "Salem", "Tigger", "Luna", "Bella", "Cleo", "Oliver", "Simba",
        "Oreo", "Pepper", "Mochi", "Pumpkin", "Ginger", "Twix", "Biscuit", "Honey", "Kiwi", "Olive",
        "Willow", "Hazel", "Ivy", "Dahlia", "Fig", "Ember", "Storm", "Frost", "Cinder", "Ash",
        "Loki", "Zeus", "Athena", "Artemis", "Apollo", "Juno", "Vega", "Lyra", "Phoenix", "Orion",
        "Smokey", "Midnight", "Mittens", "Tom", "Binx", "Jasper", "Milo", "Leo", "Max", "Coco",
        "Onyx", "Opal", "Pearl", "Raven", "Sable", "Dusty", "Misty", "Silver", "Velvet", "Rusty",
        "Bandit", "Jinx", "Nova", "Moxie", "Bliss", "Pixie", "Zuri", "Sassy", "Frisky", "Cricket",
        "Kiki", "Lulu", "Zoe", "Ziggy", "Indy", "Koda", "Quincy", "Yuki", "Zara", "Rio",
        "Chloe", "Sophia", "Mia", "Stella", "Daisy", "Ruby", "Lily", "Violet", "Scarlet", "Tessa",
        "Figaro", "Harvey", "Ollie", "Rosie", "Angel", "Princess", "Duchess", "Boots", "Socks", "Dash"
    };
    /**
     * Name pools for randomCatName: type Kitten draws from this list and every other type from
     * CAT_NAMES. Uniqueness is checked, ignoring case, only against the same owner's cats.
     */
    private static final String[] KITTEN_NAMES = {
        "Tiny", "Button", "Peach", "Puff", "Cookie", "Cupcake", "Muffin", "Nugget", "Nibble", "Tuffy",
        "Poppy", "Pip", "Pixel", "Puddle", "Fuzzy", "Sprout", "Bean", "Bitsy", "Boo", "Cuddles",
        "Dot", "Doodle", "Fluffy", "Fifi", "Flutter", "Freckles", "Gigi", "Goldie", "Gumdrop", "Hopper",
        "Jelly", "Kira", "Lacey", "Lemon", "Licorice", "Lolli", "Lulabelle", "Marmalade", "Meeko", "Mimi",
        "Mini", "Minka", "Missy", "Moonbeam", "Noodle", "Peeps", "Periwinkle", "Petal", "Puddles", "Rascal",
        "Rosebud", "Scamp", "Shimmer", "Skittles", "Smidge", "Snickers", "Snowball", "Snuggles", "Sparkle", "Speckle",
        "Squeaky", "Stardust", "Sunny", "Sweetpea", "Tater", "Tillie", "Tinkerbell", "Toffee", "Trinket", "Twinkle",
        "Waffles", "Wiggles", "Winnie", "Wispy", "Yoyo", "Zazu", "Bubble", "Charm", "Cupid", "Dainty",
        "Dimple", "Elfie", "Giggles", "Hiccup", "Itty", "Jitter", "Junebug", "Kinder", "Kodi", "Lacy",
        "Lovebug", "Maple", "Marshmellow", "Nooka", "Peanut", "Piper", "Rocco", "Sugar", "Teddy", "Winky"
    };

    // === Futter ===
    private static final Set<String> RAW_MEAT_ITEMS = new HashSet<>(Arrays.asList(
        "Food_Pork_Raw", "Food_Beef_Raw", "Food_Meat_Raw", "Food_Chicken_Raw", "Food_Fish_Raw",
        "Food_Venison_Raw", "Food_Mutton_Raw", "Food_Rabbit_Raw"));

    // === Config ===
    private static class CatsConfig {
        /**
         * Gson fills this object from config.json; keys missing from the file keep these initial
         * values because the object is built through its no-argument constructor. loadConfig then
         * clamps several fields, and everything else reads the values directly.
         */
        String _info = "FenmenexCats - Purring Companions v3.0.0";
        /**
         * maxCatsOwned caps the list size and maxCatsActive caps how many cats have a live entity.
         * loadConfig forces both to at least 1 and keeps active at or below owned.
         */
        int maxCatsOwned = 5;
        int maxCatsActive = 3;
        /**
         * Distance in blocks beyond which processFollowTick teleports a cat back beside its owner;
         * a configured value below 10 is raised to 10.
         */
        int followTeleportDistance = 50;
        /**
         * Period of processFollowTick, which also runs the health check and combat hits. With 2000
         * ms a cat hits at most once every 2 seconds, even though attackIntervalMs is 1200.
         */
        int followCheckIntervalMs = 2000;
        /**
         * Seconds between saveAll runs; used both as the initial delay and as the rate.
         */
        int autoSaveIntervalSeconds = 300;
        /**
         * Bounds for the random gap after each meow: delay = min + nextInt(max - min), so the
         * defaults give 90000 to 149999 ms.
         */
        int meowIntervalMinMs = 90000;
        int meowIntervalMaxMs = 150000;
        /**
         * Radius in blocks; processMeowTick compares squared distances against 16 * 16 = 256.
         */
        int meowRange = 16;
        /**
         * Same scheme as the meow gap: 8000 to 11999 ms between hisses while a cat is in combat.
         */
        int combatHissIntervalMinMs = 8000;
        int combatHissIntervalMaxMs = 12000;
        /**
         * Each qualifying hit sets combatUntil to now + 10000 ms with the default, which resets
         * the end time rather than adding to it.
         */
        int combatTimeoutSeconds = 10;
        /**
         * handleCatDeath sets deathCooldownUntil to now + 300000 ms with the default; callCat, the
         * page's call action and onPlayerJoin refuse to spawn the cat until that time has passed.
         */
        int deathCooldownSeconds = 300;
        /**
         * Written straight into the health stat's max and value after spawn; a value of 0 or less
         * leaves the role's own health untouched.
         */
        float catMaxHealth = 1000f;
        float kittenMaxHealth = 1000f;
        boolean recipeEnabled = true;
        /**
         * Added to current health on feeding and capped at max: a cat at 900 of 1000 ends at 1000.
         */
        float feedHealAmount = 200f;
        /**
         * Delay in seconds before startPreview's timer removes the preview NPCs.
         */
        int previewDurationSeconds = 300;
        // Nahkampf: Schaden, Trefferreichweite und Mindestabstand zwischen zwei Treffern
        float catAttackDamage = 20f;
        /**
         * Hit range is compared with the straight 3D distance between cat and target. The interval
         * is measured from lastAttackTime against the tick's start time.
         */
        float kittenAttackDamage = 15f;
        float attackRange = 2.5f;
        int attackIntervalMs = 1200;
    }

    /**
     * One saved cat. id is a random UUID string that never changes. type is "Cat" or "Kitten" and
     * selects names, variants, role, health and damage. isActive records whether the cat should be
     * out, and onPlayerJoin respawns those cats. A non-null entityUuid means an NPC exists right
     * now, and countActive counts that.
     */
    private static class CatData {
        String id, name, type, variant;
        boolean isActive;
        /**
         * deathCooldownUntil is an epoch-millisecond deadline that stays 0 until the cat first
         * dies.
         */
        long deathCooldownUntil, spawnedAt;
        /**
         * Gson skips transient fields, so a cat loaded from disk always starts with no entity and
         * no world, even if it was out when it was saved.
         */
        transient UUID entityUuid;
        transient String worldName;
    }

    /**
     * Contents of one players/<uuid>.json file. The single instance per UUID in playerDataCache is
     * shared by every caller of loadPlayerData, so changes reach disk only through savePlayerData.
     */
    private static class PlayerData {
        /**
         * playerUuid is set only when a new record is created; playerName is refreshed on join, on
         * spawn commands and on spawner placement.
         */
        String playerUuid, playerName;
        // The ticks and the auto-save read this list on the scheduler thread while commands, the
        // page and the spawner block change it on the world thread.
        CopyOnWriteArrayList<CatData> cats = new CopyOnWriteArrayList<>();
    }

    // === State ===
    private CatsConfig config = new CatsConfig();
    /**
     * Pretty-printing Gson used for both config.json and the player files.
     */
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private final Random rng = new Random();
    /**
     * Loaded player records by UUID. loadPlayerData adds entries and only shutdown clears them, so
     * players who have left stay cached and are still saved by saveAll.
     */
    private final ConcurrentHashMap<UUID, PlayerData> playerDataCache = new ConcurrentHashMap<>();
    /**
     * Maps a live NPC entity UUID to its owner's UUID and, in the next map, to CatData.id.
     * spawnCatNpc fills both after the NPC exists and despawnCatEntity clears them.
     * handlePetOrFeed and CatSelfDefenseSystem use them to recognise tracked cats.
     */
    private final ConcurrentHashMap<UUID, UUID> entityToOwner = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, String> entityToCatId = new ConcurrentHashMap<>();
    /**
     * Maps CatData.id to the epoch-millisecond time when combat ends. The follow tick removes an
     * entry once that time has passed; until then containsKey still reports the cat as fighting,
     * so the damage systems play no opening hiss.
     */
    private final ConcurrentHashMap<String, Long> combatUntil = new ConcurrentHashMap<>();
    // Zeitpunkt des letzten Treffers je Katze (fuer attackIntervalMs)
    private final ConcurrentHashMap<String, Long> lastAttackTime = new ConcurrentHashMap<>();
    /**
     * Ids of cats that whined at low health in the last 60 seconds; a scheduled removal lets them
     * whine again.
     */
    private final Set<String> whinedRecently = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Preview NPC UUIDs per OP, plus the timer that clears them. A key present in previewEntities
     * is what makes /gcat preview switch the preview off.
     */
    private final ConcurrentHashMap<UUID, List<UUID>> previewEntities = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, ScheduledFuture<?>> previewCleanupTasks = new ConcurrentHashMap<>();
    /**
     * Handles of the four repeating tasks, kept so that shutdown can cancel them.
     */
    private ScheduledFuture<?> saveTask, followTask, meowTask, combatHissTask;
    /**
     * Asset indices resolved in start(). -1 means the lookup failed, which turns off the health
     * changes and makes playSoundAt return without sending anything.
     */
    private int healthStatIndex = -1;
    private int meowSoundIndex = -1;
    private int hissSoundIndex = -1;
    private int purrSoundIndex = -1;
    /**
     * Per cat id, the earliest time the next meow or combat hiss may play; a cat with no entry may
     * play on the next tick.
     */
    private final ConcurrentHashMap<String, Long> nextMeowAt = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Long> nextCombatHissAt = new ConcurrentHashMap<>();

    public FenmenexCats(@Nonnull JavaPluginInit init) { super(init); }

    // === Lifecycle ===
    protected void setup() {
        // Runs first so that the systems and commands registered below see clamped config values.
        loadConfig();
        this.getEntityStoreRegistry().registerSystem(new CatDefendSystem());
        this.getEntityStoreRegistry().registerSystem(new CatSelfDefenseSystem());
        this.getEntityStoreRegistry().registerSystem(new CatInteractSystem());
        this.getEntityStoreRegistry().registerSystem(new CatSpawnerPlaceSystem());
        this.getCommandRegistry().registerCommand(new GcatCommand(this));
        this.getEventRegistry().registerGlobal(AddPlayerToWorldEvent.class, this::onPlayerJoin);
        this.getEventRegistry().register(PlayerDisconnectEvent.class, this::onPlayerDisconnect);
        // Set after all registrations; until then ActionCatsPetOrFeed finds no plugin and returns
        // false.
        INSTANCE = this;
        // NPC-Action fuer Streicheln/Fuettern registrieren
        try {
            // Registers the action builder under the name FenmenexCatsPetOrFeed. Any exception is
            // swallowed, so the plugin still loads and the hit-based petting in CatInteractSystem
            // still works.
            NPCPlugin.get().registerCoreComponentType("FenmenexCatsPetOrFeed", BuilderActionCatsPetOrFeed::new);
        } catch (Exception ignored) {}
    }

    protected void start() {
        // Each lookup is guarded on its own, so one missing asset leaves only its own index at -1.
        try { healthStatIndex = EntityStatType.getAssetMap().getIndex("Health"); } catch (Exception ignored) {}
        try { meowSoundIndex = SoundEvent.getAssetMap().getIndex("SFX_FenmenexCat_Meow"); } catch (Exception ignored) {}
        try { hissSoundIndex = SoundEvent.getAssetMap().getIndex("SFX_FenmenexCat_Hiss"); } catch (Exception ignored) {}
        try { purrSoundIndex = SoundEvent.getAssetMap().getIndex("SFX_FenmenexCat_Purr"); } catch (Exception ignored) {}
        // Each task body swallows its own exceptions, because an exception escaping a
        // scheduleAtFixedRate task would stop all its later runs.
        saveTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> { try { saveAll(); } catch (Exception ignored) {} }, config.autoSaveIntervalSeconds, config.autoSaveIntervalSeconds, TimeUnit.SECONDS);
        followTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> { try { processFollowTick(); } catch (Exception ignored) {} }, config.followCheckIntervalMs, config.followCheckIntervalMs, TimeUnit.MILLISECONDS);
        // Meow checks run every 5 s whatever the config says; the per-cat gap comes from
        // nextMeowAt.
        meowTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> { try { processMeowTick(); } catch (Exception ignored) {} }, 5000, 5000, TimeUnit.MILLISECONDS);
        // Hiss checks run every second, so the 8 to 12 s hiss gap is kept to within about a
        // second.
        combatHissTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> { try { processCombatHissTick(); } catch (Exception ignored) {} }, 1000, 1000, TimeUnit.MILLISECONDS);
    }

    protected void shutdown() {
        // cancel(false) lets a tick that is already running finish.
        if (saveTask != null) saveTask.cancel(false);
        if (followTask != null) followTask.cancel(false);
        if (meowTask != null) meowTask.cancel(false);
        if (combatHissTask != null) combatHissTask.cancel(false);
        // Iterates over a copy of the keys because clearPreview removes entries from the map.
        for (UUID ownerUuid : new ArrayList<>(previewEntities.keySet())) clearPreview(ownerUuid);
        for (PlayerData pd : playerDataCache.values()) {
            for (CatData cd : pd.cats) {
                // Despawning queues the removal in the world and clears entityUuid at once.
                // isActive stays true, so these cats return on the owner's next join.
                if (cd.entityUuid != null) despawnCatEntity(cd);
            }
        }
        // Saves before the cache is cleared, because savePlayerData only writes players still
        // present in playerDataCache.
        saveAll();
        playerDataCache.clear();
        entityToOwner.clear();
        entityToCatId.clear();
        combatUntil.clear();
        nextMeowAt.clear();
        nextCombatHissAt.clear();
    }

    /**
     * Reads config.json, or writes the defaults when the file is absent. A null parse result or an
     * IOException falls back to a fresh default object.
     */
    private void loadConfig() {
        Path cfgDir = getDataDirectory();
        Path cfgFile = cfgDir.resolve("config.json");
        try {
            if (Files.exists(cfgFile)) {
                // The bytes are decoded with the platform default charset, the same one the write
                // below uses.
                String json = new String(Files.readAllBytes(cfgFile));
                config = gson.fromJson(json, CatsConfig.class);
                if (config == null) config = new CatsConfig();
            } else {
                Files.createDirectories(cfgDir);
                Files.write(cfgFile, gson.toJson(config).getBytes());
            }
        } catch (IOException e) { config = new CatsConfig(); }
        // The clamps run after every load path. Example: maxCatsOwned 3 with maxCatsActive 5 ends
        // with maxCatsActive 3.
        if (config.maxCatsOwned < 1) config.maxCatsOwned = 1;
        if (config.maxCatsActive < 1) config.maxCatsActive = 1;
        if (config.maxCatsActive > config.maxCatsOwned) config.maxCatsActive = config.maxCatsOwned;
        if (config.followTeleportDistance < 10) config.followTeleportDistance = 10;
        if (config.meowIntervalMinMs <= 0) config.meowIntervalMinMs = 90_000;
        // A max that is not above min is reset to the stock 150000. If min was set above that, the
        // range stays negative and the tick's Math.max(1, ...) makes every gap exactly min.
        if (config.meowIntervalMaxMs <= config.meowIntervalMinMs) config.meowIntervalMaxMs = 150_000;
        if (config.meowRange <= 0) config.meowRange = 16;
        if (config.combatHissIntervalMinMs <= 0) config.combatHissIntervalMinMs = 8_000;
        if (config.combatHissIntervalMaxMs <= config.combatHissIntervalMinMs) config.combatHissIntervalMaxMs = 12_000;
    }

    // === Persistence ===
    private Path playersDir() { return getDataDirectory().resolve("players"); }

    /**
     * Returns the cached record if there is one; otherwise it parses players/<uuid>.json, or
     * creates an empty record. All three paths leave the result in the cache, so later callers
     * share the same object. An unreadable or unparsable file yields a fresh record, which the
     * next save writes over the old file.
     */
    private PlayerData loadPlayerData(UUID uuid) {
        PlayerData cached = playerDataCache.get(uuid);
        if (cached != null) return cached;
        Path f = playersDir().resolve(uuid + ".json");
        if (Files.exists(f)) {
            try {
                String json = new String(Files.readAllBytes(f));
                PlayerData pd = gson.fromJson(json, PlayerData.class);
                if (pd != null) {
                    // A file without a cats key gives null from Gson; an empty list lets every
                    // caller iterate without a null check.
                    if (pd.cats == null) pd.cats = new CopyOnWriteArrayList<>();
                    playerDataCache.put(uuid, pd);
                    return pd;
                }
            } catch (Exception e) { /* falls through to create new */ }
        }
        PlayerData pd = new PlayerData();
        pd.playerUuid = uuid.toString();
        playerDataCache.put(uuid, pd);
        return pd;
    }

    /**
     * Only players present in playerDataCache are written. Unknown UUIDs are a no-op. The
     * scheduler thread and the world thread both save, so one write of a file ends before the next.
     */
    private synchronized void savePlayerData(UUID uuid) {
        PlayerData pd = playerDataCache.get(uuid);
        if (pd == null) return;
        try {
            Files.createDirectories(playersDir());
            // Rewrites the whole file on each call.
            Files.write(playersDir().resolve(uuid + ".json"), gson.toJson(pd).getBytes());
        } catch (IOException ignored) {}
    }

    /**
     * Saves every cached player, online or not, one synchronized write at a time.
     */
    private void saveAll() { for (UUID id : playerDataCache.keySet()) savePlayerData(id); }

    /**
     * Resolves user input to one cat. The first pass, in list order, takes the first cat whose
     * full id or name equals the query, ignoring case. Only if nothing matches does a second pass
     * accept an id that starts with the query, and that match is case-sensitive. Example:
     * "3f2a91c0" finds the cat whose id is "3f2a91c0-…" unless some cat is named that.
     */
    @Nullable
    private CatData findCat(PlayerData pd, String query) {
        if (query == null) return null;
        for (CatData c : pd.cats) {
            if (c.id.equalsIgnoreCase(query)) return c;
            if (c.name != null && c.name.equalsIgnoreCase(query)) return c;
        }
        for (CatData c : pd.cats) if (c.id.startsWith(query)) return c;
        return null;
    }

    /**
     * Shuffles the pool's indices and returns the first name whose lower-case form no cat of this
     * owner already uses. When every name is taken, it adds the lowest free number from 2 upward
     * to a random base: with "Luna 2" taken, Luna becomes "Luna 3".
     */
    private String randomCatName(String type, PlayerData pd) {
        String[] pool = "Kitten".equalsIgnoreCase(type) ? KITTEN_NAMES : CAT_NAMES;
        Set<String> used = new HashSet<>();
        for (CatData c : pd.cats) if (c.name != null) used.add(c.name.toLowerCase(Locale.ROOT));
        List<Integer> idx = new ArrayList<>();
        for (int i = 0; i < pool.length; i++) idx.add(i);
        Collections.shuffle(idx, rng);
        for (int i : idx) if (!used.contains(pool[i].toLowerCase(Locale.ROOT))) return pool[i];
        String base = pool[rng.nextInt(pool.length)];
        int n = 2;
        while (used.contains((base + " " + n).toLowerCase(Locale.ROOT))) n++;
        return base + " " + n;
    }

    /**
     * For a UUID string this is the first 8 characters, which is also the prefix findCat accepts.
     */
    private String shortId(String id) { return id.length() > 8 ? id.substring(0, 8) : id; }

    /**
     * Chooses at random from the type's variant list; any type other than Kitten (ignoring case)
     * gets a cat coat.
     */
    private String randomVariantFor(String type) {
        if ("Kitten".equalsIgnoreCase(type)) return KITTEN_VARIANTS[rng.nextInt(KITTEN_VARIANTS.length)];
        return CAT_COATS[rng.nextInt(CAT_COATS.length)];
    }

    /**
     * Counts cats with a live entity, not cats flagged isActive; a cat whose NPC vanished drops
     * out of the count once the follow tick clears its entityUuid.
     */
    private long countActive(PlayerData pd) {
        long c = 0;
        for (CatData d : pd.cats) if (d.entityUuid != null) c++;
        return c;
    }

    /**
     * OP means holding the "*" permission; any failure in the lookup counts as not OP.
     */
    private boolean isOp(PlayerRef p) {
        try { return PermissionsModule.get().hasPermission(p.getUuid(), "*"); }
        catch (Exception e) { return false; }
    }

    // === NPC Spawn ===
    private void spawnCatNpc(CatData cat, UUID ownerUuid, Ref<EntityStore> ownerRef, World world, Store<EntityStore> store) {
        // Default placement next to the owner; the overload does the work.
        spawnCatNpc(cat, ownerUuid, ownerRef, world, store, null);
    }

    /**
     * Resolves the role "FenmenexCats_" + type and works out position and facing on the caller's
     * thread, then queues the spawn on world. If the role index is unknown or the owner has no
     * transform, it returns with nothing spawned, and the CatData the caller already added keeps a
     * null entityUuid. Everything after the spawn, including setting entityUuid, runs inside the
     * queued task, so countActive does not see the new cat until that task runs.
     */
    @SuppressWarnings("deprecation")
    private void spawnCatNpc(CatData cat, UUID ownerUuid, Ref<EntityStore> ownerRef, World world, Store<EntityStore> store, Vector3d explicitPos) {
        String role = "FenmenexCats_" + cat.type;
        NPCPlugin npcPlugin = NPCPlugin.get();
        int roleIdx = npcPlugin.getIndex(role);
        if (roleIdx < 0) return;
        TransformComponent ownerTr = store.getComponent(ownerRef, TransformComponent.getComponentType());
        if (ownerTr == null) return;
        Vector3d ownerPos = ownerTr.getPosition();
        Vector3d pos;
        Rotation3f rot;
        if (explicitPos != null) {
            pos = explicitPos;
            // Ausrichtung anhand der Lage zum Spieler
            float yaw = (float) Math.toDegrees(Math.atan2(-(ownerPos.x() - explicitPos.x()), -(ownerPos.z() - explicitPos.z())));
            rot = new Rotation3f(0, yaw, 0);
        } else {
            float yaw = ownerTr.getRotation().yaw();
            // Fixed angle for each cat, taken from the id hash: masking with 0x7FFFFFFF keeps it
            // non-negative and % 360 gives degrees. Example: a remainder of 90 gives cos 0 and sin
            // 1, so the cat stands 2 blocks along +z from the owner and takes the owner's yaw.
            // ComeSub and the page's come action reuse this formula, so each cat always returns to
            // the same spot.
            double angle = Math.toRadians((cat.id.hashCode() & 0x7FFFFFFF) % 360);
            double dist = 2.0;
            pos = new Vector3d(ownerPos.x() + Math.cos(angle) * dist, ownerPos.y(), ownerPos.z() + Math.sin(angle) * dist);
            rot = new Rotation3f(0, yaw, 0);
        }
        world.execute(() -> {
            try {
                // spawnEntity may return null; the cat then stays unspawned and no message is
                // sent.
                Pair<Ref<EntityStore>, NPCEntity> spawned = npcPlugin.spawnEntity(store, roleIdx, pos, rot, null, null);
                if (spawned == null) return;
                Ref<EntityStore> catRef = spawned.first();
                UUIDComponent uc = store.getComponent(catRef, UUIDComponent.getComponentType());
                if (uc == null) return;
                // Recording entityUuid and the two lookup maps here, inside the world task, is
                // what makes the cat count as active and lets the damage systems and the pet
                // action recognise it.
                cat.entityUuid = uc.getUuid();
                cat.worldName = world.getName();
                cat.isActive = true;
                entityToOwner.put(cat.entityUuid, ownerUuid);
                entityToCatId.put(cat.entityUuid, cat.id);
                if (cat.variant != null && !cat.variant.isEmpty()) {
                    applyVariant(catRef, cat.type, cat.variant, store);
                }
                // Locks the owner as the new cat's target at once; the lock is applied again 500
                // ms later and on every non-combat follow tick.
                setLockedTarget(catRef, store, ownerRef);
                // Besitzer nach kurzer Verzoegerung nochmal als Ziel setzen
                final UUID catUuid = cat.entityUuid;
                // The delayed re-lock looks up both entities again by UUID in this world and skips
                // the lock if either is gone; store is still this world's store.
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> {
                        try {
                            Ref<EntityStore> cr = world.getEntityRef(catUuid);
                            Ref<EntityStore> or = world.getEntityRef(ownerUuid);
                            if (cr != null && cr.isValid() && or != null && or.isValid()) {
                                setLockedTargetByRef(cr, store, or);
                            }
                        } catch (Exception ignored) {}
                    });
                }, 500, TimeUnit.MILLISECONDS);
                // Max-HP aus der Config
                float hp = "Kitten".equals(cat.type) ? config.kittenMaxHealth : config.catMaxHealth;
                // Health is set by writing EntityStatValue's private max and value fields through
                // reflection, so both become hp, 1000 by default. Any reflection failure is
                // swallowed and the role's own health stays.
                if (healthStatIndex >= 0 && hp > 0) {
                    try {
                        EntityStatMap stats = store.getComponent(catRef, EntityStatMap.getComponentType());
                        if (stats != null) {
                            EntityStatValue hv = stats.get(healthStatIndex);
                            if (hv != null) {
                                Field fMax = EntityStatValue.class.getDeclaredField("max");
                                fMax.setAccessible(true);
                                Field fVal = EntityStatValue.class.getDeclaredField("value");
                                fVal.setAccessible(true);
                                fMax.setFloat(hv, hp);
                                fVal.setFloat(hv, hp);
                            }
                        }
                    } catch (Exception ignored) {}
                }
            } catch (Exception ignored) {}
        });
    }

    /**
     * Unlinks the cat straight away: the lookup maps and combat state are dropped, and entityUuid
     * and worldName are cleared before the queued removal has run. Only the first world holding
     * the entity gets a removal task. isActive is left alone; callers that dismiss a cat set it
     * false themselves.
     */
    private void despawnCatEntity(CatData cat) {
        if (cat.entityUuid == null) return;
        UUID id = cat.entityUuid;
        entityToOwner.remove(id);
        entityToCatId.remove(id);
        combatUntil.remove(cat.id);
        for (World world : Universe.get().getWorlds().values()) {
            Ref<EntityStore> ref = world.getEntityRef(id);
            if (ref != null && ref.isValid()) {
                // The ref is looked up again inside the task, because the one found above may no
                // longer be valid when the world runs it.
                world.execute(() -> {
                    try {
                        Ref<EntityStore> r = world.getEntityRef(id);
                        if (r != null && r.isValid()) world.getEntityStore().getStore().removeEntity(r, RemoveReason.REMOVE);
                    } catch (Exception ignored) {}
                });
                break;
            }
        }
        cat.entityUuid = null;
        cat.worldName = null;
    }

    // === Attachments & Variants ===
    private void setAttachmentSlot(Ref<EntityStore> ref, String slot, String target, Store<EntityStore> store) {
        // Replaces the NPC's model with one rebuilt from the same asset and scale. Its attachment
        // map is a copy with slot set to target, or with slot removed when target is null or
        // empty. The role's motion controllers are then updated with the new model's bounding box.
        // An entity with no model, no NPC component or an unknown asset is left unchanged.
        try {
            ModelComponent mc = store.getComponent(ref, ModelComponent.getComponentType());
            if (mc == null) return;
            NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType());
            if (npc == null) return;
            Model current = mc.getModel();
            if (current == null) return;
            float scale = current.getScale();
            ModelAsset asset = ModelAsset.getAssetMap().getAsset(current.getModelAssetId());
            if (asset == null) return;
            Map<String, String> attachments = current.getRandomAttachmentIds();
            Map<String, String> updated = attachments != null ? new HashMap<>(attachments) : new HashMap<>();
            if (target != null && !target.isEmpty()) updated.put(slot, target);
            else updated.remove(slot);
            Model newModel = Model.createScaledModel(asset, scale, updated);
            store.putComponent(ref, ModelComponent.getComponentType(), new ModelComponent(newModel));
            Role role = npc.getRole();
            if (role != null) role.updateMotionControllers(ref, newModel, newModel.getBoundingBox(), store);
        } catch (Exception ignored) {}
    }

    /**
     * The appearance name is type + "_" + variant, e.g. Cat and Amber give Cat_Amber. Null or
     * empty variants are skipped and failures are ignored.
     */
    private void applyVariant(Ref<EntityStore> ref, String type, String variant, Store<EntityStore> store) {
        if (variant == null || variant.isEmpty()) return;
        String appearance = type + "_" + variant;
        try { NPCEntity.setAppearance(ref, appearance, store); } catch (Exception ignored) {}
    }

    // === Follow ===
    private void setLockedTarget(Ref<EntityStore> catRef, Store<EntityStore> store, Ref<EntityStore> ownerRef) {
        // Stores the given ref (the owner, or an attacker when called from a damage system) under
        // the name LockedTarget and in slot 0 of the cat's MarkedEntitySupport. The combat branch
        // of the follow tick reads the named entry back as its attack target. A cat without that
        // component is skipped.
        try {
            MarkedEntitySupport mes = store.getComponent(catRef, MarkedEntitySupport.getComponentType());
            if (mes == null) return;
            mes.setMarkedEntity("LockedTarget", ownerRef);
            mes.setMarkedEntity(0, ownerRef);
        } catch (Exception ignored) {}
    }

    /**
     * Proceeds only if catRef is an NPC in this store.
     */
    private void setLockedTargetByRef(Ref<EntityStore> catRef, Store<EntityStore> store, Ref<EntityStore> ownerRef) {
        // Gleicher Store - NPC-Check
        try {
            NPCEntity npc = store.getComponent(catRef, NPCEntity.getComponentType());
            if (npc == null) return;
            setLockedTarget(catRef, store, ownerRef);
        } catch (Exception ignored) {}
    }

    /**
     * Clears both marks so the NPC holds no locked entity; startPreview uses this for preview
     * NPCs.
     */
    private void clearLockedTarget(Ref<EntityStore> catRef, Store<EntityStore> store) {
        try {
            NPCEntity npc = store.getComponent(catRef, NPCEntity.getComponentType());
            if (npc == null) return;
            MarkedEntitySupport mes = store.getComponent(catRef, MarkedEntitySupport.getComponentType());
            if (mes == null) return;
            mes.setMarkedEntity("LockedTarget", null);
            mes.setMarkedEntity(0, null);
        } catch (Exception ignored) {}
    }

    // === World / Helpers ===
    @Nullable
    private World findEntityWorld(UUID entityUuid) {
        // Scans every world for a valid ref to the UUID and returns the first world found. Null
        // means the entity exists nowhere, which the follow tick treats as the cat having
        // vanished.
        for (World world : Universe.get().getWorlds().values()) {
            Ref<EntityStore> ref = world.getEntityRef(entityUuid);
            if (ref != null && ref.isValid()) return world;
        }
        return null;
    }

    /**
     * Sends one 3D sound packet to every online player, whatever their distance. An index of -1
     * returns early, and a failed send to one player does not stop the rest.
     */
    private void playSoundAt(int soundIndex, Vector3d pos, float volume, float pitch) {
        if (soundIndex < 0) return;
        try {
            Position p = new Position(pos.x(), pos.y(), pos.z());
            PlaySoundEvent3D pkt = new PlaySoundEvent3D(soundIndex, SoundCategory.SFX, p, volume, pitch);
            for (PlayerRef pl : Universe.get().getPlayers()) { try { pl.getPacketHandler().writeNoCache(pkt); } catch (Exception ignored) {} }
        } catch (Exception ignored) {}
    }

    /**
     * Meow and hiss use a pitch in [0.95, 1.05); purr always uses 1.0.
     */
    private void playMeow(Vector3d p) { playSoundAt(meowSoundIndex, p, 4.0f, 0.95f + rng.nextFloat() * 0.1f); }
    private void playHiss(Vector3d p) { playSoundAt(hissSoundIndex, p, 3.5f, 0.95f + rng.nextFloat() * 0.1f); }
    private void playPurr(Vector3d p) { playSoundAt(purrSoundIndex, p, 3.0f, 1.0f); }

    // === TICKS ===
    private void processFollowTick() {
        // Makes one pass per follow interval over every cached player who is online. For each
        // spawned cat it queues a world task that first handles death and the low-health whine,
        // then either fights while combatUntil is in the future or follows the owner. now is taken
        // once here, so every queued task compares against the tick's start time.
        long now = System.currentTimeMillis();
        for (Map.Entry<UUID, PlayerData> e : playerDataCache.entrySet()) {
            UUID ownerUuid = e.getKey();
            PlayerData pd = e.getValue();
            PlayerRef player = Universe.get().getPlayer(ownerUuid);
            // Offline owners are skipped, so their cats get no follow, health or combat handling.
            if (player == null) continue;
            Ref<EntityStore> playerRef = player.getReference();
            if (playerRef == null || !playerRef.isValid()) continue;
            for (CatData d : pd.cats) {
                if (d.entityUuid == null) continue;
                World world = findEntityWorld(d.entityUuid);
                // A cat whose entity exists in no world is marked unspawned without a death
                // cooldown; isActive stays as it was.
                if (world == null) { d.entityUuid = null; d.worldName = null; continue; }
                final UUID catRefUuid = d.entityUuid;
                final String catId = d.id;
                world.execute(() -> {
                    try {
                        Store<EntityStore> store = world.getEntityStore().getStore();
                        Ref<EntityStore> catRef = world.getEntityRef(catRefUuid);
                        if (catRef == null || !catRef.isValid()) return;
                        // Health-check + low-health whine
                        if (healthStatIndex >= 0) {
                            EntityStatMap statMap = store.getComponent(catRef, EntityStatMap.getComponentType());
                            if (statMap != null) {
                                EntityStatValue hv = statMap.get(healthStatIndex);
                                if (hv != null) {
                                    float hp = hv.get();
                                    float maxHp = hv.getMax();
                                    // Death is handled 100 ms later on the scheduler thread, where
                                    // handleCatDeath despawns the cat and starts the cooldown; the
                                    // return skips combat and follow for this tick.
                                    if (hp <= 0) {
                                        // Katze tot: despawn
                                        HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> handleCatDeath(catId, ownerUuid, player), 100, TimeUnit.MILLISECONDS);
                                        return;
                                    }
                                    // Whines once when health drops below 20 % of max, e.g. under
                                    // 200 of 1000. whinedRecently holds the id for 60 s so the 2 s
                                    // tick does not repeat it.
                                    if (hp < maxHp * 0.2f && !whinedRecently.contains(catId)) {
                                        TransformComponent tc = store.getComponent(catRef, TransformComponent.getComponentType());
                                        if (tc != null) {
                                            playMeow(tc.getPosition());
                                            whinedRecently.add(catId);
                                            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> whinedRecently.remove(catId), 60, TimeUnit.SECONDS);
                                        }
                                    }
                                }
                            }
                        }
                        // Combat vs Follow
                        Long inCombat = combatUntil.get(catId);
                        // Expired combat entries are removed here. That removal is what lets the
                        // damage systems treat the next hit as a new fight with an opening hiss.
                        boolean combatActive = inCombat != null && inCombat > now;
                        if (inCombat != null && !combatActive) combatUntil.remove(catId);
                        if (combatActive) {
                            // Im Kampf: LockedTarget angreifen, sobald es in Reichweite ist
                            try {
                                NPCEntity npc = store.getComponent(catRef, NPCEntity.getComponentType());
                                if (npc == null || npc.getRole() == null) return;
                                MarkedEntitySupport mes = store.getComponent(catRef, MarkedEntitySupport.getComponentType());
                                if (mes == null) return;
                                // The target is whatever a damage system locked: whoever attacked
                                // the owner or the cat.
                                Ref<EntityStore> target = mes.getMarkedEntityRef("LockedTarget");
                                if (target == null || !target.isValid()) return;
                                // Spieler werden nicht angegriffen
                                if (store.getArchetype(target).contains(PlayerRef.getComponentType())) return;
                                TransformComponent catTr = store.getComponent(catRef, TransformComponent.getComponentType());
                                TransformComponent targetTr = store.getComponent(target, TransformComponent.getComponentType());
                                if (catTr == null || targetTr == null) return;
                                Vector3d cp = catTr.getPosition();
                                Vector3d tp = targetTr.getPosition();
                                double dx = cp.x() - tp.x(), dy = cp.y() - tp.y(), dz = cp.z() - tp.z();
                                // Straight 3D distance: offsets of 1.5, 0 and 2 give exactly 2.5,
                                // which is still inside the default attackRange of 2.5.
                                double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
                                Long lastAtk = lastAttackTime.get(catId);
                                // No lastAttackTime entry exists before the first hit, so a cat in
                                // range strikes on its first combat tick.
                                if (dist <= config.attackRange && (lastAtk == null || now - lastAtk >= config.attackIntervalMs)) {
                                    // Schaden je nach Typ (Katze oder Kitten)
                                    float atkDmg = config.catAttackDamage;
                                    // Looks up the cat's type by id in the owner's list; if the
                                    // cat is not found, the cat damage value stays.
                                    PlayerData ownerData = playerDataCache.get(ownerUuid);
                                    if (ownerData != null) {
                                        for (CatData c : ownerData.cats) {
                                            if (c.id.equals(catId)) {
                                                atkDmg = "Kitten".equals(c.type) ? config.kittenAttackDamage : config.catAttackDamage;
                                                break;
                                            }
                                        }
                                    }
                                    // The cat is the damage source, so if the target is itself a
                                    // tracked cat, CatSelfDefenseSystem sees a non-player attacker
                                    // and makes that cat fight back.
                                    store.invoke(target, new Damage(new Damage.EntitySource(catRef), DamageCause.PHYSICAL, atkDmg));
                                    lastAttackTime.put(catId, now);
                                    // Treffer-Partikel am Ziel fuer alle Spieler
                                    try {
                                        Position hitPos = new Position(tp.x(), tp.y() + 0.8, tp.z());
                                        // Impact particle 0.8 above the target's position, sent to
                                        // every online player.
                                        SpawnParticleSystem slashPkt = new SpawnParticleSystem("Impact_Sword_Basic", hitPos, null, 1.0f, null, 0.0f);
                                        for (PlayerRef pl : Universe.get().getPlayers()) { try { pl.getPacketHandler().writeNoCache(slashPkt); } catch (Exception ignored) {} }
                                    } catch (Exception ignored) {}
                                }
                            } catch (Exception ignored) {}
                            // Combat ticks skip the follow block, so the lock stays on the enemy
                            // until combat expires.
                            return;
                        }
                        // Follow
                        TransformComponent catTr = store.getComponent(catRef, TransformComponent.getComponentType());
                        TransformComponent ownerTr = store.getComponent(playerRef, TransformComponent.getComponentType());
                        if (catTr != null && ownerTr != null) {
                            Vector3d cp = catTr.getPosition();
                            Vector3d op = ownerTr.getPosition();
                            double dx = cp.x() - op.x(), dy = cp.y() - op.y(), dz = cp.z() - op.z();
                            // Teleports only when the cat is farther than followTeleportDistance,
                            // e.g. 60 blocks with the default of 50. The cat lands at a random
                            // angle 2 blocks from the owner, at the owner's height.
                            if (Math.sqrt(dx*dx + dy*dy + dz*dz) > config.followTeleportDistance) {
                                double angle = Math.random() * 2 * Math.PI;
                                catTr.setPosition(new Vector3d(op.x() + Math.cos(angle)*2, op.y(), op.z() + Math.sin(angle)*2));
                            }
                        }
                        // Locking the owner again on every non-combat tick is what turns a cat
                        // from its enemy back to its owner once combat ends.
                        setLockedTargetByRef(catRef, store, playerRef);
                    } catch (Exception ignored) {}
                });
            }
        }
    }

    /**
     * Runs on the scheduler thread. It finds the cat by id in the owner's cached list, despawns
     * it, starts the cooldown, tells the owner if one was passed, and saves. isActive stays true,
     * so once the cooldown has passed the cat returns on the next join.
     */
    private void handleCatDeath(String catId, UUID ownerUuid, PlayerRef owner) {
        PlayerData pd = playerDataCache.get(ownerUuid);
        if (pd == null) return;
        CatData cat = null;
        for (CatData cd : pd.cats) if (cd.id.equals(catId)) { cat = cd; break; }
        if (cat == null) return;
        String name = cat.name != null ? cat.name : cat.type;
        despawnCatEntity(cat);
        // 1000L keeps the product in long arithmetic; 300 s gives now + 300000 ms.
        cat.deathCooldownUntil = System.currentTimeMillis() + config.deathCooldownSeconds * 1000L;
        if (owner != null) { try { owner.sendMessage(Message.raw("Your cat " + name + " has fallen! Cooldown: " + config.deathCooldownSeconds + "s.")); } catch (Exception ignored) {} }
        savePlayerData(ownerUuid);
    }

    /**
     * Every 5 s, checks each spawned cat whose nextMeowAt has passed. For each, it queues a world
     * task that meows if any online player with a transform in that world's store is within
     * meowRange. nextMeowAt moves forward only after a meow, so a cat with nobody near is checked
     * again on the next 5 s pass.
     */
    private void processMeowTick() {
        long now = System.currentTimeMillis();
        for (PlayerData pd : playerDataCache.values()) {
            for (CatData d : pd.cats) {
                if (d.entityUuid == null) continue;
                Long next = nextMeowAt.get(d.id);
                if (next != null && next > now) continue;
                Long inCombat = combatUntil.get(d.id);
                // Cats in combat do not meow; processCombatHissTick plays hisses for them instead.
                if (inCombat != null && inCombat > now) continue;
                World world = findEntityWorld(d.entityUuid);
                if (world == null) continue;
                final UUID catUuid = d.entityUuid;
                final String catId = d.id;
                world.execute(() -> {
                    try {
                        Store<EntityStore> store = world.getEntityStore().getStore();
                        Ref<EntityStore> catRef = world.getEntityRef(catUuid);
                        if (catRef == null || !catRef.isValid()) return;
                        TransformComponent tc = store.getComponent(catRef, TransformComponent.getComponentType());
                        if (tc == null) return;
                        Vector3d pos = tc.getPosition();
                        // Irgendein Spieler innerhalb von meowRange?
                        boolean playerNear = false;
                        for (PlayerRef p : Universe.get().getPlayers()) {
                            Ref<EntityStore> pRef = p.getReference();
                            if (pRef == null || !pRef.isValid()) continue;
                            TransformComponent pTr = store.getComponent(pRef, TransformComponent.getComponentType());
                            if (pTr == null) continue;
                            Vector3d pp = pTr.getPosition();
                            double dx = pp.x() - pos.x(), dy = pp.y() - pos.y(), dz = pp.z() - pos.z();
                            // Compares squared distances to avoid a square root; with the default
                            // range this accepts players up to 16 blocks away.
                            if (dx*dx + dy*dy + dz*dz <= config.meowRange*config.meowRange) { playerNear = true; break; }
                        }
                        if (playerNear) {
                            playMeow(pos);
                            long rangeMs = config.meowIntervalMaxMs - config.meowIntervalMinMs;
                            // Example with the defaults: range 60000, so the delay is 90000 plus
                            // up to 59999, and the next meow comes 90 to 150 s later.
                            long delay = config.meowIntervalMinMs + rng.nextInt(Math.max(1, (int) rangeMs));
                            nextMeowAt.put(catId, System.currentTimeMillis() + delay);
                        }
                    } catch (Exception ignored) {}
                });
            }
        }
    }

    /**
     * Walks the combat entries that have not yet expired and whose next hiss time has passed. For
     * each it finds the matching cat across all cached players and queues a hiss and the next hiss
     * time on the cat's world. A cat with no nextCombatHissAt entry hisses on the first pass, so
     * the opening hiss from a damage system is usually followed by another within a second.
     */
    private void processCombatHissTick() {
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Long> e : combatUntil.entrySet()) {
            // An entry exactly at now still counts here; expired entries are left for the follow
            // tick to remove.
            if (e.getValue() < now) continue;
            String catId = e.getKey();
            Long next = nextCombatHissAt.get(catId);
            if (next != null && next > now) continue;
            for (PlayerData pd : playerDataCache.values()) {
                for (CatData d : pd.cats) {
                    if (!d.id.equals(catId)) continue;
                    if (d.entityUuid == null) continue;
                    World world = findEntityWorld(d.entityUuid);
                    if (world == null) continue;
                    final UUID catUuid = d.entityUuid;
                    world.execute(() -> {
                        try {
                            Store<EntityStore> store = world.getEntityStore().getStore();
                            Ref<EntityStore> catRef = world.getEntityRef(catUuid);
                            if (catRef == null || !catRef.isValid()) return;
                            TransformComponent tc = store.getComponent(catRef, TransformComponent.getComponentType());
                            if (tc != null) playHiss(tc.getPosition());
                            long rangeMs = config.combatHissIntervalMaxMs - config.combatHissIntervalMinMs;
                            long delay = config.combatHissIntervalMinMs + rng.nextInt(Math.max(1, (int) rangeMs));
                            nextCombatHissAt.put(catId, System.currentTimeMillis() + delay);
                        } catch (Exception ignored) {}
                    });
                    // Cat ids are random UUID strings, so the search in this player's list stops
                    // at the first match.
                    break;
                }
            }
        }
    }

    // === Player Lifecycle ===
    private void onPlayerJoin(AddPlayerToWorldEvent event) {
        // Loads or creates the joining player's record straight away. After 2 s it respawns cats
        // flagged isActive that have no entity and no running cooldown, up to maxCatsActive. Only
        // after that delay is the world holding the player found, by scanning every world for the
        // player's UUID.
        try {
            PlayerRef player = event.getHolder().getComponent(PlayerRef.getComponentType());
            if (player == null) return;
            UUID uuid = player.getUuid();
            PlayerData pd = loadPlayerData(uuid);
            pd.playerName = player.getUsername();
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                try {
                    PlayerRef p = Universe.get().getPlayer(uuid);
                    if (p == null) return;
                    int spawned = 0;
                    for (CatData d : pd.cats) {
                        if (d.entityUuid != null) continue;
                        if (!d.isActive) continue;
                        // Katze im Todes-Cooldown: nicht spawnen
                        if (d.deathCooldownUntil > 0 && System.currentTimeMillis() < d.deathCooldownUntil) continue;
                        if (spawned >= config.maxCatsActive) break;
                        // Find world containing owner
                        for (World world : Universe.get().getWorlds().values()) {
                            Ref<EntityStore> playerRef = world.getEntityRef(uuid);
                            if (playerRef != null && playerRef.isValid()) {
                                world.execute(() -> {
                                    try {
                                        Store<EntityStore> store = world.getEntityStore().getStore();
                                        spawnCatNpc(d, uuid, playerRef, world, store);
                                    } catch (Exception ignored) {}
                                });
                                break;
                            }
                        }
                        // spawned counts every cat that reaches this point, even when no world
                        // held the player, so the cap limits attempts rather than successful
                        // spawns.
                        spawned++;
                    }
                } catch (Exception ignored) {}
            }, 2, TimeUnit.SECONDS);
        } catch (Exception ignored) {}
    }

    /**
     * Despawns the leaving player's cats and saves. isActive is untouched, so the same cats return
     * on the next join, and the record stays in playerDataCache.
     */
    private void onPlayerDisconnect(PlayerDisconnectEvent event) {
        try {
            UUID uuid = event.getPlayerRef().getUuid();
            PlayerData pd = playerDataCache.get(uuid);
            if (pd == null) return;
            for (CatData d : pd.cats) {
                if (d.entityUuid != null) despawnCatEntity(d);
            }
            savePlayerData(uuid);
        } catch (Exception ignored) {}
    }

    // === Events ===
    public void handlePetOrFeed(Ref<EntityStore> interactor, Ref<EntityStore> catRef, Store<EntityStore> store) {
        // Entry point for the NPC action: interactor is the player and catRef the cat. Only
        // tracked cats (present in entityToCatId and entityToOwner) and only their owner get past
        // the checks. Raw meat in the active hotbar slot heals the cat by feedHealAmount, capped
        // at max, and uses up one item. An empty hand only shows hearts and purrs, and any other
        // held item does nothing.
        try {
            if (interactor == null || !interactor.isValid()) return;
            if (catRef == null || !catRef.isValid()) return;
            UUIDComponent uc = store.getComponent(catRef, UUIDComponent.getComponentType());
            if (uc == null) return;
            UUID catUuid = uc.getUuid();
            String catId = entityToCatId.get(catUuid);
            if (catId == null) return;
            UUID ownerUuid = entityToOwner.get(catUuid);
            if (ownerUuid == null) return;
            PlayerRef interactingPlayer = store.getComponent(interactor, PlayerRef.getComponentType());
            if (interactingPlayer == null) return;
            // Nur der Besitzer darf streicheln/füttern
            if (!ownerUuid.equals(interactingPlayer.getUuid())) return;
            Player playerComp = store.getComponent(interactor, Player.getComponentType());
            if (playerComp == null) return;
            Inventory inv = playerComp.getInventory();
            TransformComponent catTr = store.getComponent(catRef, TransformComponent.getComponentType());
            // Without a transform, the effects play at the origin.
            Vector3d catPos = catTr != null ? catTr.getPosition() : new Vector3d(0, 0, 0);
            ItemStack activeItem = inv != null ? inv.getActiveHotbarItem() : null;
            if (activeItem != null && !activeItem.isEmpty() && RAW_MEAT_ITEMS.contains(activeItem.getItemId())) {
                // Feed: raw meat - heal cat, consume 1
                try {
                    EntityStatMap statMap = store.getComponent(catRef, EntityStatMap.getComponentType());
                    if (statMap != null && healthStatIndex >= 0) {
                        EntityStatValue hv = statMap.get(healthStatIndex);
                        if (hv != null) {
                            float cur = hv.get(), max = hv.getMax();
                            // Example: 900 of 1000 plus 200 is capped at 1000. Only the value
                            // field changes; max stays.
                            float healed = Math.min(max, cur + config.feedHealAmount);
                            Field fVal = EntityStatValue.class.getDeclaredField("value");
                            fVal.setAccessible(true);
                            fVal.setFloat(hv, healed);
                        }
                    }
                } catch (Exception ignored) {}
                // Removes one item from the active hotbar slot; if that fails, the hearts and purr
                // still play.
                try { byte slot = inv.getActiveHotbarSlot(); inv.getHotbar().removeItemStackFromSlot(slot, 1); } catch (Exception ignored) {}
                spawnHearts(catPos);
                playPurr(catPos);
            } else if (activeItem == null || activeItem.isEmpty()) {
                // Pet with empty hand
                spawnHearts(catPos);
                playPurr(catPos);
            }
        } catch (Exception ignored) {}
    }

    // === COMMANDS ===
    public static class GcatCommand extends AbstractPlayerCommand {
        private final FenmenexCats plugin;

        /**
         * The root /gcat needs no permission; the OP-only subcommands check isOp themselves. Each
         * subcommand gets the plugin instance so it can reach its private state.
         */
        public GcatCommand(FenmenexCats plugin) {
            super("gcat", "Cat companions: spawn|list|come|sit|follow|name|remove|status");
            this.requireNoPermission();
            this.plugin = plugin;
            this.addSubCommand(new SpawnSub(plugin));
            this.addSubCommand(new SpawnPickSub(plugin));
            this.addSubCommand(new PreviewSub(plugin));
            this.addSubCommand(new VariantsSub(plugin));
            this.addSubCommand(new ListSub(plugin));
            this.addSubCommand(new ComeSub(plugin));
            this.addSubCommand(new CallSub(plugin));
            this.addSubCommand(new DismissSub(plugin));
            this.addSubCommand(new NameSub(plugin));
            this.addSubCommand(new RemoveSub(plugin));
            this.addSubCommand(new StatusSub(plugin));
        }

        /**
         * A bare /gcat opens the management page for the caller. With no Player component nothing
         * happens, and an exception becomes an error message.
         */
        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player, @Nonnull World world) {
            try {
                Player pl = store.getComponent(ref, Player.getComponentType());
                if (pl != null) pl.getPageManager().openCustomPage(ref, store,
                    new CatManagePage(player, plugin));
            } catch (Exception e) {
                ctx.sendMessage(Message.raw("Error opening cat UI!"));
            }
        }
    }

    /**
     * OP-only command that creates a cat with a random name and variant beside the caller. It
     * checks both caps, adds the record, queues the spawn and saves, in that order.
     */
    public static class SpawnSub extends AbstractPlayerCommand {
        private final FenmenexCats plugin;
        private final RequiredArg<String> typeArg;

        public SpawnSub(FenmenexCats plugin) {
            super("spawn", "(OP) Spawn a new cat: /gcat spawn <cat|kitten>");
            this.requireNoPermission();
            this.plugin = plugin;
            this.typeArg = this.withRequiredArg("type", "cat or kitten", ArgTypes.STRING);
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player, @Nonnull World world) {
            if (!plugin.isOp(player)) { ctx.sendMessage(Message.raw("This command is OP-only. Craft a Cat Spawner Block to get cats.")); return; }
            String input = typeArg.get(ctx).toLowerCase(Locale.ROOT);
            String type;
            // Matching is by prefix after lower-casing: kitty or KIT gives Kitten, cats gives Cat,
            // and anything else prints the usage line.
            if (input.startsWith("kit")) type = "Kitten";
            else if (input.startsWith("cat")) type = "Cat";
            else { ctx.sendMessage(Message.raw("Usage: /gcat spawn <cat|kitten>")); return; }
            UUID playerUuid = player.getUuid();
            PlayerData pd = plugin.loadPlayerData(playerUuid);
            pd.playerName = player.getUsername();
            // Both caps are checked before anything is created. The active check counts live
            // entities, so a cat whose spawn is still queued does not count yet.
            if (pd.cats.size() >= plugin.config.maxCatsOwned) { ctx.sendMessage(Message.raw("You already own " + plugin.config.maxCatsOwned + " cats (max).")); return; }
            if (plugin.countActive(pd) >= plugin.config.maxCatsActive) { ctx.sendMessage(Message.raw("Max " + plugin.config.maxCatsActive + " cats active at once.")); return; }
            CatData cat = new CatData();
            cat.id = UUID.randomUUID().toString();
            cat.name = plugin.randomCatName(type, pd);
            cat.type = type;
            cat.variant = plugin.randomVariantFor(type);
            cat.isActive = true;
            cat.spawnedAt = System.currentTimeMillis();
            pd.cats.add(cat);
            // The record is added before the spawn, so a failed spawn still leaves the cat owned
            // with a null entityUuid, and the save below writes it.
            plugin.spawnCatNpc(cat, playerUuid, ref, world, store);
            plugin.savePlayerData(playerUuid);
            // shortId shows the first 8 characters of the UUID, a prefix that findCat accepts in
            // call, dismiss, name and remove.
            ctx.sendMessage(Message.raw("Your new " + type + " '" + cat.name + "' (" + cat.variant + ") has appeared. [" + plugin.shortId(cat.id) + "]"));
        }
    }

    /**
     * Same flow as SpawnSub, but the variant must name an entry in the chosen type's list,
     * ignoring case; the spelling from the list is what gets stored.
     */
    public static class SpawnPickSub extends AbstractPlayerCommand {
        private final FenmenexCats plugin;
        private final RequiredArg<String> typeArg;
        private final RequiredArg<String> variantArg;

        public SpawnPickSub(FenmenexCats plugin) {
            super("spawnpick", "(OP) Spawn specific variant: /gcat spawnpick <cat|kitten> <variant>");
            this.requireNoPermission();
            this.plugin = plugin;
            this.typeArg = this.withRequiredArg("type", "cat or kitten", ArgTypes.STRING);
            this.variantArg = this.withRequiredArg("variant", "variant name (see /gcat variants)", ArgTypes.STRING);
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player, @Nonnull World world) {
            if (!plugin.isOp(player)) { ctx.sendMessage(Message.raw("OP-only.")); return; }
            String input = typeArg.get(ctx).toLowerCase(Locale.ROOT);
            String requestedVariant = variantArg.get(ctx);
            String type; String[] validVariants;
            if (input.startsWith("kit")) { type = "Kitten"; validVariants = KITTEN_VARIANTS; }
            else if (input.startsWith("cat")) { type = "Cat"; validVariants = CAT_COATS; }
            else { ctx.sendMessage(Message.raw("Usage: /gcat spawnpick <cat|kitten> <variant>")); return; }
            String variant = null;
            // Example: "mahogany" with type cat resolves to "Mahogany" from CAT_COATS.
            for (String v : validVariants) if (v.equalsIgnoreCase(requestedVariant)) { variant = v; break; }
            if (variant == null) { ctx.sendMessage(Message.raw("Unknown variant '" + requestedVariant + "'. Use /gcat variants for list.")); return; }
            UUID playerUuid = player.getUuid();
            PlayerData pd = plugin.loadPlayerData(playerUuid);
            pd.playerName = player.getUsername();
            if (pd.cats.size() >= plugin.config.maxCatsOwned) { ctx.sendMessage(Message.raw("Max cats owned (" + plugin.config.maxCatsOwned + ").")); return; }
            if (plugin.countActive(pd) >= plugin.config.maxCatsActive) { ctx.sendMessage(Message.raw("Max " + plugin.config.maxCatsActive + " cats active.")); return; }
            CatData cat = new CatData();
            cat.id = UUID.randomUUID().toString();
            cat.name = plugin.randomCatName(type, pd);
            cat.type = type;
            cat.variant = variant;
            cat.isActive = true;
            cat.spawnedAt = System.currentTimeMillis();
            pd.cats.add(cat);
            plugin.spawnCatNpc(cat, playerUuid, ref, world, store);
            plugin.savePlayerData(playerUuid);
            ctx.sendMessage(Message.raw("Spawned " + type + " '" + cat.name + "' (" + variant + ") [" + plugin.shortId(cat.id) + "]"));
        }
    }

    /**
     * Prints both variant lists with their sizes, 11 and 10; any player may run it.
     */
    public static class VariantsSub extends AbstractPlayerCommand {
        private final FenmenexCats plugin;

        public VariantsSub(FenmenexCats plugin) {
            super("variants", "List all color variants");
            this.requireNoPermission();
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player, @Nonnull World world) {
            ctx.sendMessage(Message.raw("Cat variants (" + CAT_COATS.length + "):"));
            ctx.sendMessage(Message.raw("  " + String.join(", ", CAT_COATS)));
            ctx.sendMessage(Message.raw("Kitten variants (" + KITTEN_VARIANTS.length + "):"));
            ctx.sendMessage(Message.raw("  " + String.join(", ", KITTEN_VARIANTS)));
            ctx.sendMessage(Message.raw("Use: /gcat spawnpick <cat|kitten> <variant> (OP)"));
        }
    }

    /**
     * OP toggle: if the caller already has a preview entry it is cleared, otherwise a new preview
     * starts.
     */
    public static class PreviewSub extends AbstractPlayerCommand {
        private final FenmenexCats plugin;

        public PreviewSub(FenmenexCats plugin) {
            super("preview", "(OP) Spawn all variants around you to compare. Toggle off to clear.");
            this.requireNoPermission();
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player, @Nonnull World world) {
            if (!plugin.isOp(player)) { ctx.sendMessage(Message.raw("OP-only.")); return; }
            UUID uuid = player.getUuid();
            if (plugin.previewEntities.containsKey(uuid)) { plugin.clearPreview(uuid); ctx.sendMessage(Message.raw("Preview cleared.")); return; }
            plugin.startPreview(uuid, ref, world, store, ctx);
        }
    }

    /**
     * Lists the caller's cats with a status chosen in this order: a live entity reads active, a
     * running cooldown shows the seconds left, otherwise isActive true reads offline and false
     * reads resting.
     */
    public static class ListSub extends AbstractPlayerCommand {
        private final FenmenexCats plugin;
        public ListSub(FenmenexCats plugin) { super("list", "List your cats"); this.requireNoPermission(); this.plugin = plugin; }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player, @Nonnull World world) {
            UUID playerUuid = player.getUuid();
            PlayerData pd = plugin.loadPlayerData(playerUuid);
            if (pd.cats.isEmpty()) { ctx.sendMessage(Message.raw("You have no cats. Craft a Cat Spawner Block or ask an OP.")); return; }
            ctx.sendMessage(Message.raw("Your cats (" + pd.cats.size() + "/" + plugin.config.maxCatsOwned + ", active " + plugin.countActive(pd) + "/" + plugin.config.maxCatsActive + "):"));
            for (CatData cd : pd.cats) {
                // Example: 45500 ms left prints "respawn in 45s", since integer division drops the
                // remainder.
                String status;
                if (cd.entityUuid != null) status = "active";
                else if (cd.deathCooldownUntil > System.currentTimeMillis()) status = "respawn in " + ((cd.deathCooldownUntil - System.currentTimeMillis()) / 1000) + "s";
                else status = cd.isActive ? "offline" : "resting";
                String n = cd.name != null ? cd.name : "unnamed";
                String v = cd.variant != null ? cd.variant : "default";
                ctx.sendMessage(Message.raw("  [" + plugin.shortId(cd.id) + "] " + n + " (" + cd.type + "/" + v + ") - " + status));
            }
        }
    }

    /**
     * Teleports each spawned cat to its fixed spot 2 blocks from the caller and locks the caller
     * as its target again. moved counts queued moves, so the count is reported before any move has
     * run.
     */
    public static class ComeSub extends AbstractPlayerCommand {
        private final FenmenexCats plugin;
        public ComeSub(FenmenexCats plugin) { super("come", "Teleport all your cats to you"); this.requireNoPermission(); this.plugin = plugin; }

        @SuppressWarnings("deprecation")
        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player, @Nonnull World world) {
            UUID playerUuid = player.getUuid();
            PlayerData pd = plugin.loadPlayerData(playerUuid);
            TransformComponent ownerTr = store.getComponent(ref, TransformComponent.getComponentType());
            if (ownerTr == null) return;
            Vector3d ownerPos = ownerTr.getPosition();
            int moved = 0;
            for (CatData cd : pd.cats) {
                if (cd.entityUuid == null) continue;
                World catWorld = plugin.findEntityWorld(cd.entityUuid);
                if (catWorld == null) continue;
                final UUID catUuid = cd.entityUuid;
                final String catId = cd.id;
                catWorld.execute(() -> {
                    try {
                        Ref<EntityStore> cRef = catWorld.getEntityRef(catUuid);
                        if (cRef == null || !cRef.isValid()) return;
                        Store<EntityStore> eStore = catWorld.getEntityStore().getStore();
                        TransformComponent catTr = eStore.getComponent(cRef, TransformComponent.getComponentType());
                        if (catTr != null) {
                            // Uses the same hash angle as the default spawn, so a cat always lands
                            // in the same spot relative to its owner.
                            double angle = Math.toRadians((catId.hashCode() & 0x7FFFFFFF) % 360);
                            catTr.setPosition(new Vector3d(ownerPos.x() + Math.cos(angle)*2, ownerPos.y(), ownerPos.z() + Math.sin(angle)*2));
                        }
                        plugin.setLockedTargetByRef(cRef, eStore, ref);
                    } catch (Exception ignored) {}
                });
                moved++;
            }
            plugin.savePlayerData(playerUuid);
            ctx.sendMessage(Message.raw(moved + " cat(s) came to you."));
        }
    }

    /**
     * Thin wrapper that passes the argument to callCat.
     */
    public static class CallSub extends AbstractPlayerCommand {
        private final FenmenexCats plugin; private final RequiredArg<String> idArg;
        public CallSub(FenmenexCats plugin) { super("call", "Call a dismissed cat back: /gcat call <id|name>"); this.requireNoPermission(); this.plugin = plugin; this.idArg = this.withRequiredArg("id", "cat id/name", ArgTypes.STRING); }
        @Override protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player, @Nonnull World world) { plugin.callCat(ctx, store, ref, player, world, idArg.get(ctx)); }
    }

    /**
     * Thin wrapper that passes the argument to dismissCat.
     */
    public static class DismissSub extends AbstractPlayerCommand {
        private final FenmenexCats plugin; private final RequiredArg<String> idArg;
        public DismissSub(FenmenexCats plugin) { super("dismiss", "Dismiss (despawn) a cat: /gcat dismiss <id|name>"); this.requireNoPermission(); this.plugin = plugin; this.idArg = this.withRequiredArg("id", "cat id/name", ArgTypes.STRING); }
        @Override protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player, @Nonnull World world) { plugin.dismissCat(ctx, player, idArg.get(ctx)); }
    }

    /**
     * Checks in this order: the cat exists, is not already spawned, has no running cooldown, and
     * the active cap has room. It then sets isActive, queues the spawn near the caller in the
     * command's world, and saves.
     */
    private void callCat(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref, PlayerRef player, World world, String idOrName) {
        UUID uuid = player.getUuid();
        PlayerData pd = loadPlayerData(uuid);
        CatData cat = findCat(pd, idOrName);
        if (cat == null) { ctx.sendMessage(Message.raw("Cat not found: " + idOrName)); return; }
        if (cat.entityUuid != null) { ctx.sendMessage(Message.raw(cat.name + " is already active.")); return; }
        if (cat.deathCooldownUntil > System.currentTimeMillis()) { long rem = (cat.deathCooldownUntil - System.currentTimeMillis()) / 1000; ctx.sendMessage(Message.raw(cat.name + " is recovering (" + rem + "s).")); return; }
        if (countActive(pd) >= config.maxCatsActive) { ctx.sendMessage(Message.raw("Max " + config.maxCatsActive + " cats active. Dismiss one first.")); return; }
        cat.isActive = true;
        spawnCatNpc(cat, uuid, ref, world, store);
        savePlayerData(uuid);
        ctx.sendMessage(Message.raw(cat.name + " called!"));
    }

    /**
     * Despawns a live cat and clears isActive, so onPlayerJoin will not bring it back until it is
     * called again.
     */
    private void dismissCat(CommandContext ctx, PlayerRef player, String idOrName) {
        UUID uuid = player.getUuid();
        PlayerData pd = loadPlayerData(uuid);
        CatData cat = findCat(pd, idOrName);
        if (cat == null) { ctx.sendMessage(Message.raw("Cat not found: " + idOrName)); return; }
        if (cat.entityUuid == null) { ctx.sendMessage(Message.raw(cat.name + " is not active.")); return; }
        despawnCatEntity(cat);
        cat.isActive = false;
        savePlayerData(uuid);
        ctx.sendMessage(Message.raw(cat.name + " dismissed."));
    }

    /**
     * Renames whatever cat the query resolves to; the new name is stored exactly as given.
     */
    public static class NameSub extends AbstractPlayerCommand {
        private final FenmenexCats plugin;
        private final RequiredArg<String> idArg;
        private final RequiredArg<String> nameArg;

        public NameSub(FenmenexCats plugin) {
            super("name", "Rename: /gcat name <id|name> <new name>");
            this.requireNoPermission();
            this.plugin = plugin;
            this.idArg = this.withRequiredArg("id", "cat id/name", ArgTypes.STRING);
            this.nameArg = this.withRequiredArg("new_name", "new name", ArgTypes.STRING);
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player, @Nonnull World world) {
            String input = idArg.get(ctx);
            String newName = nameArg.get(ctx);
            UUID uuid = player.getUuid();
            PlayerData pd = plugin.loadPlayerData(uuid);
            CatData cat = plugin.findCat(pd, input);
            if (cat == null) { ctx.sendMessage(Message.raw("Cat not found: " + input)); return; }
            String old = cat.name;
            // Names are not checked for uniqueness. With duplicates, findCat returns the first cat
            // in list order.
            cat.name = newName;
            plugin.savePlayerData(uuid);
            ctx.sendMessage(Message.raw("Renamed " + (old != null ? old : "cat") + " to '" + newName + "'."));
        }
    }

    /**
     * Releases a cat: despawns its entity, removes the record and saves. The list removal matches
     * this exact object, since CatData keeps Object's equals.
     */
    public static class RemoveSub extends AbstractPlayerCommand {
        private final FenmenexCats plugin;
        private final RequiredArg<String> idArg;

        public RemoveSub(FenmenexCats plugin) {
            super("remove", "Remove: /gcat remove <id|name>");
            this.requireNoPermission();
            this.plugin = plugin;
            this.idArg = this.withRequiredArg("id", "cat id/name", ArgTypes.STRING);
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player, @Nonnull World world) {
            String input = idArg.get(ctx);
            UUID uuid = player.getUuid();
            PlayerData pd = plugin.loadPlayerData(uuid);
            CatData cat = plugin.findCat(pd, input);
            if (cat == null) { ctx.sendMessage(Message.raw("Cat not found: " + input)); return; }
            String n = cat.name != null ? cat.name : cat.type;
            plugin.despawnCatEntity(cat);
            pd.cats.remove(cat);
            plugin.savePlayerData(uuid);
            ctx.sendMessage(Message.raw(n + " has been released."));
        }
    }

    /**
     * Summarises cached players, which includes players who went offline since startup, and
     * compares cats with a live entity against all cached cats.
     */
    public static class StatusSub extends AbstractPlayerCommand {
        private final FenmenexCats plugin;
        public StatusSub(FenmenexCats plugin) { super("status", "Plugin status"); this.requireNoPermission(); this.plugin = plugin; }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player, @Nonnull World world) {
            int playerCount = plugin.playerDataCache.size();
            int totalCats = 0, activeCats = 0;
            for (PlayerData pd : plugin.playerDataCache.values()) { totalCats += pd.cats.size(); for (CatData d : pd.cats) if (d.entityUuid != null) activeCats++; }
            ctx.sendMessage(Message.raw("FenmenexCats v2.0.0 - " + playerCount + " players, " + activeCats + "/" + totalCats + " cats active."));
        }
    }

    // === SYSTEMS ===
    public class CatDefendSystem extends EntityEventSystem<EntityStore, Damage> {
        /**
         * Reacts to damage dealt to a player by a non-player entity. Every spawned cat of that
         * player enters combat for combatTimeoutSeconds. Each cat found in the damaged player's
         * world locks onto the attacker, and hisses if it was not already marked as in combat.
         */
        public CatDefendSystem() { super(Damage.class); }
        @Override public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commands, @Nonnull Damage event) {
            PlayerRef player = chunk.getComponent(index, PlayerRef.getComponentType());
            if (player == null) return;
            Damage.Source dmgSrc = event.getSource();
            if (!(dmgSrc instanceof Damage.EntitySource)) return;
            Ref<EntityStore> attacker = ((Damage.EntitySource) dmgSrc).getRef();
            if (attacker == null || !attacker.isValid()) return;
            PlayerRef atkPlayer = store.getComponent(attacker, PlayerRef.getComponentType());
            if (atkPlayer != null) return;
            UUID oid = player.getUuid();
            PlayerData pd = playerDataCache.get(oid);
            if (pd == null) return;
            World world = store.getExternalData().getWorld();
            if (world == null) return;
            // All of the player's cats get the same end time, e.g. now + 10000 ms by default; each
            // new hit moves it later.
            long combatEnd = System.currentTimeMillis() + (config.combatTimeoutSeconds * 1000L);
            for (CatData cd : pd.cats) {
                if (cd.entityUuid == null) continue;
                boolean wasInCombat = combatUntil.containsKey(cd.id);
                combatUntil.put(cd.id, combatEnd);
                // Only the damaged player's world is searched, so a cat in another world gets the
                // combat time but no new target.
                Ref<EntityStore> catRef = world.getEntityRef(cd.entityUuid);
                if (catRef != null && catRef.isValid()) {
                    setLockedTargetByRef(catRef, store, attacker);
                    if (!wasInCombat) {
                        TransformComponent catTr = store.getComponent(catRef, TransformComponent.getComponentType());
                        if (catTr != null) playHiss(catTr.getPosition());
                    }
                }
            }
        }
        @Nullable @Override public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull @Override public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
        @Nullable @Override public SystemGroup<EntityStore> getGroup() { return DamageModule.get().getFilterDamageGroup(); }
    }

    public class CatSelfDefenseSystem extends EntityEventSystem<EntityStore, Damage> {
        /**
         * Reacts to damage dealt to a tracked cat, found through entityToCatId, by a non-player
         * entity. It renews that cat's combat end time and locks the attacker, hissing only when
         * no combat entry existed.
         */
        public CatSelfDefenseSystem() { super(Damage.class); }
        @Override public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commands, @Nonnull Damage event) {
            UUIDComponent uc = chunk.getComponent(index, UUIDComponent.getComponentType());
            if (uc == null) return;
            UUID catUuid = uc.getUuid();
            String catId = entityToCatId.get(catUuid);
            if (catId == null) return;
            Damage.Source dmgSrc = event.getSource();
            if (!(dmgSrc instanceof Damage.EntitySource)) return;
            Ref<EntityStore> attacker = ((Damage.EntitySource) dmgSrc).getRef();
            if (attacker == null || !attacker.isValid()) return;
            PlayerRef atkPlayer = store.getComponent(attacker, PlayerRef.getComponentType());
            // Hits from players, including the owner's petting swings, never start combat.
            if (atkPlayer != null) return;
            boolean wasInCombat = combatUntil.containsKey(catId);
            combatUntil.put(catId, System.currentTimeMillis() + (config.combatTimeoutSeconds * 1000L));
            Ref<EntityStore> catRef = chunk.getReferenceTo(index);
            if (catRef != null && catRef.isValid()) {
                setLockedTargetByRef(catRef, store, attacker);
                if (!wasInCombat) {
                    TransformComponent catTr = chunk.getComponent(index, TransformComponent.getComponentType());
                    if (catTr != null) playHiss(catTr.getPosition());
                }
            }
        }
        @Nullable @Override public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull @Override public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
        @Nullable @Override public SystemGroup<EntityStore> getGroup() { return DamageModule.get().getFilterDamageGroup(); }
    }

    public class CatInteractSystem extends EntityEventSystem<EntityStore, Damage> {
        /**
         * Turns an owner's hit on one of their own cats into petting or feeding. The role name
         * must be one of the two cat roles, and the attacker must be a player whose cached cats
         * include this entity UUID. The damage is then cancelled and set to zero before anything
         * else; hits by other players pass through unchanged.
         */
        public CatInteractSystem() { super(Damage.class); }
        @Override public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commands, @Nonnull Damage event) {
            NPCEntity npc = chunk.getComponent(index, NPCEntity.getComponentType());
            if (npc == null) return;
            String roleName = npc.getRoleName();
            if (roleName == null) return;
            if (!CAT_ROLE.equals(roleName) && !KITTEN_ROLE.equals(roleName)) return;
            Damage.Source dmgSrc = event.getSource();
            if (!(dmgSrc instanceof Damage.EntitySource)) return;
            Ref<EntityStore> attacker = ((Damage.EntitySource) dmgSrc).getRef();
            if (attacker == null || !attacker.isValid()) return;
            PlayerRef player = store.getComponent(attacker, PlayerRef.getComponentType());
            if (player == null) return;
            UUIDComponent uc = chunk.getComponent(index, UUIDComponent.getComponentType());
            UUID catUuid = uc != null ? uc.getUuid() : null;
            UUID interactingUuid = player.getUuid();
            PlayerData pd = playerDataCache.get(interactingUuid);
            boolean isOwner = false;
            if (pd != null && catUuid != null) {
                // Ownership is proven by the player's own records, not by entityToOwner.
                for (CatData d : pd.cats) if (catUuid.equals(d.entityUuid)) { isOwner = true; break; }
            }
            if (!isOwner) return;
            // Cancelling comes first, so a cat hit while the owner holds a non-meat item takes no
            // damage even though no petting follows.
            event.setCancelled(true);
            event.setAmount(0f);
            Player playerComp = store.getComponent(attacker, Player.getComponentType());
            if (playerComp == null) return;
            Inventory inv = playerComp.getInventory();
            if (inv == null) return;
            ItemStack active = inv.getActiveHotbarItem();
            World world = store.getExternalData().getWorld();
            if (world == null) return;
            TransformComponent catTr = chunk.getComponent(index, TransformComponent.getComponentType());
            Vector3d catPos = catTr != null ? catTr.getPosition() : new Vector3d(0, 0, 0);
            // Same feed and pet rules as handlePetOrFeed, but the stat map and transform are read
            // from the chunk.
            if (active != null && !active.isEmpty() && RAW_MEAT_ITEMS.contains(active.getItemId())) {
                try {
                    EntityStatMap statMap = chunk.getComponent(index, EntityStatMap.getComponentType());
                    if (statMap != null && healthStatIndex >= 0) {
                        EntityStatValue hv = statMap.get(healthStatIndex);
                        if (hv != null) {
                            float cur = hv.get(), max = hv.getMax();
                            float healed = Math.min(max, cur + config.feedHealAmount);
                            Field fVal = EntityStatValue.class.getDeclaredField("value");
                            fVal.setAccessible(true);
                            fVal.setFloat(hv, healed);
                        }
                    }
                } catch (Exception ignored) {}
                try { byte slot = inv.getActiveHotbarSlot(); inv.getHotbar().removeItemStackFromSlot(slot, 1); } catch (Exception ignored) {}
                spawnHearts(catPos);
                playPurr(catPos);
            } else if (active == null || active.isEmpty()) {
                spawnHearts(catPos);
                playPurr(catPos);
            }
        }
        @Nullable @Override public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull @Override public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
        @Nullable @Override public SystemGroup<EntityStore> getGroup() { return DamageModule.get().getFilterDamageGroup(); }
    }

    // === UI ===
    private static String escapeUI(String s) { if (s == null) return ""; return s.replace("\"", "\\\""); }

    /**
     * Payload of a page button: Action names the operation and Index the card position, both sent
     * as strings. Index is parsed with Integer.parseInt when decoded, and the fields start as come
     * and 0.
     */
    public static class CatEventData {
        public static final BuilderCodec<CatEventData> CODEC = BuilderCodec.<CatEventData>builder(CatEventData.class, CatEventData::new)
            .append(new KeyedCodec<>("Action", Codec.STRING), (d, v) -> d.action = v, d -> d.action).add()
            .append(new KeyedCodec<>("Index", Codec.STRING), (d, v) -> d.index = Integer.parseInt(v), d -> String.valueOf(d.index)).add()
            .build();
        private String action = "come";
        private int index = 0;
    }

    /**
     * Interactive page for one player. build draws one card per cat in list order and binds each
     * button to an action and that card's index. handleDataEvent carries out the action, then
     * reopenPage rebuilds the whole page 200 ms later so the view shows the new state.
     */
    public static class CatManagePage extends InteractiveCustomUIPage<CatEventData> {
        private final FenmenexCats plugin;
        private final PlayerRef playerRef;
        private final UUID playerUuid;

        public CatManagePage(PlayerRef player, FenmenexCats plugin) {
            super(player, CustomPageLifetime.CanDismiss, CatEventData.CODEC);
            this.plugin = plugin;
            this.playerRef = player;
            this.playerUuid = player.getUuid();
        }

        @Override
        public void build(Ref<EntityStore> ref, UICommandBuilder c, UIEventBuilder e, Store<EntityStore> store) {
            // Builds from the cached record each time, so counts and statuses are current as of
            // this build.
            PlayerData pd = plugin.loadPlayerData(playerUuid);
            long active = plugin.countActive(pd);
            boolean op = plugin.isOp(playerRef);
            c.append("Pages/CatPage.ui");
            c.set("#PageTitle.Text", "My Cats  (" + pd.cats.size() + "/" + plugin.config.maxCatsOwned + "  |  Active: " + active + "/" + plugin.config.maxCatsActive + ")");
            c.clear("#OpBar");
            // Spawn buttons appear only for OPs, and handleDataEvent checks isOp again when they
            // fire.
            if (op) {
                c.appendInline("#OpBar", "Group #SpawnCatSlot { FlexWeight: 1; Padding: (Right: 4); }");
                c.appendInline("#OpBar", "Group #SpawnKittenSlot { FlexWeight: 1; Padding: (Left: 4); }");
                c.append("#OpBar #SpawnCatSlot", "Pages/BasicTextButton.ui");
                c.set("#OpBar #SpawnCatSlot[0].TextSpans", Message.raw("+ Spawn Cat (OP)").color(java.awt.Color.getHSBColor(0.33f, 0.60f, 1.0f)));
                e.addEventBinding(CustomUIEventBindingType.Activating, "#OpBar #SpawnCatSlot[0]", EventData.of("Action", "spawn_cat").append("Index", "0"), false);
                c.append("#OpBar #SpawnKittenSlot", "Pages/BasicTextButton.ui");
                c.set("#OpBar #SpawnKittenSlot[0].TextSpans", Message.raw("+ Spawn Kitten (OP)").color(java.awt.Color.getHSBColor(0.08f, 0.60f, 1.0f)));
                e.addEventBinding(CustomUIEventBindingType.Activating, "#OpBar #SpawnKittenSlot[0]", EventData.of("Action", "spawn_kitten").append("Index", "0"), false);
            }
            c.clear("#CatGrid");
            if (pd.cats.isEmpty()) {
                c.appendInline("#CatGrid", "Group #EmptyMsg { Anchor: (Height: 60); LayoutMode: CenterMiddle; Label { Style: (FontSize: 14, TextColor: #7caacc, HorizontalAlignment: Center, VerticalAlignment: Center); Text: \"No cats yet. Place a Cat Spawner Block.\"; } }");
                return;
            }
            // The card appended at step i becomes #CatGrid[i], so base selects the card just
            // added.
            for (int i = 0; i < pd.cats.size(); i++) {
                CatData cd = pd.cats.get(i);
                String base = "#CatGrid[" + i + "]";
                c.append("#CatGrid", "Pages/CatCard.ui");
                String n = cd.name != null ? cd.name : "unnamed";
                c.set(base + " #Name.Text", escapeUI(n));
                String v = cd.variant != null ? cd.variant.replace("_", " ") : "default";
                c.set(base + " #TypeLabel.Text", escapeUI(cd.type + " - " + v));
                boolean isActive = cd.entityUuid != null;
                boolean onCooldown = cd.deathCooldownUntil > System.currentTimeMillis();
                String statusText; String statusColor;
                if (isActive) { statusText = "ACTIVE"; statusColor = "#4ade80"; }
                else if (onCooldown) { long rem = (cd.deathCooldownUntil - System.currentTimeMillis()) / 1000; statusText = "RESPAWN in " + rem + "s"; statusColor = "#ef4444"; }
                else { statusText = "DISMISSED"; statusColor = "#facc15"; }
                c.set(base + " #StatusLabel.Text", statusText);
                c.set(base + " #StatusLabel.Style.TextColor", statusColor);
                if (isActive) {
                    c.append(base + " #ComeBtnSlot", "Pages/BasicTextButton.ui");
                    c.set(base + " #ComeBtnSlot[0].TextSpans", Message.raw("Come").color(java.awt.Color.CYAN));
                    e.addEventBinding(CustomUIEventBindingType.Activating, base + " #ComeBtnSlot[0]", EventData.of("Action", "come").append("Index", String.valueOf(i)), false);
                    c.append(base + " #ModeBtnSlot", "Pages/BasicTextButton.ui");
                    c.set(base + " #ModeBtnSlot[0].TextSpans", Message.raw("Dismiss").color(java.awt.Color.WHITE));
                    e.addEventBinding(CustomUIEventBindingType.Activating, base + " #ModeBtnSlot[0]", EventData.of("Action", "dismiss").append("Index", String.valueOf(i)), false);
                } else {
                    c.append(base + " #ComeBtnSlot", "Pages/BasicTextButton.ui");
                    c.set(base + " #ComeBtnSlot[0].TextSpans", Message.raw("-").color(java.awt.Color.GRAY));
                    long activeCount = plugin.countActive(pd);
                    // Call is bound only when no cooldown is running and the active cap has room;
                    // otherwise the label says why and no event is bound.
                    boolean canCall = !onCooldown && activeCount < plugin.config.maxCatsActive;
                    c.append(base + " #ModeBtnSlot", "Pages/BasicTextButton.ui");
                    if (canCall) { c.set(base + " #ModeBtnSlot[0].TextSpans", Message.raw("Call").color(java.awt.Color.GREEN)); e.addEventBinding(CustomUIEventBindingType.Activating, base + " #ModeBtnSlot[0]", EventData.of("Action", "call").append("Index", String.valueOf(i)), false); }
                    else if (onCooldown) { c.set(base + " #ModeBtnSlot[0].TextSpans", Message.raw("Cooldown").color(java.awt.Color.GRAY)); }
                    else { c.set(base + " #ModeBtnSlot[0].TextSpans", Message.raw("Max Active").color(java.awt.Color.GRAY)); }
                }
                c.append(base + " #ReleaseBtnSlot", "Pages/BasicTextButton.ui");
                c.set(base + " #ReleaseBtnSlot[0].TextSpans", Message.raw("Release").color(java.awt.Color.getHSBColor(0.0f, 0.50f, 1.0f)));
                e.addEventBinding(CustomUIEventBindingType.Activating, base + " #ReleaseBtnSlot[0]", EventData.of("Action", "release").append("Index", String.valueOf(i)), false);
            }
        }

        @Override
        public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, CatEventData data) {
            // Every branch ends in reopenPage, rejected actions included. catIdx is the position
            // from the last build, resolved against the list as it is now.
            PlayerData pd = plugin.loadPlayerData(playerUuid);
            String action = data.action;
            int catIdx = data.index;
            // The spawn actions ignore the index and follow SpawnSub, taking the world from the
            // store's external data.
            if ("spawn_cat".equals(action) || "spawn_kitten".equals(action)) {
                if (!plugin.isOp(playerRef)) { playerRef.sendMessage(Message.raw("Spawning is OP-only.")); reopenPage(); return; }
                if (pd.cats.size() >= plugin.config.maxCatsOwned) { playerRef.sendMessage(Message.raw("Max cats owned (" + plugin.config.maxCatsOwned + ").")); reopenPage(); return; }
                if (plugin.countActive(pd) >= plugin.config.maxCatsActive) { playerRef.sendMessage(Message.raw("Max cats active (" + plugin.config.maxCatsActive + ").")); reopenPage(); return; }
                String type = "spawn_kitten".equals(action) ? "Kitten" : "Cat";
                CatData cat = new CatData();
                cat.id = UUID.randomUUID().toString();
                cat.name = plugin.randomCatName(type, pd);
                cat.type = type;
                cat.variant = plugin.randomVariantFor(type);
                cat.isActive = true;
                cat.spawnedAt = System.currentTimeMillis();
                pd.cats.add(cat);
                World w = store.getExternalData().getWorld();
                plugin.spawnCatNpc(cat, playerUuid, ref, w, store);
                plugin.savePlayerData(playerUuid);
                reopenPage();
                return;
            }
            // An index outside the current list only refreshes the page.
            if (catIdx < 0 || catIdx >= pd.cats.size()) { reopenPage(); return; }
            CatData cat = pd.cats.get(catIdx);
            // come moves a live cat to its fixed spot beside the player, as ComeSub does.
            if ("come".equals(action)) {
                if (cat.entityUuid == null) { reopenPage(); return; }
                World w = plugin.findEntityWorld(cat.entityUuid);
                if (w == null) { reopenPage(); return; }
                TransformComponent ownerTr = store.getComponent(ref, TransformComponent.getComponentType());
                if (ownerTr == null) { reopenPage(); return; }
                Vector3d ownerPos = ownerTr.getPosition();
                final UUID eUuid = cat.entityUuid;
                final String catId = cat.id;
                w.execute(() -> {
                    try {
                        Ref<EntityStore> cr = w.getEntityRef(eUuid);
                        if (cr == null || !cr.isValid()) return;
                        Store<EntityStore> s = w.getEntityStore().getStore();
                        TransformComponent tr = s.getComponent(cr, TransformComponent.getComponentType());
                        if (tr != null) { double a = Math.toRadians((catId.hashCode() & 0x7FFFFFFF) % 360); tr.setPosition(new Vector3d(ownerPos.x() + Math.cos(a)*2, ownerPos.y(), ownerPos.z() + Math.sin(a)*2)); }
                        plugin.setLockedTargetByRef(cr, s, ref);
                    } catch (Exception ignored) {}
                });
                plugin.savePlayerData(playerUuid);
                reopenPage();
            } else if ("call".equals(action)) {
                // call repeats callCat's checks except the not-found case, which the index lookup
                // already rules out.
                if (cat.entityUuid != null) { reopenPage(); return; }
                if (cat.deathCooldownUntil > System.currentTimeMillis()) { long rem = (cat.deathCooldownUntil - System.currentTimeMillis()) / 1000; playerRef.sendMessage(Message.raw(cat.name + " recovering (" + rem + "s).")); reopenPage(); return; }
                if (plugin.countActive(pd) >= plugin.config.maxCatsActive) { playerRef.sendMessage(Message.raw("Max " + plugin.config.maxCatsActive + " cats active. Dismiss one first.")); reopenPage(); return; }
                cat.isActive = true;
                World w = store.getExternalData().getWorld();
                plugin.spawnCatNpc(cat, playerUuid, ref, w, store);
                plugin.savePlayerData(playerUuid);
                playerRef.sendMessage(Message.raw(cat.name + " called!"));
                reopenPage();
            } else if ("dismiss".equals(action)) {
                if (cat.entityUuid == null) { reopenPage(); return; }
                plugin.despawnCatEntity(cat);
                cat.isActive = false;
                plugin.savePlayerData(playerUuid);
                playerRef.sendMessage(Message.raw(cat.name + " dismissed."));
                reopenPage();
            } else if ("release".equals(action)) {
                String n = cat.name != null ? cat.name : cat.type;
                plugin.despawnCatEntity(cat);
                // Removes by index, the same position used to fetch cat above.
                pd.cats.remove(catIdx);
                plugin.savePlayerData(playerUuid);
                playerRef.sendMessage(Message.raw(n + " has been released."));
                reopenPage();
            }
        }

        /**
         * After 200 ms on the scheduler, finds the first world holding the player and queues the
         * opening of a fresh CatManagePage there. Does nothing if the player is offline.
         */
        private void reopenPage() {
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                try {
                    PlayerRef p = Universe.get().getPlayer(playerUuid);
                    if (p == null) return;
                    for (World w : Universe.get().getWorlds().values()) {
                        Ref<EntityStore> r = w.getEntityRef(playerUuid);
                        if (r != null && r.isValid()) {
                            w.execute(() -> {
                                try {
                                    Store<EntityStore> s = w.getEntityStore().getStore();
                                    Player pc = s.getComponent(r, Player.getComponentType());
                                    if (pc != null) pc.getPageManager().openCustomPage(r, s, new CatManagePage(p, plugin));
                                } catch (Exception ignored) {}
                            });
                            return;
                        }
                    }
                } catch (Exception ignored) {}
            }, 200, TimeUnit.MILLISECONDS);
        }
    }

    // === Preview ===
    private void startPreview(UUID ownerUuid, Ref<EntityStore> ownerRef, World world, Store<EntityStore> store, CommandContext ctx) {
        // Spawns one NPC per variant in a 5-block circle around the OP, alternating cat and
        // kitten: even n takes CAT_COATS[n/2] and odd n takes KITTEN_VARIANTS[n/2]. With 21
        // entries, n=20 is the last coat (index 10) and n=19 the last kitten variant (index 9),
        // and each NPC sits at n/21 of a full turn. UUIDs are collected as the world tasks run,
        // and a timer clears them after previewDurationSeconds.
        TransformComponent ownerTr = store.getComponent(ownerRef, TransformComponent.getComponentType());
        if (ownerTr == null) return;
        Vector3d ownerPos = ownerTr.getPosition();
        float yaw = ownerTr.getRotation().yaw();
        List<UUID> spawnedList = new ArrayList<>();
        // Registered before the role check, so even a failed start leaves an entry that the next
        // /gcat preview treats as active and clears.
        previewEntities.put(ownerUuid, spawnedList);
        NPCPlugin npcPlugin = NPCPlugin.get();
        int catRoleIdx = npcPlugin.getIndex(CAT_ROLE);
        int kitRoleIdx = npcPlugin.getIndex(KITTEN_ROLE);
        if (catRoleIdx < 0 || kitRoleIdx < 0) { ctx.sendMessage(Message.raw("Preview failed: roles not found.")); return; }
        int totalCount = CAT_COATS.length + KITTEN_VARIANTS.length;
        ctx.sendMessage(Message.raw("--- Preview: all " + totalCount + " variants (clockwise from front) ---"));
        ctx.sendMessage(Message.raw("Auto-despawn in " + config.previewDurationSeconds + "s. Use /gcat preview again to clear early."));
        double radius = 5.0;
        for (int n = 0; n < totalCount; n++) {
            final boolean isCat = (n % 2 == 0);
            final String variant = isCat ? CAT_COATS[n / 2] : KITTEN_VARIANTS[n / 2];
            final int roleIdx = isCat ? catRoleIdx : kitRoleIdx;
            final String type = isCat ? "Cat" : "Kitten";
            double angle = (n / (double) totalCount) * 2 * Math.PI;
            final Vector3d targetPos = new Vector3d(ownerPos.x() + Math.cos(angle) * radius, ownerPos.y(), ownerPos.z() + Math.sin(angle) * radius);
            final Rotation3f targetRot = new Rotation3f(0, yaw, 0);
            world.execute(() -> {
                try {
                    Pair<Ref<EntityStore>, NPCEntity> spawned = npcPlugin.spawnEntity(store, roleIdx, targetPos, targetRot, null, null);
                    if (spawned == null) return;
                    Ref<EntityStore> catRef = spawned.first();
                    UUIDComponent uc = store.getComponent(catRef, UUIDComponent.getComponentType());
                    if (uc != null) spawnedList.add(uc.getUuid());
                    applyVariant(catRef, type, variant, store);
                    // Preview-Katzen folgen niemandem
                    try { clearLockedTarget(catRef, store); } catch (Exception ignored) {}
                } catch (Exception ignored) {}
            });
            ctx.sendMessage(Message.raw("  " + (n + 1) + ". " + type + "_" + variant));
        }
        // The timer handle is kept so that an early clearPreview can cancel it.
        ScheduledFuture<?> task = HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
            try { clearPreview(ownerUuid); PlayerRef p = Universe.get().getPlayer(ownerUuid); if (p != null) p.sendMessage(Message.raw("Preview auto-cleared after " + config.previewDurationSeconds + "s.")); } catch (Exception ignored) {}
        }, config.previewDurationSeconds, TimeUnit.SECONDS);
        previewCleanupTasks.put(ownerUuid, task);
    }

    /**
     * Removes the owner's entry and cancels its timer first, so a second call, or the timer firing
     * later, finds nothing to do. Each recorded UUID gets a removal task in the first world that
     * holds it.
     */
    private void clearPreview(UUID ownerUuid) {
        List<UUID> spawned = previewEntities.remove(ownerUuid);
        ScheduledFuture<?> task = previewCleanupTasks.remove(ownerUuid);
        if (task != null) task.cancel(false);
        if (spawned == null) return;
        for (UUID id : spawned) {
            for (World w : Universe.get().getWorlds().values()) {
                Ref<EntityStore> r = w.getEntityRef(id);
                if (r != null && r.isValid()) {
                    w.execute(() -> {
                        try {
                            Ref<EntityStore> er = w.getEntityRef(id);
                            if (er != null && er.isValid()) w.getEntityStore().getStore().removeEntity(er, RemoveReason.REMOVE);
                        } catch (Exception ignored) {}
                    });
                    break;
                }
            }
        }
    }

    // === Hearts Burst ===
    private void spawnHearts(Vector3d pos) {
        // Hearts particle 0.5 above the position, sent to every online player.
        try {
            Position p = new Position(pos.x(), pos.y() + 0.5, pos.z());
            SpawnParticleSystem pkt = new SpawnParticleSystem("Hearts", p, null, 1.0f, null, 0.0f);
            for (PlayerRef pl : Universe.get().getPlayers()) { try { pl.getPacketHandler().writeNoCache(pkt); } catch (Exception ignored) {} }
        } catch (Exception ignored) {}
    }

    // === CatSpawnerPlaceSystem ===
    public class CatSpawnerPlaceSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {
        /**
         * Handles placement of the spawner item. If either cap is reached, it cancels the
         * placement and tells the player. Otherwise it queues a world task that clears the placed
         * block, picks Kitten or Cat with equal odds, records a new cat and spawns it at the
         * centre of the block.
         */
        public CatSpawnerPlaceSystem() { super(PlaceBlockEvent.class); }
        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commands, @Nonnull PlaceBlockEvent event) {
            ItemStack inHand = event.getItemInHand();
            if (inHand == null) return;
            if (!SPAWNER_BLOCK_ID.equals(inHand.getItemId())) return;
            Vector3i target = event.getTargetBlock();
            if (target == null) return;
            PlayerRef player = chunk.getComponent(index, PlayerRef.getComponentType());
            if (player == null) return;
            UUID playerUuid = player.getUuid();
            PlayerData pd = loadPlayerData(playerUuid);
            pd.playerName = player.getUsername();
            // Cancelling the event here stops the block from being placed when no cat can be
            // created.
            if (pd.cats.size() >= config.maxCatsOwned) { event.setCancelled(true); player.sendMessage(Message.raw("You already own " + config.maxCatsOwned + " cats (max).")); return; }
            if (countActive(pd) >= config.maxCatsActive) { event.setCancelled(true); player.sendMessage(Message.raw("Max " + config.maxCatsActive + " cats can be active at once.")); return; }
            World world = store.getExternalData().getWorld();
            if (world == null) return;
            // Block coordinates are copied to finals for the lambda. The spawn position adds 0.5
            // on x and z: block 10, 64, -3 gives 10.5, 64, -2.5.
            final int fx = target.x, fy = target.y, fz = target.z;
            // The placing entity's ref is passed to spawnCatNpc as the owner ref, used for the
            // facing and the first lock.
            final Ref<EntityStore> fPlacerRef = chunk.getReferenceTo(index);
            world.execute(() -> {
                try {
                    // Block entfernen
                    WorldBlocks.setBlock(world, fx, fy, fz, "Empty", 0);
                    String type = rng.nextBoolean() ? "Kitten" : "Cat";
                    String variant = randomVariantFor(type);
                    CatData cat = new CatData();
                    cat.id = UUID.randomUUID().toString();
                    cat.name = randomCatName(type, pd);
                    cat.type = type; cat.variant = variant; cat.isActive = true; cat.spawnedAt = System.currentTimeMillis();
                    pd.cats.add(cat);
                    Vector3d spawnPos = new Vector3d(fx + 0.5, fy, fz + 0.5);
                    // spawnCatNpc queues another world task, so the NPC appears only after this
                    // task has finished.
                    spawnCatNpc(cat, playerUuid, fPlacerRef, world, store, spawnPos);
                    savePlayerData(playerUuid);
                    player.sendMessage(Message.raw("A new " + type + " '" + cat.name + "' (" + variant + ") has appeared! [" + shortId(cat.id) + "]"));
                } catch (Exception e) {}
            });
        }
        @Nullable @Override public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull @Override public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
    }

    // === Core-Component FenmenexCatsPetOrFeed (Streicheln/Fuettern) ===
    public static class BuilderActionCatsPetOrFeed extends BuilderActionBase {
        /**
         * Builder registered in setup under the name FenmenexCatsPetOrFeed; each build returns a
         * new action tied to this builder.
         */
        @Nonnull @Override public String getShortDescription() { return "Pet or feed a FenmenexCats cat"; }
        @Nonnull @Override public String getLongDescription() { return getShortDescription(); }
        @Nonnull @Override public BuilderDescriptorState getBuilderDescriptorState() { return BuilderDescriptorState.Stable; }
        @Override
        @Nonnull
        public Action build(@Nonnull BuilderSupport builderSupport) {
            return new ActionCatsPetOrFeed(this);
        }
    }

    /**
     * NPC action that passes an interaction on to handlePetOrFeed, with the interaction target as
     * interactor and the executing NPC as the cat.
     */
    public static class ActionCatsPetOrFeed extends ActionBase {
        public ActionCatsPetOrFeed(@Nonnull BuilderActionCatsPetOrFeed builderActionCatsPetOrFeed) {
            super(builderActionCatsPetOrFeed);
        }
        @Override
        public boolean execute(@Nonnull Ref<EntityStore> ref, @Nonnull ExecutionSupport executionSupport, InfoProvider infoProvider, double v, @Nonnull Store<EntityStore> store) {
            // super.execute runs first. The result is true whenever a target and the plugin
            // instance exist, whatever handlePetOrFeed decides.
            super.execute(ref, executionSupport, infoProvider, v, store);
            // Get interaction target (the player who interacted)
            Ref<EntityStore> targetRef = executionSupport.getStateSupport().getInteractionIterationTarget();
            if (targetRef == null) return false;
            FenmenexCats plugin = FenmenexCats.get();
            if (plugin == null) return false;
            plugin.handlePetOrFeed(targetRef, ref, store);
            return true;
        }
    }
}
