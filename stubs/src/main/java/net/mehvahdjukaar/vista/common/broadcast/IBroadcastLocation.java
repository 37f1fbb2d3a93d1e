// Stand-in for Vista: where a feed's camera is.
package net.mehvahdjukaar.vista.common.broadcast;

import net.minecraft.core.GlobalPos;

public interface IBroadcastLocation {
    GlobalPos getChunkSendPosition();
}
