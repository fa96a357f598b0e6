/*
 * Carries a trader's shop state from server to client and opens the trade screen there. encode and
 * decode must keep the same field order: entity id, stock count, then each stack followed by its
 * price, both kat balances, then the sell-price array. Changing the order or a field's width on
 * one side only makes every later field read wrong.
 */
package com.alvidor.network;

import com.alvidor.client.TradeScreenOpener;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → Client: open the shop trading UI for an NPC.
 *
 * <p>Carries everything the trade screen needs in one round-trip: the stocked
 * items with their asking prices, both sides' kats, and the trader's sell prices.
 */
public final class TradeOpenPacket {

    public final int             entityId;
    public final ItemStack[]     slots;
    /**
     * Parallel to slots: encode reads prices[i] for every stack index, so it needs at least
     * slots.length entries.
     */
    public final int[]           prices;
    public final long            playerKats;
    public final long            traderKats;
    /** Prices the trader pays for sellable items. */
    public final int[]           sellPrices;

    public TradeOpenPacket(int entityId, ItemStack[] slots, int[] prices,
                           long playerKats, long traderKats, int[] sellPrices) {
        this.entityId   = entityId;
        this.slots      = slots;
        this.prices     = prices;
        this.playerKats = playerKats;
        this.traderKats = traderKats;
        this.sellPrices = sellPrices;
    }

    public static void encode(TradeOpenPacket pkt, FriendlyByteBuf buf) {
        buf.writeInt(pkt.entityId);
        buf.writeInt(pkt.slots.length);
        for (int i = 0; i < pkt.slots.length; i++) {
            buf.m_130055_(pkt.slots[i]);
            buf.writeInt(pkt.prices[i]);
        }
        buf.writeLong(pkt.playerKats);
        buf.writeLong(pkt.traderKats);
        buf.m_130089_(pkt.sellPrices);
    }

    public static TradeOpenPacket decode(FriendlyByteBuf buf) {
        int entityId = buf.readInt();
        // The count is a plain int, matching writeInt in encode; since stacks and prices are
        // interleaved, a count of 2 reads stack, price, stack, price.
        int size     = buf.readInt();
        ItemStack[] slots  = new ItemStack[size];
        int[]       prices = new int[size];
        for (int i = 0; i < size; i++) {
            slots[i]  = buf.m_130267_();
            prices[i] = buf.readInt();
        }
        long kats       = buf.readLong();
        long traderKats = buf.readLong();
        // Read back with a 64-entry limit, so a sell-price array longer than 64 fails to decode.
        int[] sell      = buf.m_130116_(64);
        return new TradeOpenPacket(entityId, slots, prices, kats, traderKats, sell);
    }

    public static void handle(TradeOpenPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // enqueueWork moves the work onto the main thread, and unsafeRunWhenOn makes sure the
        // screen code is reached only on the client dist.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> TradeScreenOpener.open(pkt)));
        ctx.get().setPacketHandled(true);
    }
}
