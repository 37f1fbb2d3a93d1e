/*
 * Mod entry point: NeoForge constructs this class with the mod event bus, and the constructor
 * registers monitor content and networking on it, adds ComputerCraft integration only when
 * ModPresence.CC is true, then logs which optional mods were detected.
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

@Mod(MonitorsMod.MODID)
public class MonitorsMod {

    public static final String MODID = "rennonor_monitors";
    public static final Logger LOG = LoggerFactory.getLogger("RENNONOR Monitors");

    public MonitorsMod(IEventBus modEventBus, ModContainer modContainer) {
        MonitorContent.init(modEventBus);
        MonitorNetwork.init(modEventBus);

        if (ModPresence.CC) {
            CcCompat.init(modEventBus);
        }

        LOG.info("[rennonor_monitors] loaded (CC:Tweaked: {}, Vista: {})",
                ModPresence.CC, ModPresence.VISTA);
    }
}
