/*
 * Registers MonitorRenderer as the client renderer for the monitor block entity type, through a
 * static handler that runs on the mod event bus during renderer registration.
 */
package ru.rennonor.monitors.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import ru.rennonor.monitors.MonitorsMod;
import ru.rennonor.monitors.monitor.MonitorContent;

/**
 * Регистрация клиентского рендерера блок-сущности монитора.
 */
@EventBusSubscriber(modid = MonitorsMod.MODID, value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class MonitorClientSetup {

    /**
     * Private constructor, so the class is used only through its static handler.
     */
    private MonitorClientSetup() {
    }

    /**
     * MONITOR_BE is resolved with get() when the event fires, not when the class loads.
     */
    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // This subscriber is registered for Dist.CLIENT only.
        event.registerBlockEntityRenderer(MonitorContent.MONITOR_BE.get(), MonitorRenderer::new);
    }
}
