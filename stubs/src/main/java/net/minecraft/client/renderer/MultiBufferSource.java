// Stand-in for the game (Minecraft): vertex buffers by render type; ending a batch records it as drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    static BufferSource immediate(ByteBufferBuilder buffer) {
        return new BufferSource();
    }

    /** As Minecraft's immediate source: asking for another render type draws the previous one. */
    class BufferSource implements MultiBufferSource {
        private RenderType current;
        private BufferBuilder builder;

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            if (type != current) {
                endBatch();
                current = type;
                builder = new BufferBuilder();
            }
            return builder;
        }

        public void endBatch() {
            MeshData mesh = builder == null ? null : builder.build();
            if (mesh != null) {
                BufferUploader.DRAWN.add(new BufferUploader.Batch(current, current.texture, RenderSystem.target, mesh.vertices()));
            }
            current = null;
            builder = null;
        }
    }
}
