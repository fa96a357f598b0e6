/*
 * Carries one far chunk's column data from the server to the client. encode writes x, z and then
 * the column data in the same order that decode reads them back. handle queues the store into
 * HorizonColumns on the game thread and does so only on the client side.
 */
package com.alvidor.horizon;

import com.alvidor.client.horizon.HorizonColumns;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Один дальний чанк сервер - клиент. Шлётся с троттлингом (см. {@link FarChunkService}).
 */
public final class FarChunkPacket {
    private final int x;
    private final int z;
    private final FarColumns.Chunk data;

    public FarChunkPacket(int x, int z, FarColumns.Chunk data) {
        this.x = x;
        this.z = z;
        this.data = data;
    }

    /**
     * The field order here must mirror decode exactly.
     */
    public static void encode(FarChunkPacket p, FriendlyByteBuf buf) {
        buf.writeInt(p.x);
        buf.writeInt(p.z);
        FarColumns.write(buf, p.data);
    }

    public static FarChunkPacket decode(FriendlyByteBuf buf) {
        int x = buf.readInt();
        int z = buf.readInt();
        return new FarChunkPacket(x, z, FarColumns.read(buf));
    }

    public static void handle(FarChunkPacket p, Supplier<NetworkEvent.Context> ctx) {
        // DistExecutor keeps the client-only HorizonColumns call from running on a server.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> HorizonColumns.store(p.x, p.z, p.data)));
        ctx.get().setPacketHandled(true);
    }
}
