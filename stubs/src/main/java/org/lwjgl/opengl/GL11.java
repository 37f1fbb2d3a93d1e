// Stand-in for LWJGL: the OpenGL constants the mod names.
package org.lwjgl.opengl;

public final class GL11 {
    public static final int GL_TEXTURE_2D = 0x0DE1;
    public static final int GL_COLOR_BUFFER_BIT = 0x4000;
}
