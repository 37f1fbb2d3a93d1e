// Stand-in for Vista: a camera's live video, with its post shader.
package net.mehvahdjukaar.vista.client.video_source;

import net.minecraft.resources.ResourceLocation;

public record LiveFeedVideoSource(ResourceLocation getPostShader) {
}
