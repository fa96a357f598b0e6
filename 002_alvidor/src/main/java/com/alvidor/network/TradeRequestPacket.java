package com.alvidor.network;

import com.alvidor.city.ShopTrade;
import com.alvidor.entity.KenshiMobBase;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

/** C→S: "open this trader". */
public final class TradeRequestPacket {

    public final int entityId;

    public TradeRequestPacket(int entityId) { this.entityId = entityId; }

    public static void encode(TradeRequestPacket pkt, FriendlyByteBuf buf) {
        buf.writeInt(pkt.entityId);
    }

    public static TradeRequestPacket decode(FriendlyByteBuf buf) {
        return new TradeRequestPacket(buf.readInt());
    }

    /**
     * Compared against the squared distance, so there is no square root: 8 blocks gives 64.
     */
    static final double TRADE_REACH_SQ = 8.0 * 8.0; // server cap on trade distance (squared)

    /** Look up the live, trade-capable trader by id and open its shop to the sender. */
    public static void handle(TradeRequestPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            Entity e = player.m_284548_().m_6815_(pkt.entityId);
            // Server-authoritative distance: a packet can be sent at any range,
            // so re-check here or a player could open a shop across the map.
            if (e instanceof KenshiMobBase kmb
                    && reachable(player, kmb)
                    && ShopTrade.canTradeWith(kmb)) {
                ShopTrade.open(player.m_284548_(), kmb, player);
            }
        });
        ctx.get().setPacketHandled(true);
    }

    /** Shared server reach gate for trade packets: same level and within reach. */
    static boolean reachable(ServerPlayer player, Entity trader) {
        // Same level is checked first, because a distance across dimensions means nothing. A null
        // trader is never reachable.
        return trader != null
                && trader.m_9236_() == player.m_9236_()
                && trader.m_20280_(player) <= TRADE_REACH_SQ;
    }
}
