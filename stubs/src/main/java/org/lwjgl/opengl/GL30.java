// Stand-in for LWJGL: there is no GPU, so the call changes nothing.
package org.lwjgl.opengl;

public final class GL30 {
    public static void glGenerateMipmap(int target) {
    }
}
