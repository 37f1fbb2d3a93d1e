/*
 * Carries a block position and a byte array from server to client. STREAM_CODEC joins write and
 * read, and MonitorNetwork registers it under TYPE.
 */
package ru.rennonor.monitors.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Пакет синхронизации дисплея монитора (сервер -> клиент).
 */
public record MonitorSyncPayload(BlockPos pos, byte[] data) implements CustomPacketPayload {

    /** Верхняя граница размера полезной нагрузки. */
    public static final int MAX_DATA = 1 << 20; // 1 МБ

    public static final Type<MonitorSyncPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("malachite_monitors", "monitor_sync"));

    public static final StreamCodec<FriendlyByteBuf, MonitorSyncPayload> STREAM_CODEC =
            CustomPacketPayload.codec(MonitorSyncPayload::write, MonitorSyncPayload::read);

    /**
     * The field order here must match read: position first, then the length-prefixed byte array.
     */
    private static void write(MonitorSyncPayload p, FriendlyByteBuf buf) {
        buf.writeBlockPos(p.pos);
        buf.writeByteArray(p.data);
    }

    private static MonitorSyncPayload read(FriendlyByteBuf buf) {
        // The length limit makes decoding fail when the declared array length exceeds MAX_DATA (1
        // << 20 = 1,048,576 bytes). A larger array sent by the server is therefore rejected by the
        // client.
        return new MonitorSyncPayload(buf.readBlockPos(), buf.readByteArray(MAX_DATA));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
