package ru.rennonor.monitors.api;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * Supplies a frame of content for a monitor.
 *
 * <p>Return the texture of the frame to show — or {@code null} when your
 * content has nothing for this particular screen, and the next registered
 * source is asked.</p>
 *
 * <p>Be quick: it is polled during rendering. A thrown exception is logged
 * once per source and the next source is asked.</p>
 */
@FunctionalInterface
public interface VideoSource {

    /** Texture of one frame, or {@code null} when there is none. */
    @Nullable
    ResourceLocation frame(Level level, BlockPos blockEntityGlobal, int pixelsWide, int pixelsHigh);
}
