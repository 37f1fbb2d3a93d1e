// Stand-in for the game (Minecraft): one quad of a model, its four corners.
package net.minecraft.client.renderer.block.model;

public record BakedQuad(float[][] corners) {
}
