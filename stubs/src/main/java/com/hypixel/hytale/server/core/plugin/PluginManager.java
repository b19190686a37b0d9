// Stand-in for the Hytale server (stubs/): loads a plug-in jar or classes folder by its manifest.json and runs its setup, start and shutdown.
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.asset.AssetModule;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;

public class PluginManager {
    /**
     * Only one plug-in is held here, so a second load replaces the first, unlike the server, which
     * keeps many plug-ins at once.
     */
    private JavaPlugin plugin;

    /** Plug-in data goes to <run>/mods/<Group>_<Name>/. */
    public void load(Path pluginPath, Path runDir) throws Exception {
        Path root = Files.isDirectory(pluginPath) ? pluginPath : FileSystems.newFileSystem(pluginPath).getPath("/");
        JsonObject manifest = JsonParser.parseString(Files.readString(root.resolve("manifest.json"))).getAsJsonObject();
        String name = manifest.get("Group").getAsString() + "_" + manifest.get("Name").getAsString();
        if (manifest.has("IncludesAssetPack") && manifest.get("IncludesAssetPack").getAsBoolean()) AssetModule.loadPack(root);
        ClassLoader loader = new URLClassLoader(new URL[] { pluginPath.toUri().toURL() }, PluginManager.class.getClassLoader());
        Class<?> main = loader.loadClass(manifest.get("Main").getAsString());
        plugin = (JavaPlugin) main.getConstructor(JavaPluginInit.class).newInstance(new JavaPluginInit(runDir.resolve("mods").resolve(name)));
        System.out.println("[server] loaded " + name + " " + manifest.get("Version").getAsString());
    }

    public void setup() { plugin.setup(); }
    public void start() { plugin.start(); }
    public void shutdown() { plugin.shutdown(); }
}
