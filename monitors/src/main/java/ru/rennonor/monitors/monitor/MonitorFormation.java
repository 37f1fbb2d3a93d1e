package ru.rennonor.monitors.monitor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Groups individually placed monitor modules into rectangular screens.
 * Dirty positions are scheduled; each pass gathers the component of
 * orthogonally adjacent modules with the same facing and greedily tiles it
 * into rectangles of at most 8x6, bottom row first.
 */
public final class MonitorFormation {

    // bounds the flood fill of one component
    private static final int MAX_COMPONENT = 4096;

    private MonitorFormation() {
    }

    // Scheduled rebuilds, keyed per level.
    private static final Map<ServerLevel, Set<BlockPos>> PENDING = new HashMap<>();

    /** direction increasing the x index for the given facing */
    public static Direction right(Direction facing) {
        return facing.getCounterClockWise();
    }

    /** origin block position of a module with the given facing and indices */
    public static BlockPos originOf(BlockPos pos, Direction facing, int x, int y) {
        return pos.relative(right(facing), -x).below(y);
    }

    /** schedules a formation pass around a dirty position */
    public static void schedule(ServerLevel level, BlockPos pos) {
        PENDING.computeIfAbsent(level, serverLevel -> new LinkedHashSet<>()).add(pos.immutable());
    }

    static void clear() {
        PENDING.clear();
    }

    /** Rebuilds every dirty component. */
    static void processPending() {
        if (PENDING.isEmpty()) return;
        // work on a detached copy so positions scheduled during the pass wait for the next one
        Map<ServerLevel, Set<BlockPos>> work = new HashMap<>(PENDING);
        PENDING.clear();
        for (Map.Entry<ServerLevel, Set<BlockPos>> entry : work.entrySet()) {
            ServerLevel level = entry.getKey();
            Set<BlockPos> done = new HashSet<>();
            for (BlockPos pos : entry.getValue()) {
                if (done.contains(pos) || !level.isLoaded(pos)) continue;
                reform(level, pos, done);
            }
        }
    }

    /** regroups the component containing {@code start} into rectangles */
    private static void reform(ServerLevel level, BlockPos start, Set<BlockPos> done) {
        BlockState state = level.getBlockState(start);
        if (!(state.getBlock() instanceof MonitorBlock)) return; // no longer a monitor

        Direction facing = state.getValue(MonitorBlock.FACING);
        Direction side = right(facing);

        // gather the whole component
        List<BlockPos> component = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(start);
        seen.add(start);
        Direction[] dirs = {side, side.getOpposite(), Direction.UP, Direction.DOWN};
        while (!queue.isEmpty() && component.size() < MAX_COMPONENT) {
            BlockPos current = queue.poll();
            component.add(current);
            for (Direction dir : dirs) {
                BlockPos neighbor = current.relative(dir);
                if (seen.contains(neighbor) || !level.isLoaded(neighbor)) continue;
                BlockState neighborState = level.getBlockState(neighbor);
                if (neighborState.getBlock() instanceof MonitorBlock
                        && neighborState.getValue(MonitorBlock.FACING) == facing) {
                    seen.add(neighbor);
                    queue.add(neighbor);
                }
            }
        }
        // other dirty positions of this component need no pass of their own
        done.addAll(component);

        Map<Long, BlockPos> byUv = new HashMap<>();
        for (BlockPos p : component) {
            byUv.put(key(u(p, side), p.getY()), p);
        }
        component.sort((a, b) -> a.getY() != b.getY()
                ? Integer.compare(a.getY(), b.getY())
                : Integer.compare(u(a, side), u(b, side)));

        Set<Long> taken = new HashSet<>();
        for (BlockPos p : component) {
            int startU = u(p, side);
            int startV = p.getY();
            if (taken.contains(key(startU, startV))) continue;

            // greedily grow width along U, then height along V
            int width = 1;
            while (width < ScreenBuffer.MAX_BLOCKS_W && free(byUv, taken, startU + width, startV)) {
                width++;
            }
            int height = 1;
            grow:
            while (height < ScreenBuffer.MAX_BLOCKS_H) {
                for (int i = 0; i < width; i++) {
                    if (!free(byUv, taken, startU + i, startV + height)) break grow;
                }
                height++;
            }
            List<MonitorBlockEntity> rect = new ArrayList<>(width * height);
            for (int j = 0; j < height; j++) {
                for (int i = 0; i < width; i++) {
                    taken.add(key(startU + i, startV + j));
                    BlockPos target = byUv.get(key(startU + i, startV + j));
                    if (level.getBlockEntity(target) instanceof MonitorBlockEntity be) {
                        be.setLayout(i, j, width, height);
                        rect.add(be);
                    }
                }
            }
            // only the origin's cassette counts, so collect the others onto it
            gatherCassette(level, rect);
        }
    }

    private static void gatherCassette(ServerLevel level, List<MonitorBlockEntity> rect) {
        MonitorBlockEntity origin = null;
        for (MonitorBlockEntity be : rect) {
            if (be.isOrigin()) origin = be;
        }
        if (origin == null) return;
        for (MonitorBlockEntity be : rect) {
            if (be == origin || be.cassette().isEmpty()) continue;
            ItemStack moved = be.swapCassette(ItemStack.EMPTY);
            if (origin.cassette().isEmpty()) {
                origin.swapCassette(moved); // swapCassette re-links the screen to it
            } else {
                BlockPos pos = be.getBlockPos(); // origin already has a cassette - drop this one
                Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, moved);
            }
        }
    }

    private static boolean free(Map<Long, BlockPos> byUv, Set<Long> taken, int uCoord, int yCoord) {
        long k = key(uCoord, yCoord);
        return byUv.containsKey(k) && !taken.contains(k);
    }

    /** Coordinate along the module's "right" axis. */
    static int u(BlockPos pos, Direction side) {
        return side.getStepX() * pos.getX() + side.getStepZ() * pos.getZ();
    }

    /** packs two ints into one hash key */
    private static long key(int uCoord, int yCoord) {
        return ((long) uCoord << 32) | (yCoord & 0xFFFFFFFFL);
    }
}
