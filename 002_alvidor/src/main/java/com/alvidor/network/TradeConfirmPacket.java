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

/** Client → Server: confirm a trade with a specific trader. */
public final class TradeConfirmPacket {

    /**
     * Entity id of the trader.
     */
    public final int         entityId;

    /**
     * The stocked slots and units to BUY (parallel lists): each {@code buySlots[i]}
     * is a stocked slot index and {@code buyQtys[i]} how many units to buy from it.
     * Either list may be empty (buy nothing).
     */
    public final List<Integer> buySlots, buyQtys;

    /**
     * The INVENTORY slots and units to SELL (parallel lists): sell {@code sellQtys[i]}
     * units out of slot {@code sellSlots[i]}. Empty lists = no sales.
     */
    public final List<Integer> sellSlots, sellQtys;

    /**
     * Wire bound on the buy vector: only this many rows are encoded or decoded.
     */
    private static final int  MAX_BUY   = 256;
    /** Per-player minimum time between confirmed trades. */
    private static final long COOLDOWN_MS = 750;
    /**
     * Keyed by player UUID. An entry stays until clearCooldowns.
     */
    private static final Map<UUID, Long> lastTrade = new ConcurrentHashMap<>();

    /** Drop all per-player trade timestamps. */
    public static void clearCooldowns() { lastTrade.clear(); }

    public TradeConfirmPacket(int entityId, List<Integer> buySlots, List<Integer> buyQtys,
                              List<Integer> sellSlots, List<Integer> sellQtys) {
        this.entityId  = entityId;
        this.buySlots  = buySlots;  this.buyQtys  = buyQtys;
        this.sellSlots = sellSlots; this.sellQtys = sellQtys;
    }

    public static void encode(TradeConfirmPacket pkt, FriendlyByteBuf buf) {
        buf.writeInt(pkt.entityId);
        // At most 256 buy rows and 36 sell rows are encoded; extra rows are dropped silently. Each
        // qty list needs at least as many entries as its slot list.
        int bn = Math.min(pkt.buySlots.size(), MAX_BUY);
        buf.m_130130_(bn);
        for (int i = 0; i < bn; i++) { buf.m_130130_(pkt.buySlots.get(i)); buf.m_130130_(pkt.buyQtys.get(i)); }
        int sn = Math.min(pkt.sellSlots.size(), 36);
        buf.m_130130_(sn);
        for (int i = 0; i < sn; i++) { buf.m_130130_(pkt.sellSlots.get(i)); buf.m_130130_(pkt.sellQtys.get(i)); }
    }

    public static TradeConfirmPacket decode(FriendlyByteBuf buf) {
        int entityId = buf.readInt();
        // The count read from the wire is clamped again, so a huge count can't size the lists.
        int bn = Math.min(buf.m_130242_(), MAX_BUY);
        List<Integer> bSlots = new ArrayList<>(bn), bQtys = new ArrayList<>(bn);
        for (int i = 0; i < bn; i++) { bSlots.add(buf.m_130242_()); bQtys.add(buf.m_130242_()); }
        int sn = Math.min(buf.m_130242_(), 36);
        List<Integer> sSlots = new ArrayList<>(sn), sQtys = new ArrayList<>(sn);
        for (int i = 0; i < sn; i++) { sSlots.add(buf.m_130242_()); sQtys.add(buf.m_130242_()); }
        return new TradeConfirmPacket(entityId, bSlots, bQtys, sSlots, sQtys);
    }

    public static void handle(TradeConfirmPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            // per-player cooldown, so a client can't hammer-confirm trades
            long now = System.currentTimeMillis();
            // A player with no entry defaults to 0 and always passes.
            if (now - lastTrade.getOrDefault(player.m_20148_(), 0L) < COOLDOWN_MS) return;
            Entity e = player.m_284548_().m_6815_(pkt.entityId);
            if (!(e instanceof KenshiMobBase kmb)) return;
            if (!TradeRequestPacket.reachable(player, kmb)) return;
            if (!ShopTrade.canTradeWith(kmb)) return;
            // The timestamp is recorded only after every gate passes, so a rejected confirm
            // doesn't start the cooldown.
            lastTrade.put(player.m_20148_(), now);
            ShopTrade.confirm(player.m_284548_(), kmb, player,
                    pkt.buySlots, pkt.buyQtys, pkt.sellSlots, pkt.sellQtys);
        });
        ctx.get().setPacketHandled(true);
    }
}
