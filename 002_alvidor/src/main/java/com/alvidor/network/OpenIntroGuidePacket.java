package com.alvidor.network;

import com.alvidor.client.ui.guide.GuideScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** S→C: открыть вводный буклет на клиенте. Клиентский класс трогаем только
 *  внутри onClient, чтобы выделенный сервер его не грузил. */
public final class OpenIntroGuidePacket {
    /**
     * Sent to one player. Only the packet id goes on the wire.
     */
    public static void sendTo(ServerPlayer player) {
        KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
            new OpenIntroGuidePacket());
    }

    /** Нет полей — интро открывается без данных. */
    public static void encode(OpenIntroGuidePacket pkt, FriendlyByteBuf buf) {}
    /**
     * Each decode returns a new empty instance, since there is nothing to read.
     */
    public static OpenIntroGuidePacket decode(FriendlyByteBuf buf) { return new OpenIntroGuidePacket(); }

    public static void handle(OpenIntroGuidePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        KenshiPackets.onClient(ctx, () -> GuideScreen.openFromServer());
    }
}
