// Stand-in for the game (Minecraft): a render type, known by name and texture.
package net.minecraft.client.renderer;

import java.util.function.Function;

import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.Util;
import net.minecraft.resources.ResourceLocation;

/**
 * A render type keeps only a name and texture; text types are cached per texture, so one location
 * always gives the same object, and create drops the format, mode, buffer size and other state.
 */
public class RenderType {
    private static final Function<ResourceLocation, RenderType> TEXT = Util.memoize(loc -> new RenderType("text", loc));
    private static final RenderType TEXT_BACKGROUND = new RenderType("text_background", null);

    public final String name;
    public final ResourceLocation texture;

    private RenderType(String name, ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    public static RenderType text(ResourceLocation texture) { return TEXT.apply(texture); }

    public static RenderType textBackground() { return TEXT_BACKGROUND; }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                    boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new RenderType(name, state.texture);
    }

    public static final class CompositeState {
        final ResourceLocation texture;

        private CompositeState(ResourceLocation texture) {
            this.texture = texture;
        }

        public static CompositeStateBuilder builder() { return new CompositeStateBuilder(); }

        public static final class CompositeStateBuilder {
            private ResourceLocation texture;

            public CompositeStateBuilder setShaderState(RenderStateShard.ShaderStateShard s) { return this; }

            public CompositeStateBuilder setTextureState(RenderStateShard.TextureStateShard s) {
                texture = s.texture;
                return this;
            }

            public CompositeStateBuilder setTransparencyState(RenderStateShard.TransparencyStateShard s) { return this; }

            public CompositeState createCompositeState(boolean outline) { return new CompositeState(texture); }
        }
    }
}
