// Stand-in for Vista: there are no sub-levels, so a position's chunk is its own.
package net.mehvahdjukaar.vista.integration.sable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public final class SableCompat {
    public static ChunkPos projectChunkOutOfSubLevel(Level level, BlockPos pos) {
        return new ChunkPos(pos);
    }
}
