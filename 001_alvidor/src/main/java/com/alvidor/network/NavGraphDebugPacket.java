/*
 * Carries a list of CityNavGraph.DebugEdge values from server to client, where they are handed to
 * NavGraphDebugOverlay for drawing.
 */
package com.alvidor.network;

import com.alvidor.client.gui.NavGraphDebugOverlay;
import com.alvidor.worldgen.city.CityNavGraph;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * S→C. Снимок рёбер CityNavGraph для дебаг-рендера карты.
 */
public final class NavGraphDebugPacket {

    public final List<CityNavGraph.DebugEdge> edges;

    public NavGraphDebugPacket(List<CityNavGraph.DebugEdge> edges) {
        this.edges = edges;
    }

    /**
     * Writes the count first, then four fields for each edge. decode must read them back in
     * exactly this order and with the matching buffer methods.
     */
    public static void encode(NavGraphDebugPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.edges.size());
        for (CityNavGraph.DebugEdge e : pkt.edges) {
            buf.m_130064_(e.from());
            buf.m_130064_(e.to());
            buf.m_130130_(e.dy());
            buf.writeBoolean(e.climb());
        }
    }

    /**
     * The count read first sets both the list's initial capacity and the number of edges read.
     */
    public static NavGraphDebugPacket decode(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        List<CityNavGraph.DebugEdge> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            list.add(new CityNavGraph.DebugEdge(
                    buf.m_130135_(), buf.m_130135_(),
                    buf.m_130242_(), buf.readBoolean()));
        }
        return new NavGraphDebugPacket(list);
    }

    /**
     * The overlay is updated on the client main thread. The nested supplier means
     * NavGraphDebugOverlay is only touched when running on the client.
     */
    public static void handle(NavGraphDebugPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                        () -> NavGraphDebugOverlay.set(pkt.edges)));
        ctx.get().setPacketHandled(true);
    }
}
