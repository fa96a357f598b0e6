/*
 * Carries three lists from server to client: border dots, shop markers and named storage markers.
 * All three are handed to TerritoryOverlay on the client. encode writes each list as a count
 * followed by its entries, in the order points, shops, storages. decode reads them back in exactly
 * that order, so a field added on one side must be added on the other at the same spot. The
 * shorter constructors fill the missing lists with empty ones, which still encode as a zero count.
 */
package com.alvidor.network;

import com.alvidor.client.gui.TerritoryOverlay;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: territory border points, shop markers and named storages near the player. */
public final class TerritoryOutlinePacket {
    /** color = ARGB dot tint. */
    public record P(int x, int z, int y, int color) {}
    public record Shop(int x, int y, int z, int type) {} // type = the lot's shop type
    public record Storage(int x, int y, int z, String name) {}
    public final List<P> points;
    public final List<Shop> shops;
    public final List<Storage> storages;

    public TerritoryOutlinePacket(List<P> points) { this(points, List.of()); }
    public TerritoryOutlinePacket(List<P> points, List<Shop> shops) {
        this(points, shops, List.of());
    }
    public TerritoryOutlinePacket(List<P> points, List<Shop> shops,
                                  List<Storage> storages) {
        this.points  = points;
        this.shops   = shops;
        this.storages = storages;
    }

    public static void encode(TerritoryOutlinePacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.points.size());
        // P goes on the wire as x, z, y, then color, the same order as the record. color uses
        // writeInt, the fixed four-byte form, because ARGB values with a high alpha byte are
        // negative ints.
        for (P p : pkt.points) { buf.m_130130_(p.x()); buf.m_130130_(p.z()); buf.m_130130_(p.y()); buf.writeInt(p.color()); }
        buf.m_130130_(pkt.shops.size());
        for (Shop sh : pkt.shops) { buf.m_130130_(sh.x()); buf.m_130130_(sh.y()); buf.m_130130_(sh.z()); buf.m_130130_(sh.type()); }
        buf.m_130130_(pkt.storages.size());
        // Names are written with a 32 limit, matching the 32 passed when they are read back.
        for (Storage st : pkt.storages) { buf.m_130130_(st.x()); buf.m_130130_(st.y()); buf.m_130130_(st.z()); buf.m_130072_(st.name(), 32); }
    }

    public static TerritoryOutlinePacket decode(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        List<P> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) list.add(new P(buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.readInt()));
        int m = buf.m_130242_();
        List<Shop> shops = new ArrayList<>(m);
        for (int i = 0; i < m; i++) shops.add(new Shop(buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_()));
        int k = buf.m_130242_();
        List<Storage> storages = new ArrayList<>(k);
        for (int i = 0; i < k; i++) storages.add(new Storage(buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130136_(32)));
        return new TerritoryOutlinePacket(list, shops, storages);
    }

    /**
     * The overlay update runs on the main thread, and only on the physical client.
     */
    public static void handle(TerritoryOutlinePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
            () -> () -> TerritoryOverlay.set(pkt.points, pkt.shops, pkt.storages)));
        ctx.get().setPacketHandled(true);
    }
}
