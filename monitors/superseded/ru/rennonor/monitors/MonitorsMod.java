/*
 * Mod entry point: the constructor receives the mod event bus and hands it to the monitor content
 * and network registration, and to CC:Tweaked integration only when ModPresence.CC reports the mod
 * loaded, then logs both presence flags.
 */
package ru.rennonor.monitors;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.rennonor.monitors.compat.ModPresence;
import ru.rennonor.monitors.compat.cc.CcCompat;
import ru.rennonor.monitors.monitor.MonitorContent;
import ru.rennonor.monitors.network.MonitorNetwork;

/**
 * Monitors mod entry point. CC:Tweaked is an optional dependency: its
 * integration is only initialised after the presence check.
 */
@Mod(MonitorsMod.MODID)
public class MonitorsMod
{
    public static final String MODID = "malachite_monitors";
    /**
     * Shared logger, also used by the client render cache to report failed monitor redraws.
     */
    public static final Logger LOG = LoggerFactory.getLogger("Malachite Monitors");

    public MonitorsMod(IEventBus modEventBus, ModContainer modContainer)
    {
        MonitorContent.init(modEventBus);
        MonitorNetwork.init(modEventBus);
        if (ModPresence.CC)
            CcCompat.init(modEventBus);
        LOG.info("[" + MODID + "] loaded (CC:Tweaked: {}, Vista: {})", ModPresence.CC, ModPresence.VISTA);
    }
}
