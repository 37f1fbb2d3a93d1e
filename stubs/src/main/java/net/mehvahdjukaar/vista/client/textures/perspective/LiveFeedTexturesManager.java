// Stand-in for Vista: hands out feed textures; a feed the client's level knows has rendered.
package net.mehvahdjukaar.vista.client.textures.perspective;

import java.util.UUID;

import net.mehvahdjukaar.moonlight.api.util.math.Vec2i;
import net.mehvahdjukaar.vista.common.broadcast.BroadcastManager;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

/**
 * Handles ignore the size, shader and flags given; hasRendered is true only when the client's
 * dimension knows the feed.
 */
public final class LiveFeedTexturesManager {
    public static Handle createHandle(UUID feed, Vec2i size) {
        return new Handle(feed);
    }

    public record Handle(UUID feed) {
        public LiveFeedTexture getTexture(ResourceLocation shader, boolean a, boolean b) {
            boolean known = BroadcastManager.getInstance(Minecraft.getInstance().level).getBroadcast(feed, true) != null;
            return new LiveFeedTexture(ResourceLocation.fromNamespaceAndPath("vista", "live_feed/" + feed), known);
        }
    }
}
