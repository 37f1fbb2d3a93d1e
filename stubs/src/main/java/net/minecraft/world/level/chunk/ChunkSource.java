// Stand-in for the game (Minecraft): the level's loaded chunks.
package net.minecraft.world.level.chunk;

import java.util.Collection;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;

public final class ChunkSource {
    private final Map<ChunkPos, LevelChunk> chunks;

    public ChunkSource(Map<ChunkPos, LevelChunk> chunks) {
        this.chunks = chunks;
    }

    public LevelChunk getChunkNow(int x, int z) {
        return chunks.get(new ChunkPos(x, z));
    }

    public Collection<LevelChunk> chunks() {
        return chunks.values();
    }
}
