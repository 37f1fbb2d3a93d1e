// Stand-in for the game (Minecraft): a shader, known by name.
package net.minecraft.client.renderer;

public record ShaderInstance(String name) {
}
