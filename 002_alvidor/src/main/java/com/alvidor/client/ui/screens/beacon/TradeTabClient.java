package com.alvidor.client.ui.screens.beacon;

import com.alvidor.client.gui.TradeScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Client half of the beacon's trade tab: holds the last view the server sent,
 * and routes it to the list, the deal table, the convoy screen, or back to the
 * list after a confirmation.
 */
public final class TradeTabClient {
    private TradeTabClient() {}

    static CompoundTag data = new CompoundTag();

    public static CompoundTag data() { return data; }

    public static void receive(CompoundTag tag) {
        Minecraft mc = Minecraft.m_91087_();
        // Any view value not listed here is ignored.
        switch (tag.m_128461_("view")) {
            case "tab" -> {
                // Only a "tab" view replaces the stored data; deal and convoy views leave it
                // unchanged.
                data = tag;
                // Refresh only a listing that is currently shown.
                if (mc.f_91080_ instanceof TradeTabScreen s) s.refresh();
            }
            case "deal" -> mc.m_91152_(dealScreen(tag));
            case "convoy" -> mc.m_91152_(new ConvoyScreen(tag));
            case "sent" -> mc.m_91152_(new TradeTabScreen());
            default -> {}
        }
    }

    /** Builds the deal screen from the catalog and stock lists of the tag. */
    private static TradeScreen dealScreen(CompoundTag tag) {
        // 10 is the compound tag type, so only compound entries are read. The three arrays share
        // one index per catalog entry.
        ListTag cat = tag.m_128437_("catalog", 10);
        ItemStack[] goods = new ItemStack[cat.size()];
        int[] prices = new int[cat.size()];
        int[] trendBuy = new int[cat.size()];
        for (int i = 0; i < cat.size(); i++) {
            CompoundTag c = cat.m_128728_(i);
            goods[i] = ItemStack.m_41712_(c);
            // The count from "Cnt" is floored at 1, so a missing or zero count still gives one
            // item.
            goods[i].m_41764_(Math.max(1, c.m_128451_("Cnt")));
            prices[i] = c.m_128451_("price");
            trendBuy[i] = c.m_128451_("trend");
        }
        ListTag stock = tag.m_128437_("stock", 10);
        ItemStack[] stacks = new ItemStack[stock.size()];
        int[] stockPrices = new int[stock.size()];
        int[] trendSell = new int[stock.size()];
        for (int i = 0; i < stock.size(); i++) {
            CompoundTag c = stock.m_128728_(i);
            stacks[i] = ItemStack.m_41712_(c);
            stacks[i].m_41764_(Math.max(1, c.m_128451_("Cnt")));
            stockPrices[i] = c.m_128451_("price");
            trendSell[i] = c.m_128451_("trend");
        }
        // The label is resolved to a plain string here, before the screen is built.
        String label = Component.m_237110_("alvidor.trade.deal.stock",
                tag.m_128451_("unsellable")).getString();
        return new TradeScreen(tag.m_128461_("city"), goods, prices,
                tag.m_128454_("treasury"), tag.m_128454_("till"),
                stacks, stockPrices, label).trends(trendBuy, trendSell);
    }

    public static void reset() { data = new CompoundTag(); }
}
