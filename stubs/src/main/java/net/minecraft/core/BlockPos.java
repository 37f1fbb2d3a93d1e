// Stand-in for the game (Minecraft): an immutable block position.
package net.minecraft.core;

/**
 * A record, so no mutable subclass exists and immutable() always returns this same instance.
 */
public record BlockPos(int x, int y, int z) {
    public int getX() { return x; }

    public int getY() { return y; }

    public int getZ() { return z; }

    public BlockPos immutable() { return this; }

    public BlockPos relative(Direction d) { return relative(d, 1); }

    public BlockPos relative(Direction d, int n) {
        return new BlockPos(x + d.getStepX() * n, y + d.getStepY() * n, z + d.getStepZ() * n);
    }

    public BlockPos east() { return east(1); }

    public BlockPos east(int n) { return relative(Direction.EAST, n); }

    public BlockPos above() { return above(1); }

    public BlockPos above(int n) { return new BlockPos(x, y + n, z); }

    public BlockPos below() { return below(1); }

    public BlockPos below(int n) { return new BlockPos(x, y - n, z); }
}
