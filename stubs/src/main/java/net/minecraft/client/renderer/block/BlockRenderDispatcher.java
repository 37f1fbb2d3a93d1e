// Stand-in for the game (Minecraft): block models; every block is a unit cube with one quad per face.
package net.minecraft.client.renderer.block;

import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockRenderDispatcher {
    private static final BakedModel CUBE = (state, side, random, data, type) -> side == null ? List.of() : List.of(face(side));

    public BakedModel getBlockModel(BlockState state) {
        return CUBE;
    }

    private static BakedQuad face(Direction d) {
        float[][] c = new float[4][];
        for (int i = 0; i < 4; i++) {
            // Two of the axes sweep the face; the stepped axis sits on the side it points to.
            int a = i == 1 || i == 2 ? 1 : 0, b = i >= 2 ? 1 : 0;
            float x = d.getStepX() != 0 ? (d.getStepX() + 1) / 2f : a;
            float y = d.getStepY() != 0 ? (d.getStepY() + 1) / 2f : d.getStepX() != 0 ? a : b;
            float z = d.getStepZ() != 0 ? (d.getStepZ() + 1) / 2f : b;
            c[i] = new float[]{x, y, z};
        }
        return new BakedQuad(c);
    }
}
