package com.alvidor.network;

import com.alvidor.city.ShopTrade;
import com.alvidor.entity.KenshiMobBase;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server : open the trade menu at the given merchant.
 *
 * <p>The server re-validates (entity exists, is a {@link KenshiMobBase},
 * reachable) — the client can request a trade, but can't force one. The
 * actual trade data + validation + transaction live in {@link ShopTrade}.
 */
public final class TradeRequestPacket {

    public final int entityId;

    public TradeRequestPacket(int entityId) { this.entityId = entityId; }

    public static void encode(TradeRequestPacket pkt, FriendlyByteBuf buf) {
        buf.writeInt(pkt.entityId);
    }

    public static TradeRequestPacket decode(FriendlyByteBuf buf) {
        return new TradeRequestPacket(buf.readInt());
    }

    /** 8-block trade reach, squared. */
    static final double TRADE_REACH_SQ = 8.0 * 8.0;

    public static void handle(TradeRequestPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // The lookup and checks run later on the server thread through enqueueWork, not on the
        // network thread that decoded the packet.
        ctx.get().enqueueWork(() -> {
            var player = ctx.get().getSender();
            // A packet with no sender player is dropped without opening anything.
            if (player == null) return;
            Entity e = player.m_284548_().m_6815_(pkt.entityId);
            // The menu opens only if all three hold. An id that names another entity type, a mob
            // out of reach, or one ShopTrade refuses does nothing.
            if (e instanceof KenshiMobBase kmb && reachable(player, kmb) && ShopTrade.canTradeWith(kmb)) {
                ShopTrade.open(player.m_284548_(), kmb, player);
            }
        });
        // The packet is marked handled at once, whether or not a trade opens.
        ctx.get().setPacketHandled(true);
    }


    /** Server-side reach + same-level validation for a trade request. */
    static boolean reachable(ServerPlayer player, Entity trader) {
        // The null check lets callers pass a lookup result unchecked. The limit is 8 * 8 = 64, so
        // a trader 8 blocks away still passes.
        return trader != null
                && trader.m_9236_() == player.m_9236_()
                && trader.m_20280_(player) <= TRADE_REACH_SQ;
    }
}
