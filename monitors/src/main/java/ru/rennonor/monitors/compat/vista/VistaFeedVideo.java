package ru.rennonor.monitors.compat.vista;

import java.util.UUID;

import javax.annotation.Nullable;

import net.mehvahdjukaar.moonlight.api.util.math.Vec2i;
import net.mehvahdjukaar.vista.client.textures.perspective.LiveFeedTexture;
import net.mehvahdjukaar.vista.client.textures.perspective.LiveFeedTexturesManager;
import net.mehvahdjukaar.vista.client.video_source.LiveFeedVideoSource;
import net.mehvahdjukaar.vista.common.broadcast.BroadcastManager;
import net.mehvahdjukaar.vista.common.cassette.IBroadcastSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * Client-side helper: turns a Vista feed id into the texture of its live feed.
 */
public final class VistaFeedVideo {

    @Nullable private UUID feed;
    @Nullable private Vec2i size;
    @Nullable private LiveFeedTexturesManager.Handle handle;

    /**
     * Returns the texture of {@code feedId}, (re)creating the texture handle when the feed
     * or its size differs from the last call. Returns null until the texture has rendered.
     */
    @Nullable
    public ResourceLocation frame(Level level, UUID feedId, int blocksW, int blocksH) {
        IBroadcastSource source = BroadcastManager.getInstance(level).getBroadcast(feedId, true);
        if (source == null) return null;

        ResourceLocation shader = null;
        if ((Object) source.getBroadcastVideo() instanceof LiveFeedVideoSource video) {
            shader = video.getPostShader();
        }
        Vec2i newSize = new Vec2i(16 * blocksW, 16 * blocksH);
        if (handle == null || !feedId.equals(feed) || !newSize.equals(size)) {
            handle = LiveFeedTexturesManager.createHandle(feedId, newSize);
            feed = feedId;
            size = newSize;
        }

        LiveFeedTexture texture = handle.getTexture(shader, true, false);
        return texture != null && texture.hasRendered() ? texture.getTextureLocation() : null;
    }
}
