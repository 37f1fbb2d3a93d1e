// Stand-in for the game (Minecraft): how vertices are sorted.
package com.mojang.blaze3d.vertex;

public enum VertexSorting {
    ORTHOGRAPHIC_Z
}
