package ru.rennonor.monitors.monitor;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.PacketDistributor;

import ru.rennonor.monitors.network.MonitorSyncPayload;

/**
 * The server-side model of one stitched monitor array: its origin, facing,
 * size, the feed it shows, and all pixel state — the raster
 * {@link ScreenBuffer} plus the vector {@link #pen}.
 *
 * Updates are drained from the buffer in parts of at most
 * {@value #PACKET_BUDGET} bytes and sent to the players tracking the
 * origin's chunk.
 */
public final class MonitorScreen {

    /** Size budget for one monitor sync packet. */
    private static final int PACKET_BUDGET = 0x80000;

    public final ServerLevel level;
    public final BlockPos origin;
    public final Direction facing;
    public final int width;
    public final int height;
    private final ScreenBuffer buffer;
    private final VectorPen pen = new VectorPen();

    private volatile boolean valid = true;

    // Monitor block entities that make up this screen.
    private final Set<MonitorBlockEntity> members = ConcurrentHashMap.newKeySet();

    /** The feed shown on the screen; null when there is none. */
    volatile @Nullable UUID feed;
    /** Whether the feed currently has a signal. */
    volatile boolean signal;

    private boolean autoFlush = true;
    private final ConcurrentLinkedQueue<byte[]> flushed = new ConcurrentLinkedQueue<>();

    MonitorScreen(ServerLevel level, BlockPos origin, Direction facing, int width, int height) {
        this.level = level;
        this.origin = origin.immutable();
        this.facing = facing;
        this.width = width;
        this.height = height;
        this.buffer = new ScreenBuffer(width, height);
    }

    public boolean isValid() {
        return valid;
    }

    public ScreenBuffer buffer() {
        return buffer;
    }

    public VectorPen pen() {
        return pen;
    }

    public @Nullable UUID feed() {
        return feed;
    }

    public boolean hasSignal() {
        // This binds as (feed present and signal) or heartbeat. A recent external draw therefore
        // counts as a signal even when there is no feed.
        return feed != null && signal || ExternalSignal.active(level.dimension(), origin);
    }

    /** Marks the screen invalid and drops its members. */
    void invalidate() {
        this.valid = false;
        this.members.clear();
    }

    /** A newly joined member gets a resize event. */
    void addMember(MonitorBlockEntity be) {
        // Set.add returns false for a member already present, so a repeated add does not queue a
        // second resize event.
        if (this.members.add(be)) {
            queueEventFor(be, "monitor_resize");
        }
    }

    void removeMember(MonitorBlockEntity be) {
        this.members.remove(be);
    }

    /** Queues an event on the event sinks of every member of the screen. */
    public void queueEvent(String event, Object... args) {
        for (MonitorBlockEntity be : this.members) {
            queueEventFor(be, event, args);
        }
    }

    private static void queueEventFor(MonitorBlockEntity be, String event, Object... args) {
        for (ScreenEventSink sink : be.eventSinks()) {
            sink.queueEvent(event, args);
        }
    }

    public synchronized void setAutoFlush(boolean on) {
        this.autoFlush = on;
    }

    public synchronized boolean isAutoFlush() {
        return autoFlush;
    }

    /**
     * Drains all pending buffer changes into packets of at most
     * {@link #PACKET_BUDGET} bytes; they are sent on the next
     * {@link #sendUpdates()}.
     */
    public synchronized void flush() {
        byte[] p;
        while ((p = this.buffer.drainUpdate(PACKET_BUDGET)) != null) {
            this.flushed.add(p);
        }
    }

    /** Sends flushed packets, then, with auto flush on, one more update from the buffer. */
    void sendUpdates() {
        byte[] p;
        // The drain holds the same lock as flush and fullSnapshot, so two drains never read the
        // buffer at once. Sending happens outside the lock.
        synchronized (this) {
            // With auto flush off, only changes drained by flush reach players. The auto update
            // queues behind packets from explicit flushes, even one that came in just now, so
            // changes go out in the order they were drained.
            if (this.autoFlush && (p = this.buffer.drainUpdate(PACKET_BUDGET)) != null) {
                this.flushed.add(p);
            }
        }
        while ((p = this.flushed.poll()) != null) {
            send(p);
        }
    }

    private void send(byte[] data) {
        // Only players tracking the chunk of the origin receive updates.
        PacketDistributor.sendToPlayersTrackingChunk(this.level, new ChunkPos(this.origin), new MonitorSyncPayload(this.origin, data));
    }

    /** Sends the full screen state to one player, split into budget-sized parts. */
    void sendSnapshot(ServerPlayer player) {
        List<byte[]> parts;
        synchronized (this) {
            // The snapshot is taken under the lock so it cannot interleave with a drain.
            parts = this.buffer.fullSnapshot(PACKET_BUDGET);
        }
        for (byte[] p : parts) {
            PacketDistributor.sendToPlayer(player, new MonitorSyncPayload(this.origin, p));
        }
    }
}
