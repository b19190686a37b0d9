// Stand-in for the Hytale server (stubs/): the loaded assets of one type, by id (the file name) and by index.
package com.hypixel.hytale.assetstore;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AssetMap<T> {
    private final List<String> ids = new CopyOnWriteArrayList<>();
    private final Map<String, T> assets = new ConcurrentHashMap<>();

    /** -1 for an unknown id. */
    public int getIndex(String id) { return ids.indexOf(id); }
    public T getAsset(String id) { return assets.get(id); }
    public String getId(int index) { return index >= 0 && index < ids.size() ? ids.get(index) : null; }
    public void put(String id, T asset) { if (assets.put(id, asset) == null) ids.add(id); }
}
