package ru.rennonor.monitors.compat.cc;

import dan200.computercraft.api.peripheral.PeripheralCapability;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

import ru.rennonor.monitors.monitor.MonitorContent;

/** CC:Tweaked integration: every monitor module is a "monitor" peripheral. */
public final class CcCompat {

    private CcCompat() {
    }

    public static void init(IEventBus modBus) {
        modBus.addListener(CcCompat::registerCapabilities);
    }

    private static void registerCapabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(PeripheralCapability.get(), MonitorContent.MONITOR_BE.get(), (be, side) -> {
            // Made once and kept on the module, so every computer and side sees the same peripheral.
            if (!(be.peripheral instanceof MonitorPeripheral)) {
                be.peripheral = new MonitorPeripheral(be);
            }
            return (MonitorPeripheral) be.peripheral;
        });
    }
}
