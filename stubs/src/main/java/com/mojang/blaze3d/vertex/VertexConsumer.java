// Stand-in for the game (Minecraft): takes vertices.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.block.model.BakedQuad;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Takes vertices through chained calls; putBulkData here writes only the transformed corners in
 * white and drops the given color, overlay and the quad's UVs, which Minecraft applies.
 */
public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int argb);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setLight(int light);

    default VertexConsumer addVertex(Matrix4f m, float x, float y, float z) {
        Vector3f v = m.transformPosition(x, y, z, new Vector3f());
        return addVertex(v.x, v.y, v.z);
    }

    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float r, float g, float b, float a, int light, int overlay) {
        for (float[] p : quad.corners()) addVertex(pose.pose(), p[0], p[1], p[2]).setColor(-1).setLight(light);
    }
}
