/*
 * Registers one server-to-client payload on the mod event bus and applies each received copy on
 * the client thread. init must run with the mod bus so that register is called when
 * RegisterPayloadHandlersEvent fires. handle then looks up the block entity at the payload's
 * position in the receiving player's level and passes the bytes to applySync only when it is a
 * MonitorBlockEntity.
 */
package ru.rennonor.monitors.network;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import ru.rennonor.monitors.monitor.MonitorBlockEntity;

/**
 * Регистрация сетевых пакетов мода.
 */
public final class MonitorNetwork {

    private MonitorNetwork() {}

    public static void init(IEventBus modBus) {
        modBus.addListener(MonitorNetwork::register);
    }

    private static void register(RegisterPayloadHandlersEvent event) {
        // The registrar is created with network version string "1".
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToClient(
                MonitorSyncPayload.TYPE,
                MonitorSyncPayload.STREAM_CODEC,
                MonitorNetwork::handle);
    }

    private static void handle(MonitorSyncPayload payload, IPayloadContext ctx) {
        // PLAY-обработчик приходит на сетевом потоке — переносим в основной
        // поток клиента для безопасной работы с миром.
        ctx.enqueueWork(() -> {
            BlockEntity be = ctx.player().level().getBlockEntity(payload.pos());
            // A null or non-monitor block entity at that position means the payload is dropped
            // with no error.
            if (be instanceof MonitorBlockEntity monitor) {
                monitor.applySync(payload.data());
            }
        });
    }
}
