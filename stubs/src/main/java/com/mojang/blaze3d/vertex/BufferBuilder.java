// Stand-in for the game (Minecraft): collects vertices.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps each vertex's position, color and UV as an object in a list; the light given to setLight
 * is dropped in this stub, unlike Minecraft, which stores it with the vertex.
 */
public class BufferBuilder implements VertexConsumer {
    private List<MeshData.Vertex> vertices = new ArrayList<>();

    private MeshData.Vertex last() { return vertices.get(vertices.size() - 1); }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        MeshData.Vertex v = new MeshData.Vertex();
        v.x = x;
        v.y = y;
        v.z = z;
        vertices.add(v);
        return this;
    }

    @Override
    public VertexConsumer setColor(int argb) {
        last().color = argb;
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        last().u = u;
        last().v = v;
        return this;
    }

    @Override
    public VertexConsumer setLight(int light) { return this; }

    /** The vertices so far, or null when there are none. */
    public MeshData build() {
        if (vertices.isEmpty()) return null;
        MeshData mesh = new MeshData(vertices);
        vertices = new ArrayList<>();
        return mesh;
    }

    public MeshData buildOrThrow() {
        MeshData mesh = build();
        if (mesh == null) throw new IllegalStateException("BufferBuilder was empty");
        return mesh;
    }
}
