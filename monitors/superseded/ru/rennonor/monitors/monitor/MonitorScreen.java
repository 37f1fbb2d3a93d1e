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
 * Server-side backing screen of a formed rectangle: a {@link ScreenBuffer} plus
 * the set of modules displaying it. Registered with {@link MonitorTicker};
 * updates go to the players tracking the origin chunk.
 */
public final class MonitorScreen {

    /** Maximum size of one update packet. */
    private static final int PACKET_BUDGET = 512 * 1024;

    public final ServerLevel level;
    public final BlockPos origin;
    public final Direction facing;
    public final int width;
    public final int height;

    private final ScreenBuffer buffer;
    private volatile boolean valid = true;
    private final Set<MonitorBlockEntity> members = ConcurrentHashMap.newKeySet();
    /** The feed id this screen displays, taken from the origin's cassette. */
    @Nullable volatile UUID feed;
    /** Whether the feed is currently produced. */
    volatile boolean signal;
    private boolean autoFlush = true;
    /** Updates drained by {@link #flush}, waiting to be sent by {@link #sendUpdates}. */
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

    /** The feed id this screen displays, or null when no feed cassette is inserted. */
    @Nullable
    public UUID feed() {
        return feed;
    }

    /** Whether a feed is linked and currently produced. */
    public boolean hasSignal() {
        return feed != null && signal;
    }

    void invalidate() {
        valid = false;
        members.clear();
    }

    void addMember(MonitorBlockEntity be) {
        if (members.add(be)) queueEventFor(be, "monitor_resize");
    }

    void removeMember(MonitorBlockEntity be) {
        members.remove(be);
    }

    /** Pushes {@code event, args...} into every member's registered sinks. */
    public void queueEvent(String event, Object... args) {
        for (MonitorBlockEntity be : members) queueEventFor(be, event, args);
    }

    private static void queueEventFor(MonitorBlockEntity be, String event, Object... args) {
        for (ScreenEventSink sink : be.eventSinks()) sink.queueEvent(event, args);
    }

    /** Toggles auto-flush (false = updates are only sent after {@link #flush()}). */
    public synchronized void setAutoFlush(boolean on) {
        autoFlush = on;
    }

    public synchronized boolean isAutoFlush() {
        return autoFlush;
    }

    /**
     * Drains the buffer's pending changes and queues the resulting packets for
     * the next {@link #sendUpdates}.
     */
    public synchronized void flush() {
        byte[] data;
        while ((data = buffer.drainUpdate(PACKET_BUDGET)) != null) flushed.add(data);
    }

    /** Sends what was flushed, then one update round if auto-flush is on. */
    void sendUpdates() {
        byte[] data;
        while ((data = flushed.poll()) != null) send(data);
        synchronized (this) {
            if (!autoFlush) return;
            data = buffer.drainUpdate(PACKET_BUDGET);
        }
        if (data != null) send(data);
    }

    private void send(byte[] data) {
        PacketDistributor.sendToPlayersTrackingChunk(level, new ChunkPos(origin),
                new MonitorSyncPayload(origin, data));
    }

    /** Sends a full snapshot to one player. */
    void sendSnapshot(ServerPlayer player) {
        List<byte[]> parts;
        synchronized (this) {
            parts = buffer.fullSnapshot(PACKET_BUDGET);
        }
        for (byte[] part : parts) {
            PacketDistributor.sendToPlayer(player, new MonitorSyncPayload(origin, part));
        }
    }
}
