/*
 * Checks two small rules with fresh objects and no world. MonitorSyncPayload's codec decodes data
 * of up to MAX_DATA bytes and throws above that. ExternalSignal reports a position as active only
 * for its hold time after mark.
 */
package ru.rennonor.monitors.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

import ru.rennonor.monitors.network.MonitorSyncPayload;

class SignalAndPayloadTest {

    @Test
    void aPayloadOverMaxDataIsRefused() {
        FriendlyByteBuf buf = new FriendlyByteBuf();
        MonitorSyncPayload.STREAM_CODEC.encode(buf, new MonitorSyncPayload(new BlockPos(0, 0, 0), new byte[MonitorSyncPayload.MAX_DATA]));
        assertEquals(MonitorSyncPayload.MAX_DATA, MonitorSyncPayload.STREAM_CODEC.decode(buf).data().length);
        // Encoding accepts the oversized array, and decode reads the same buffer after the first
        // payload, so it meets this one and throws.
        MonitorSyncPayload.STREAM_CODEC.encode(buf, new MonitorSyncPayload(new BlockPos(0, 0, 0), new byte[MonitorSyncPayload.MAX_DATA + 1]));
        assertThrows(RuntimeException.class, () -> MonitorSyncPayload.STREAM_CODEC.decode(buf));
    }

    @Test
    void anExternalDrawCountsAsSignalForItsHoldTimeOnly() throws InterruptedException {
        BlockPos pos = new BlockPos(-50, 10, -50);
        assertFalse(ExternalSignal.active(Level.OVERWORLD, pos));
        ExternalSignal.mark(Level.OVERWORLD, pos);
        assertTrue(ExternalSignal.active(Level.OVERWORLD, pos));
        // 1100 ms outlasts the hold time, so the hold must be under 1.1 seconds for the signal to
        // drop.
        Thread.sleep(1100);
        assertFalse(ExternalSignal.active(Level.OVERWORLD, pos));
    }
}
