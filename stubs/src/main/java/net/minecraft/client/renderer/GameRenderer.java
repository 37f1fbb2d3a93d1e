// Stand-in for the game (Minecraft): the core shaders.
package net.minecraft.client.renderer;

/**
 * Each getter returns one fixed shader, named for its layout.
 */
public final class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color");
    private static final ShaderInstance POSITION_TEX = new ShaderInstance("position_tex");
    private static final ShaderInstance POSITION_TEX_COLOR = new ShaderInstance("position_tex_color");

    public static ShaderInstance getPositionColorShader() { return POSITION_COLOR; }

    public static ShaderInstance getPositionTexShader() { return POSITION_TEX; }

    public static ShaderInstance getPositionTexColorShader() { return POSITION_TEX_COLOR; }
}
