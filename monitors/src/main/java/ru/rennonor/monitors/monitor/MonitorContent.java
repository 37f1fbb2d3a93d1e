/*
 * Creates deferred registers for blocks, items and block entity types under the mod id. It
 * registers an opaque and a transparent MonitorBlock, a BlockItem for each, and one block entity
 * type that both blocks share. init must run with the mod bus: it adds the items first and then
 * attaches all three registers to the bus.
 */
package ru.rennonor.monitors.monitor;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import ru.rennonor.monitors.MonitorsMod;

/** The mod's blocks, their items and the monitor block entity type. */
public final class MonitorContent {

    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, MonitorsMod.MODID);
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, MonitorsMod.MODID);
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, MonitorsMod.MODID);

    /**
     * The opaque variant, whose panel is drawn as a model.
     */
    public static final DeferredHolder<Block, MonitorBlock> MONITOR = BLOCKS.register("monitor",
            () -> new MonitorBlock(BlockBehaviour.Properties.of(), false));
    // Nothing behind a transparent panel is hidden by it.
    public static final DeferredHolder<Block, MonitorBlock> TRANSPARENT_MONITOR = BLOCKS.register("transparent_monitor",
            () -> new MonitorBlock(BlockBehaviour.Properties.of().noOcclusion(), true));

    /**
     * One type covers both blocks, so both create MonitorBlockEntity and CcCompat's peripheral
     * capability applies to each; build is given no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MonitorBlockEntity>> MONITOR_BE =
            BLOCK_ENTITIES.register("monitor", () -> BlockEntityType.Builder.of(MonitorBlockEntity::new,
                    MONITOR.get(), TRANSPARENT_MONITOR.get()).build(null));

    private MonitorContent() {
    }

    public static void init(IEventBus modBus) {
        // Each block gets an item of the same name.
        for (DeferredHolder<Block, MonitorBlock> block : List.of(MONITOR, TRANSPARENT_MONITOR)) {
            // Each item takes its block's id path, "monitor" or "transparent_monitor"; block.get()
            // runs only inside the supplier, once blocks are registered.
            ITEMS.register(block.getId().getPath(), () -> new BlockItem(block.get(), new Item.Properties()));
        }
        // Items are added above, before their register is attached to the bus here.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
    }
}
