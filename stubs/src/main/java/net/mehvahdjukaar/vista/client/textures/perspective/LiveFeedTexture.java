// Stand-in for Vista: the texture a feed renders into.
package net.mehvahdjukaar.vista.client.textures.perspective;

import net.minecraft.resources.ResourceLocation;

public record LiveFeedTexture(ResourceLocation getTextureLocation, boolean hasRendered) {
}
