// Stand-in for Vista: the feeds a dimension knows, by id.
package net.mehvahdjukaar.vista.common.broadcast;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mehvahdjukaar.vista.common.cassette.IBroadcastSource;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class BroadcastManager {
    private static final Map<ResourceKey<Level>, BroadcastManager> BY_DIMENSION = new ConcurrentHashMap<>();

    private record Feed(GlobalPos camera, IBroadcastSource source) {}

    private final Map<UUID, Feed> feeds = new ConcurrentHashMap<>();

    /** One per dimension, shared by its server and client level, as if Vista had synced it. */
    public static BroadcastManager getInstance(Level level) {
        return BY_DIMENSION.computeIfAbsent(level.dimension(), k -> new BroadcastManager());
    }

    public void addFeed(UUID id, GlobalPos camera, IBroadcastSource source) {
        feeds.put(id, new Feed(camera, source));
    }

    public void removeFeed(UUID id) {
        feeds.remove(id);
    }

    public IBroadcastLocation getFeedLocationById(UUID id) {
        Feed f = feeds.get(id);
        return f == null ? null : f::camera;
    }

    public IBroadcastSource getBroadcast(UUID id, boolean client) {
        Feed f = feeds.get(id);
        return f == null ? null : f.source();
    }
}
