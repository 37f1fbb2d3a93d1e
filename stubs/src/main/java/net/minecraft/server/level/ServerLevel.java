// Stand-in for the game (Minecraft): a server's level, which tells watching players of changes.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }

    @Override
    protected void blockChanged(BlockPos pos, LevelChunk chunk) {
        for (ServerPlayer p : server.players) {
            if (p.isWatching(this, chunk.pos)) p.sendBlock(pos);
            else if (p.serverLevel() == this) p.moveTo(p.blockPosition());
        }
    }

    /**
     * Sends the block entity at once to each watcher, unlike Minecraft, which queues the change
     * and broadcasts its update packet later in the tick.
     */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        BlockEntity be = getBlockEntity(pos);
        if (be == null) return;
        for (ServerPlayer p : server.players) {
            if (p.isWatching(this, new ChunkPos(pos))) p.sendBlockEntity(be);
        }
    }
}
