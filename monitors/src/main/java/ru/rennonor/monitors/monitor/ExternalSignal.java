package ru.rennonor.monitors.monitor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * A transient draw heartbeat per monitor: a screen counts as having a signal
 * while it was marked within the last {@link #HOLD_NANOS} nanoseconds.
 */
public final class ExternalSignal {

    private ExternalSignal() {}

    private record Key(ResourceKey<Level> dimension, BlockPos origin) {}

    private static final long HOLD_NANOS = 1_000_000_000L;
    private static final Map<Key, Long> LAST_DRAWN = new ConcurrentHashMap<>();

    public static void mark(ResourceKey<Level> dimension, BlockPos origin) {
        // The position is stored as an immutable copy, so a mutable position passed in cannot move
        // the key after insertion.
        LAST_DRAWN.put(new Key(dimension, origin.immutable()), System.nanoTime());
    }

    static boolean active(ResourceKey<Level> dimension, BlockPos origin) {
        if (LAST_DRAWN.isEmpty()) return false;
        Key key = new Key(dimension, origin);
        Long t = LAST_DRAWN.get(key);
        if (t == null) return false;
        // Comparing the difference of two nanoTime readings stays correct across counter
        // wraparound. A mark 1.5 s old counts as expired.
        if (System.nanoTime() - t > HOLD_NANOS) {
            // The two-argument remove leaves the entry alone if a concurrent mark replaced the
            // time in between.
            LAST_DRAWN.remove(key, t);
            return false;
        }
        return true;
    }
}
