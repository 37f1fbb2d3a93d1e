// Stand-in for the game (Minecraft): a saved map; it keeps values as objects, since nothing is written to disk.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;

public class CompoundTag implements Tag {
    private final Map<String, Object> values = new HashMap<>();

    public void put(String key, Tag tag) { values.put(key, tag); }

    public void putInt(String key, int v) { values.put(key, v); }

    public void putObject(String key, Object v) { values.put(key, v); }

    public Object getObject(String key) { return values.get(key); }

    public int getInt(String key) { return values.get(key) instanceof Integer i ? i : 0; }

    public CompoundTag getCompound(String key) {
        return values.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public boolean contains(String key) { return values.containsKey(key); }

    public boolean contains(String key, int type) {
        return type == TAG_COMPOUND ? values.get(key) instanceof CompoundTag : values.containsKey(key);
    }
}
