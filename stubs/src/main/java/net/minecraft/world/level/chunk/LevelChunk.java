// Stand-in for the game (Minecraft): one chunk's block states, block entities and tickers.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;

public final class LevelChunk {
    public final ChunkPos pos;
    public final Map<BlockPos, BlockState> states = new LinkedHashMap<>();
    public final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    public final Map<BlockPos, BlockEntityTicker<BlockEntity>> tickers = new LinkedHashMap<>();

    public LevelChunk(ChunkPos pos) {
        this.pos = pos;
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }
}
