/*
 * Sends a trader's stock to the client, one item and one price per slot, along with the player's
 * and the trader's kats. The client opens the trade screen on the main thread using the decoded
 * packet.
 */
package com.alvidor.network;

import com.alvidor.client.TradeScreenOpener;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: trader stock with prices and both sides' kats, to open the trade screen. */
public final class TradeOpenPacket {
    public final int entityId;
    /**
     * slots and prices are parallel arrays: prices must hold at least slots.length entries,
     * because encode reads prices[i] for each slot.
     */
    public final ItemStack[] slots;
    public final int[] prices;
    public final long playerKats;
    /** The trader's kats. */
    public final long traderKats;

    public TradeOpenPacket(int entityId, ItemStack[] slots, int[] prices, long playerKats,
                           long traderKats) {
        this.entityId = entityId; this.slots = slots; this.prices = prices; this.playerKats = playerKats;
        this.traderKats = traderKats;
    }

    public static void encode(TradeOpenPacket pkt, FriendlyByteBuf buf) {
        buf.writeInt(pkt.entityId);
        // The slot count goes first as a plain int, and decode sizes both arrays from it.
        buf.writeInt(pkt.slots.length);
        for (int i = 0; i < pkt.slots.length; i++) { buf.m_130055_(pkt.slots[i]); buf.writeInt(pkt.prices[i]); }
        buf.writeLong(pkt.playerKats);
        buf.writeLong(pkt.traderKats);
    }

    public static TradeOpenPacket decode(FriendlyByteBuf buf) {
        int entityId = buf.readInt();
        int size = buf.readInt();
        ItemStack[] slots = new ItemStack[size];
        int[] prices = new int[size];
        for (int i = 0; i < size; i++) { slots[i] = buf.m_130267_(); prices[i] = buf.readInt(); }
        // The player's kats come before the trader's, matching the order in encode.
        long kats = buf.readLong();
        long traderKats = buf.readLong();
        return new TradeOpenPacket(entityId, slots, prices, kats, traderKats);
    }

    public static void handle(TradeOpenPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
            () -> () -> TradeScreenOpener.open(pkt)));
        ctx.get().setPacketHandled(true);
    }
}
