/*
 * Sends the client a list of ore points for the OreSenseOverlay HUD. Each point has a position, a
 * block description key for the client to localise, and an int colour.
 */
package com.alvidor.network;

import com.alvidor.client.gui.OreSenseOverlay;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * S→C. Снимок ближайших руд для клиентского HUD-оверлея. Тип руды
 * передаётся ключом описания блока — клиент локализует.
 */
public final class OreSensePacket {

    /**
     * One point: where the ore is, which block it is as a description key, and the colour to draw
     * it with.
     */
    public record P(BlockPos pos, String descriptionId, int color) {}

    public final List<P> points;

    public OreSensePacket(List<P> points) {
        this.points = points;
    }

    /**
     * Writes the count, then for each point its position, the key limited to 64 characters, and a
     * 4-byte colour.
     */
    public static void encode(OreSensePacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.points.size());
        for (P p : pkt.points) {
            buf.m_130064_(p.pos());
            buf.m_130072_(p.descriptionId(), 64);
            buf.writeInt(p.color());
        }
    }

    /**
     * Reads in the same order as encode, with the same limit of 64 on the key.
     */
    public static OreSensePacket decode(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        List<P> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            list.add(new P(buf.m_130135_(), buf.m_130136_(64), buf.readInt()));
        }
        return new OreSensePacket(list);
    }

    /**
     * Replaces the overlay's points on the client main thread, and only when running on the
     * client.
     */
    public static void handle(OreSensePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                        () -> OreSenseOverlay.set(pkt.points)));
        ctx.get().setPacketHandled(true);
    }
}
