// Stand-in for the Hytale server (stubs/): loads asset packs (a jar or a folder): ids are file names; Server/ JSON files become assets.
package com.hypixel.hytale.server.core.asset;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.asset.type.model.config.ModelAsset;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.npc.NPCPlugin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public class AssetModule {
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    private static final Set<String> BLOCK_ITEMS = ConcurrentHashMap.newKeySet();

    public static void loadPack(Path root) throws IOException {
        Map<String, byte[]> pack = new TreeMap<>();
        try (Stream<Path> walk = Files.walk(root)) {
            for (Path p : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                String path = root.relativize(p).toString().replace('\\', '/');
                if (path.startsWith("Server/") || path.startsWith("Common/")) pack.put(path, Files.readAllBytes(p));
            }
        }
        FILES.putAll(pack);
        for (Map.Entry<String, byte[]> file : pack.entrySet()) {
            String path = file.getKey();
            if (!path.startsWith("Server/") || !path.endsWith(".json")) continue;
            String id = path.substring(path.lastIndexOf('/') + 1, path.length() - 5);
            try {
                JsonObject json = JsonParser.parseString(new String(file.getValue(), StandardCharsets.UTF_8)).getAsJsonObject();
                String missing = missingCommonFile(json);
                if (missing != null) { System.out.println("[assets] " + path + " skipped: no file Common/" + missing); continue; }
                if (path.startsWith("Server/Entity/Stats/")) EntityStatType.getAssetMap().put(id, new EntityStatType(json));
                else if (path.startsWith("Server/Audio/SoundEvents/")) SoundEvent.getAssetMap().put(id, new SoundEvent());
                else if (path.startsWith("Server/Models/")) ModelAsset.getAssetMap().put(id, new ModelAsset(id, json));
                else if (path.startsWith("Server/NPC/Roles/")) NPCPlugin.get().addRole(id, json);
                else if (path.startsWith("Server/Item/Items/") && json.has("BlockType")) BLOCK_ITEMS.add(id);
            } catch (RuntimeException e) { System.out.println("[assets] " + path + " skipped: " + e); }
        }
    }

    /** The art or sound file that an asset names and no pack holds, or null. */
    private static String missingCommonFile(JsonObject json) {
        for (String key : new String[] { "Model", "Texture", "File", "Icon" }) {
            if (json.has(key) && !FILES.containsKey("Common/" + json.get(key).getAsString())) return json.get(key).getAsString();
        }
        return null;
    }

    /** A document under Common/UI/Custom/, or null. */
    public static String getUiDocument(String path) {
        byte[] doc = FILES.get("Common/UI/Custom/" + path);
        return doc == null ? null : new String(doc, StandardCharsets.UTF_8);
    }

    public static boolean isBlockItem(String itemId) { return BLOCK_ITEMS.contains(itemId); }
}
