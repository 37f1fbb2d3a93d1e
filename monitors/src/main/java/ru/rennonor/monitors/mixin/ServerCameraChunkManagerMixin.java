/*
 * Hooks Vista's per-player view-finder lookup as it returns and appends the feed cameras of
 * watched monitors, so Vista also streams those camera chunks.
 */
package ru.rennonor.monitors.mixin;

import java.util.Set;

import net.mehvahdjukaar.vista.common.chunk_tracking.ServerCameraChunkManager;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ru.rennonor.monitors.compat.vista.VistaFeedTracking;

/**
 * Adds the feed cameras of watched monitors to the view finders Vista tracks
 * for a player.
 */
@Mixin(value = ServerCameraChunkManager.class, remap = false)
public abstract class ServerCameraChunkManagerMixin {

    @Inject(method = "findViewFindersWatchedBy", at = @At("RETURN"))
    private static void malachite$addMonitorFeeds(ServerPlayer player, CallbackInfoReturnable<Set<GlobalPos>> cir) {
        // The returned set is filled in place rather than replaced. The additions reach Vista's
        // caller only if that set is mutable.
        VistaFeedTracking.addWatchedViewFinders(player, cir.getReturnValue());
    }
}
