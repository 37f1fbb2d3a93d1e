// Stand-in for Vista: the cameras whose chunks a player is sent; Vista's own finding is not modelled, mixins add theirs.
package net.mehvahdjukaar.vista.common.chunk_tracking;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModLoader;

public final class ServerCameraChunkManager {
    public static Set<GlobalPos> findViewFindersWatchedBy(ServerPlayer player) {
        Set<GlobalPos> found = new HashSet<>();
        return ModLoader.atReturn(ServerCameraChunkManager.class, "findViewFindersWatchedBy", found, player);
    }
}
