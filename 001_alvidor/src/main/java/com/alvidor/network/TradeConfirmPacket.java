/*
 * Sends a complete trade to the server as parallel lists: buy slots with quantities, and sell
 * slots with quantities. The server applies it through ShopTrade.confirm. It accepts at most one
 * confirm per player every COOLDOWN_MS, tracked in a static map shared by every handler call. A
 * confirm also has to pass the same entity, reach and can-trade checks as a single buy.
 */
package com.alvidor.network;

import com.alvidor.city.ShopTrade;
import com.alvidor.entity.KenshiMobBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

/** Client → server: buy and sell quantities (slot → count) to complete the deal. Guarded by
 *  a per-player cooldown against repeated confirms; list sizes are capped on both ends. */
public final class TradeConfirmPacket {
    private static final long COOLDOWN_MS = 750;
    /**
     * Player UUID mapped to the millisecond time of that player's last accepted confirm.
     */
    private static final Map<UUID, Long> lastTrade =
        new ConcurrentHashMap<>();
    /**
     * Forgets every player's cooldown, so the next confirm from anyone passes the time check.
     */
    public static void clearCooldowns() { lastTrade.clear(); }

    public final int entityId;
    public final List<Integer> buySlots, buyQtys, sellSlots, sellQtys;

    public TradeConfirmPacket(int entityId, List<Integer> buySlots, List<Integer> buyQtys,
                              List<Integer> sellSlots, List<Integer> sellQtys) {
        this.entityId = entityId; this.buySlots = buySlots; this.buyQtys = buyQtys;
        this.sellSlots = sellSlots; this.sellQtys = sellQtys;
    }

    public static void encode(TradeConfirmPacket pkt, FriendlyByteBuf buf) {
        buf.writeInt(pkt.entityId);
        // Each quantity list must be at least as long as its slot list. Only the first 27 buy
        // pairs and 36 sell pairs are written.
        int bn = Math.min(pkt.buySlots.size(), 27);
        buf.m_130130_(bn);
        for (int i = 0; i < bn; i++) { buf.m_130130_(pkt.buySlots.get(i)); buf.m_130130_(pkt.buyQtys.get(i)); }
        int sn = Math.min(pkt.sellSlots.size(), 36);
        buf.m_130130_(sn);
        for (int i = 0; i < sn; i++) { buf.m_130130_(pkt.sellSlots.get(i)); buf.m_130130_(pkt.sellQtys.get(i)); }
    }

    public static TradeConfirmPacket decode(FriendlyByteBuf buf) {
        int entityId = buf.readInt();
        // decode applies the same caps, so the lists handed to handle never exceed 27 and 36
        // entries.
        int bn = Math.min(buf.m_130242_(), 27);
        var bSlots = new ArrayList<Integer>(bn);
        var bQtys  = new ArrayList<Integer>(bn);
        for (int i = 0; i < bn; i++) { bSlots.add(buf.m_130242_()); bQtys.add(buf.m_130242_()); }
        int sn = Math.min(buf.m_130242_(), 36);
        var sSlots = new ArrayList<Integer>(sn);
        var sQtys  = new ArrayList<Integer>(sn);
        for (int i = 0; i < sn; i++) { sSlots.add(buf.m_130242_()); sQtys.add(buf.m_130242_()); }
        return new TradeConfirmPacket(entityId, bSlots, bQtys, sSlots, sQtys);
    }

    public static void handle(TradeConfirmPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            long now = System.currentTimeMillis();
            // A player with no entry compares against 0 and passes. Example: after a confirm
            // accepted at 1000 ms, one at 1500 is dropped (500 < 750) and one at 1800 passes.
            if (now - lastTrade.getOrDefault(player.m_20148_(), 0L) < COOLDOWN_MS) return;
            Entity e = player.m_284548_().m_6815_(pkt.entityId);
            if (!(e instanceof KenshiMobBase kmb) || !TradeRequestPacket.reachable(player, kmb)
                    || !ShopTrade.canTradeWith(kmb)) return;
            // The time is stored only after every check passes, so rejected confirms do not
            // restart the cooldown.
            lastTrade.put(player.m_20148_(), now);
            ShopTrade.confirm(player.m_284548_(), kmb, player, pkt.buySlots, pkt.buyQtys, pkt.sellSlots, pkt.sellQtys);
        });
        ctx.get().setPacketHandled(true);
    }
}
