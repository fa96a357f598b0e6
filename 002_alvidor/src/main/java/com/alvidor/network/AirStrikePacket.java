/*
 * One packet type serves both directions, and handle tells them apart by whether the context has a
 * sending player. On the server it asks AirStrike for a strike; on the client it starts
 * AirStrikeClient playback with the carried id.
 */
package com.alvidor.network;

import com.alvidor.client.flight.AirStrikeClient;
import com.alvidor.mount.AirStrike;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Общий для C→S и S→C: на сервере запрашивает удар, на клиенте начинает показ с id (-1 по умолчанию).
 */
public final class AirStrikePacket {

    private final int id;

    /**
     * The no-argument form suits the client's request: the server branch never reads id, so -1
     * only fills the field.
     */
    public AirStrikePacket() { this(-1); }

    public AirStrikePacket(int id) { this.id = id; }

    public static void encode(AirStrikePacket p, FriendlyByteBuf buf) { buf.m_130130_(p.id); }

    public static AirStrikePacket decode(FriendlyByteBuf buf) { return new AirStrikePacket(buf.m_130242_()); }

    public static void handle(AirStrikePacket p, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        ServerPlayer sp = c.getSender();
        if (sp != null) {
            c.enqueueWork(() -> AirStrike.request(sp));
        } else {
            // DistExecutor keeps the AirStrikeClient call inside a client-only lambda, so this
            // branch does not reach client classes on a server.
            c.enqueueWork(() ->
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                            AirStrikeClient.start(p.id)));
        }
        c.setPacketHandled(true);
    }
}
