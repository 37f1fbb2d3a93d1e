package ru.rennonor.monitors.compat.vista;

import java.util.Set;
import java.util.UUID;

import net.mehvahdjukaar.vista.common.broadcast.BroadcastManager;
import net.mehvahdjukaar.vista.common.broadcast.IBroadcastLocation;
import net.mehvahdjukaar.vista.integration.sable.SableCompat;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ChunkTrackingView;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

import ru.rennonor.monitors.monitor.MonitorScreen;
import ru.rennonor.monitors.monitor.MonitorTicker;

/**
 * Keeps Vista feed cameras streaming for players who can see a monitor but not
 * the camera itself. Called from {@code ServerCameraChunkManagerMixin}.
 */
public final class VistaFeedTracking {

    private VistaFeedTracking() {}

    /**
     * Adds to {@code out} the feed camera positions Vista should track for
     * {@code player}: for every feed monitor in the player's level whose chunk is
     * within the player's view distance but whose camera chunk is not, the
     * camera's position is added. Positions are projected out of Sable
     * sub-levels before the view-distance checks.
     */
    public static void addWatchedViewFinders(ServerPlayer player, Set<GlobalPos> out) {
        ServerLevel level = player.serverLevel();
        ChunkTrackingView view = player.getChunkTrackingView();
        BroadcastManager broadcasts = null; // lazy

        for (MonitorScreen screen : MonitorTicker.screens()) {
            UUID feed = screen.feed();
            if (feed == null || !screen.isValid() || screen.level != level) continue;

            // Only handle monitors the player can see.
            ChunkPos monitorChunk = SableCompat.projectChunkOutOfSubLevel(level, screen.origin);
            if (monitorChunk == null || !view.isInViewDistance(monitorChunk.x, monitorChunk.z)) continue;

            if (broadcasts == null) broadcasts = BroadcastManager.getInstance(level);
            IBroadcastLocation loc = broadcasts.getFeedLocationById(feed);
            if (loc == null) continue;
            GlobalPos at = loc.getChunkSendPosition();
            if (at == null) continue;

            // Project the feed camera through any sub-level it sits on, as done for the monitor origin above.
            ServerLevel feedLevel = level.getServer().getLevel(at.dimension());
            if (feedLevel != null) {
                ChunkPos feedChunk = SableCompat.projectChunkOutOfSubLevel(feedLevel, at.pos());
                if (feedChunk == null) continue;
                at = GlobalPos.of(at.dimension(), feedChunk.getWorldPosition());
            }

            // Camera chunk already in view: skip it.
            if (at.dimension() == level.dimension()) {
                ChunkPos chunk = new ChunkPos(at.pos());
                if (view.isInViewDistance(chunk.x, chunk.z)) continue;
            }
            out.add(at);
        }
    }
}
