// Stand-in for the game (Minecraft): memory for vertices, which the stand-in keeps in lists.
package com.mojang.blaze3d.vertex;

public final class ByteBufferBuilder {
    public ByteBufferBuilder(int capacity) {
    }
}
