// Stand-in for the game (Minecraft): a 6-wide, 9-high font that records what it draws.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;

/**
 * Every character is 6 wide, where Minecraft measures each glyph, and drawing only records the
 * text and color.
 */
public class Font {
    public record Drawn(String text, int color) {}

    public final int lineHeight = 9;
    public final List<Drawn> drawn = new ArrayList<>();

    public int width(String text) { return 6 * text.length(); }

    public int width(Component text) { return width(text.getString()); }

    public int drawInBatch(String text, float x, float y, int color, boolean shadow, Matrix4f pose,
                           MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        drawn.add(new Drawn(text, color));
        return (int) x + width(text);
    }

    public int drawInBatch(Component text, float x, float y, int color, boolean shadow, Matrix4f pose,
                           MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return drawInBatch(text.getString(), x, y, color, shadow, pose, buffers, mode, background, light);
    }

    public enum DisplayMode {
        NORMAL
    }
}
