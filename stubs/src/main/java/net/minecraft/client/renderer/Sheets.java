// Stand-in for the game (Minecraft): render types of the block atlas.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;

/**
 * Offers one translucent render type bound to the block atlas texture.
 */
public final class Sheets {
    private static final RenderType TRANSLUCENT_CULL = RenderType.create("translucent_cull_block_sheet",
            DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 256, false, true,
            RenderType.CompositeState.builder().setTextureState(new RenderStateShard.TextureStateShard(
                    ResourceLocation.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png"), false, true))
                    .createCompositeState(false));

    public static RenderType translucentCullBlockSheet() { return TRANSLUCENT_CULL; }
}
