package ru.rennonor.monitors.monitor;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import ru.rennonor.monitors.MonitorsMod;
import ru.rennonor.monitors.compat.ModPresence;
import ru.rennonor.monitors.compat.vista.VistaCompat;

/** Серверный тик: формирование мониторов и синхронизация всех зарегистрированных экранов. */
@EventBusSubscriber(modid = MonitorsMod.MODID)
public final class MonitorTicker {
    private MonitorTicker() {}

    /**
     * A concurrent key set lets onServerTick remove screens during iteration without a
     * ConcurrentModificationException.
     */
    private static final Set<MonitorScreen> SCREENS = ConcurrentHashMap.newKeySet();
    /** Счётчик тиков — для периодического refresh сигнала Vista. */
    private static int tickCounter;

    static void register(MonitorScreen s) { SCREENS.add(s); }

    static void unregister(MonitorScreen s) { SCREENS.remove(s); }

    /** Текущий набор зарегистрированных экранов. */
    public static Iterable<MonitorScreen> screens() { return SCREENS; }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // A formation failure is only logged, so screen sync still runs this tick.
        try { MonitorFormation.processPending(); } catch (Exception e) {
            MonitorsMod.LOG.error("[malachite_monitors] monitor formation failed", e);
        }
        // The counter advances only while Vista is present, so the feed check runs on every 20th
        // tick: 20, 40, 60 and so on.
        boolean refreshSignal = ModPresence.VISTA && ++tickCounter % 20 == 0;
        for (MonitorScreen s : SCREENS) {
            if (!s.isValid()) { SCREENS.remove(s); continue; } // невалидный экран убираем из набора
            try {
                // Сигнал фида обновляется раз в 20 тиков.
                if (refreshSignal) {
                    UUID feed = s.feed;
                    // A screen with no feed gets no signal and needs no lookup.
                    s.signal = feed != null && VistaCompat.feedExists(s.level, feed);
                }
                s.sendUpdates();
            }
            catch (Exception e) { MonitorsMod.LOG.error("[malachite_monitors] monitor sync failed at {}", s.origin, e); }
        }
    }

    /** Чанк отправлен игроку: шлём ему полный снимок экранов в этом чанке. */
    @SubscribeEvent
    public static void onChunkSent(ChunkWatchEvent.Sent event) {
        // Only the origin block entity sends, so each screen's snapshot goes out once per chunk,
        // not once per block.
        for (BlockEntity be : event.getChunk().getBlockEntities().values()) {
            if (be instanceof MonitorBlockEntity m && m.isOrigin()) {
                MonitorScreen s = m.screen();
                if (s != null) s.sendSnapshot(event.getPlayer());
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The static sets outlive a stopped server, so they are emptied here before the next one
        // starts.
        SCREENS.clear();
        MonitorFormation.clear();
    }
}
