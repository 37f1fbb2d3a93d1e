// Stand-in for the game (Minecraft): built vertices.
package com.mojang.blaze3d.vertex;

import java.util.List;

public record MeshData(List<Vertex> vertices) {
    public static final class Vertex {
        public float x, y, z, u, v;
        public int color = -1;
    }
}
