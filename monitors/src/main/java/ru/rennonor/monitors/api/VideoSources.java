package ru.rennonor.monitors.api;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

import ru.rennonor.monitors.MonitorsMod;
import ru.rennonor.monitors.monitor.MonitorBlockEntity;
import ru.rennonor.monitors.monitor.ScreenBuffer;

/**
 * Registry of {@link VideoSource}s that can supply content to monitors.
 *
 * <p>{@link #register} adds one, {@link #query} polls them in registration
 * order and returns the first non-null answer.</p>
 */
public final class VideoSources {

    private VideoSources() {
    }

    private record Entry(ResourceLocation id, VideoSource source) {}

    /**
     * Copy-on-write lets query iterate a snapshot while register changes the list from another
     * thread.
     */
    private static final List<Entry> SOURCES = new CopyOnWriteArrayList<>();
    /**
     * Keyed by id and never cleared, so a source replaced under the same id is not logged a second
     * time.
     */
    private static final Set<ResourceLocation> FAILED = ConcurrentHashMap.newKeySet();

    // Reports "not inside a foreign render" until a hook is installed.
    private static volatile BooleanSupplier insideForeignRender = () -> false;

    /**
     * Add (or replace) a source under your own id.
     *
     * <p>A second call with the same id replaces the first instead of registering
     * it twice.</p>
     */
    public static void register(ResourceLocation id, VideoSource source) {
        Entry e = new Entry(id, source);
        // Replacing in place keeps the original position, so the polling order stays the same.
        for (int i = 0; i < SOURCES.size(); i++) {
            if (SOURCES.get(i).id().equals(id)) {
                SOURCES.set(i, e);
                return;
            }
        }
        SOURCES.add(e);
    }

    /**
     * Installs the check that tells whether rendering currently goes into somebody
     * else's texture. {@code null} restores the default, which always answers
     * {@code false}.
     */
    public static void setInsideForeignRender(BooleanSupplier inside) {
        insideForeignRender = inside != null ? inside : () -> false;
    }

    /** Pixel width of a screen this many blocks wide, at 128 px per block. */
    public static int pixelsWide(int blocksWide) {
        // Example: 3 blocks give 384 pixels.
        return blocksWide * ScreenBuffer.PX_PER_BLOCK;
    }

    /** Pixel height of a screen this many blocks high, at 128 px per block. */
    public static int pixelsHigh(int blocksHigh) {
        return blocksHigh * ScreenBuffer.PX_PER_BLOCK;
    }

    /**
     * The size of the monitor at {@code blockEntityGlobal}: width and height
     * in blocks, each at least 1, or {@code null} when no monitor origin is there.
     */
    @Nullable
    public static int[] screenBlocks(Level level, BlockPos blockEntityGlobal) {
        // Only looks at chunks that are already loaded.
        LevelChunk chunk = level.getChunkSource().getChunkNow(blockEntityGlobal.getX() >> 4,
                blockEntityGlobal.getZ() >> 4);
        if (chunk == null) {
            return null;
        }
        if (!(chunk.getBlockEntity(blockEntityGlobal) instanceof MonitorBlockEntity be) || !be.isOrigin()) {
            return null;
        }
        // A width or height of 0 or less is reported as 1.
        return new int[]{Math.max(1, be.screenWidth()), Math.max(1, be.screenHeight())};
    }

    /**
     * {@code true} while somebody else's texture is being rendered into, as reported
     * by the installed check; {@code false} otherwise or when the check throws.
     */
    public static boolean isInsideForeignRender() {
        try {
            return insideForeignRender.getAsBoolean();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Poll the sources for this frame; the first non-null texture wins.
     */
    @Nullable
    public static ResourceLocation query(Level level, BlockPos origin, int w, int h) {
        // A source that throws is skipped and the next one is still asked in the same call.
        for (Entry e : SOURCES) {
            try {
                ResourceLocation tex = e.source().frame(level, origin, w, h);
                if (tex != null) {
                    return tex;
                }
            } catch (RuntimeException ex) {
                // add is true only for the first failure of an id, so each id is logged once.
                if (FAILED.add(e.id())) {
                    MonitorsMod.LOG.error("[rennonor_monitors] video source {} failed", e.id(), ex);
                }
            }
        }
        return null;
    }
}
