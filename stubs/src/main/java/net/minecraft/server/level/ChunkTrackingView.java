// Stand-in for the game (Minecraft): the square of chunks around a player that its client gets.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

public record ChunkTrackingView(ChunkPos center, int viewDistance) {
    public boolean isInViewDistance(int x, int z) {
        return Math.abs(x - center.x) <= viewDistance && Math.abs(z - center.z) <= viewDistance;
    }
}
