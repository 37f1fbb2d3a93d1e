package ru.rennonor.monitors.api;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import ru.rennonor.monitors.client.MonitorRenderCache;
import ru.rennonor.monitors.monitor.MonitorBlockEntity;
import ru.rennonor.monitors.monitor.ScreenBuffer;
import ru.rennonor.monitors.monitor.VectorLayer;

/**
 * This monitor's screen as a flat 2D picture for a mod's UI.
 *
 * <p>{@link #drawOverlay} draws the monitor's cached overlay (pixels and text)
 * and its vector layer straight into a GUI rectangle.</p>
 */
public final class ScreenView {

    private ScreenView() {
    }

    /**
     * Draw the monitor's 2D screen into the current GUI.
     *
     * <p>The monitor is identified by its origin block. {@code screenOrigin} may
     * point at any BlockEntity — only a monitor origin is drawn.</p>
     *
     * <p>Works only on the client side, inside a loaded chunk. Otherwise it draws
     * nothing and returns {@code false}.</p>
     *
     * <p>The screen is stretched into the {@code w}x{@code h} rectangle at {@code
     * x,y} <em>as it is</em>: the call does not preserve aspect ratio, you pass a
     * rectangle with the right proportions yourself (see {@link #overlaySize}).</p>
     *
     * @return whether anything was drawn
     */
    public static boolean drawOverlay(GuiGraphics graphics, Level level,
                                       BlockPos screenOrigin,
                                       int x, int y, int w, int h) {
        // The chunk is checked before the block entity is read, so a position in an unloaded chunk
        // returns false instead of reaching into the world.
        if (level == null || !level.isClientSide || !level.hasChunkAt(screenOrigin)) {
            return false;
        }
        // Only the origin block has the whole screen's cache, so any other monitor block draws
        // nothing.
        if (!(level.getBlockEntity(screenOrigin) instanceof MonitorBlockEntity be) || !be.isOrigin()) {
            return false;
        }
        // The first call for a monitor creates its cache and only queues an update, so it can
        // return true while nothing is visible until the next frame start.
        MonitorRenderCache.of(be).drawOverlay(graphics, x, y, w, h);
        return true;
    }

    /**
     * Pixel size {width,height} of the monitor's own 2D image.
     *
     * <p>Use it to compute the target rectangle before calling {@link #drawOverlay}.
     * Returns {@code null} where there is no monitor origin on the client.</p>
     */
    public static int[] overlaySize(Level level, BlockPos screenOrigin) {
        if (level == null || !level.isClientSide || !level.hasChunkAt(screenOrigin)) {
            return null;
        }
        if (!(level.getBlockEntity(screenOrigin) instanceof MonitorBlockEntity be) || !be.isOrigin()) {
            return null;
        }
        ScreenBuffer b = be.clientBuffer();
        VectorLayer v = b.vector();
        // A vector space with its own size takes precedence over the block-based size.
        if (v.spaceWidth() > 0 && v.spaceHeight() > 0) {
            return new int[]{v.spaceWidth(), v.spaceHeight()};
        }
        // Example: a screen 3 blocks wide and 2 high gives {384, 256}.
        return new int[]{VideoSources.pixelsWide(b.blocksW()), VideoSources.pixelsHigh(b.blocksH())};
    }
}
