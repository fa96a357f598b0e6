/*
 * Delivers the upper-world generator parameters to one player's client, where handle passes them
 * to HorizonWorldInfo on the main thread. sendTo takes the seed offset and island scale from the
 * level's KenshiBiomeSource and the continents flag from KenshiBiomeComputer. encode and decode
 * must keep the long, int, boolean order.
 */
package com.alvidor.network;

import com.alvidor.AlviDor;
import com.alvidor.client.horizon.HorizonWorldInfo;
import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeSource;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Параметры генератора верхнего мира → клиент ({@link HorizonWorldInfo}):
 * сдвиг сида, масштаб островов и режим континентов.
 */
public final class HorizonSeedPacket {
    private final long seedOffset;
    private final int islandScale;
    private final boolean continents;

    public HorizonSeedPacket(long seedOffset, int islandScale, boolean continents) {
        this.seedOffset = seedOffset;
        this.islandScale = islandScale;
        this.continents = continents;
    }

    public static void encode(HorizonSeedPacket pkt, FriendlyByteBuf buf) {
        buf.writeLong(pkt.seedOffset);
        buf.m_130130_(pkt.islandScale);
        buf.writeBoolean(pkt.continents);
    }

    public static HorizonSeedPacket decode(FriendlyByteBuf buf) {
        return new HorizonSeedPacket(buf.readLong(), buf.m_130242_(), buf.readBoolean());
    }

    public static void handle(HorizonSeedPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // The call runs only on the client distribution; on a server the queued task does nothing.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> HorizonWorldInfo.accept(pkt.seedOffset, pkt.islandScale, pkt.continents)));
        ctx.get().setPacketHandled(true);
    }

    /** Отправить актуальные параметры одному игроку. */
    public static void sendTo(ServerPlayer sp) {
        ServerLevel level = sp.f_8924_.m_129783_();
        // When this lookup yields anything other than a KenshiBiomeSource, there are no parameters
        // to read, so a warning with the player's name is logged and nothing is sent.
        if (!(level.m_7726_().m_8481_().m_62218_() instanceof KenshiBiomeSource bs)) {
            AlviDor.LOGGER.warn("[horizon] данные мира не отправлены {}: генератор верхнего мира не наш",
                    sp.m_36316_().getName());
            return;
        }
        // Only the given player receives the packet.
        KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                new HorizonSeedPacket(bs.getSeedOffset(), bs.getIslandScale(),
                        KenshiBiomeComputer.isContinents()));
    }
}
