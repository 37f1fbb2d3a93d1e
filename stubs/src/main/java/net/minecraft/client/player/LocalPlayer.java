// Stand-in for the game (Minecraft): the player on its own client.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public final ClientLevel clientLevel;

    public LocalPlayer(ClientLevel level) {
        super(level);
        this.clientLevel = level;
    }
}
