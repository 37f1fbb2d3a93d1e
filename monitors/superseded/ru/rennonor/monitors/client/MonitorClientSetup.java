/*
 * Client-only subscriber: when block entity renderers are registered, it binds the monitor block
 * entity type to MonitorRenderer, built from the provider context.
 */
package ru.rennonor.monitors.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import ru.rennonor.monitors.MonitorsMod;
import ru.rennonor.monitors.monitor.MonitorContent;

@EventBusSubscriber(modid = MonitorsMod.MODID, value = Dist.CLIENT)
public final class MonitorClientSetup
{
    /**
     * Never instantiated; only the static event handler is used.
     */
    private MonitorClientSetup() {}

    @SubscribeEvent
    public static void registerRenderers(final EntityRenderersEvent.RegisterRenderers event)
    {
        event.registerBlockEntityRenderer(MonitorContent.MONITOR_BE.get(), MonitorRenderer::new);
    }
}
