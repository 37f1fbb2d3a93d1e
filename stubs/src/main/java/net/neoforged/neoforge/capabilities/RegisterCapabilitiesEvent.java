// Stand-in for the game (NeoForge): where mods register capability providers.
package net.neoforged.neoforge.capabilities;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Keeps one provider per type, replacing earlier ones; NeoForge keeps and tries several.
 */
public final class RegisterCapabilitiesEvent extends Event implements IModBusEvent {
    @SuppressWarnings("unchecked")
    public <T, C, BE extends BlockEntity> void registerBlockEntity(BlockCapability<T, C> cap, BlockEntityType<BE> type,
                                                                    ICapabilityProvider<? super BE, C, T> provider) {
        cap.providers.put(type, (be, c) -> ((ICapabilityProvider<BE, C, T>) provider).getCapability((BE) be, c));
    }
}
