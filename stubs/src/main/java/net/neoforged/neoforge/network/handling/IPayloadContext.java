// Stand-in for the game (NeoForge): the receiving side of a payload; work runs at once.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public record IPayloadContext(Player player) {
    public void enqueueWork(Runnable task) {
        task.run();
    }
}
