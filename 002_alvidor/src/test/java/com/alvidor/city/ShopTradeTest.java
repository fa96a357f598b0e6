package com.alvidor.city;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.alvidor.TestHost;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.entity.npc.patrol.PatrolGoal;
import com.alvidor.item.EconomyHelper;
import com.alvidor.item.KenshiItems;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.TradeBuyPacket;
import com.alvidor.network.TradeOpenPacket;
import com.alvidor.network.TradeSellPacket;

import host.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Shop trading: a confirmed basket moves the goods both ways and settles only the net in kats; a player who can't pay moves nothing; the host's own items are priced too, food by its nutrition; a single buy pays the trader and a single sale is paid from its till; an NPC buy pays it past a full till; a trader stands still, with no patrol to walk it away. */
class ShopTradeTest {
    static Main host;
    static ServerLevel level;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.server(1);
        level = host.server().m_129783_();
    }

    static long kats(SimpleContainer c) { return EconomyHelper.katBalance(c); }

    @Test
    void basketSettlesTheNetAndABrokeBuyerMovesNothing() {
        KenshiMobBase trader = (KenshiMobBase) KenshiEntities.SHEK_MALE.get().m_20615_(level);
        SimpleContainer pack = trader.getPersonalInventory();      // no guard post: it sells from its pack
        pack.m_6836_(0, new ItemStack(KenshiItems.TERRAIN_SCANNER.get()));   // 60 to buy
        pack.m_6836_(1, new ItemStack(KenshiItems.KAT.get(), 20));
        ServerPlayer p = host.join("buyer");
        trader.m_6034_(p.m_20185_() + 1, p.m_20186_(), p.m_20189_()); // the buyer stands at the trader
        Inventory inv = p.m_150109_();
        inv.m_6836_(0, new ItemStack(KenshiItems.OLD_MAP.get()));          // sells for 20
        inv.m_6836_(1, new ItemStack(KenshiItems.KAT.get(), 30));

        ShopTrade.open(level, trader, p);
        ShopTrade.confirm(level, trader, p, List.of(0), List.of(1), List.of(0), List.of(1));
        assertEquals(1, pack.m_8020_(0).m_41613_(), TestHost.said(p).toString());  // 30 + 20 < 60: refused
        assertEquals(30, EconomyHelper.katBalance(p));
        assertTrue(TestHost.said(p).stream().anyMatch(s -> s.contains("player_broke")), TestHost.said(p).toString());

        inv.m_6836_(2, new ItemStack(KenshiItems.KAT.get(), 20));
        ShopTrade.confirm(level, trader, p, List.of(0), List.of(1), List.of(0), List.of(1));
        assertTrue(inv.m_36063_(new ItemStack(KenshiItems.TERRAIN_SCANNER.get())), TestHost.said(p).toString());
        assertEquals(KenshiItems.OLD_MAP.get(), pack.m_8020_(0).m_41720_()); // the map took the scanner's place
        assertTrue(inv.m_8020_(0).m_41619_());
        assertEquals(10, EconomyHelper.katBalance(p));                  // paid the net 40 of 50
        assertEquals(60, kats(pack));
    }

    @Test
    void theShopPricesTheHostsOwnItems() {
        KenshiMobBase trader = (KenshiMobBase) KenshiEntities.SHEK_MALE.get().m_20615_(level);
        trader.getPersonalInventory().m_6836_(0, new ItemStack(Items.f_42416_, 4));
        ServerPlayer p = host.join("browser");
        p.m_150109_().m_6836_(0, new ItemStack(Items.f_42416_, 2));
        ShopTrade.open(level, trader, p);
        TradeOpenPacket shown = (TradeOpenPacket) KenshiPackets.CHANNEL.sentTo(p).stream()
                .filter(m -> m instanceof TradeOpenPacket).findFirst().orElseThrow();
        assertEquals(Items.f_42416_, shown.slots[0].m_41720_());
        assertEquals(TradePricing.priceOf(shown.slots[0]), shown.prices[0]);
        assertEquals(TradePricing.sellPriceOf(p.m_150109_().m_8020_(0)), shown.sellPrices[0]);
        assertEquals(3, TradePricing.priceOf(new ItemStack(Items.f_42406_)));  // bread, from its nutrition 5
    }

    @Test
    void aSingleBuyPaysTheTraderAndASingleSaleIsPaidFromItsTill() {
        KenshiMobBase trader = (KenshiMobBase) KenshiEntities.SHEK_MALE.get().m_20615_(level);
        trader.setRole(BehaviorRole.TRADER);
        SimpleContainer pack = trader.getPersonalInventory();      // no guard post: it sells from its pack
        pack.m_6836_(0, new ItemStack(KenshiItems.TERRAIN_SCANNER.get()));
        ServerPlayer p = host.join("single");
        trader.m_6034_(p.m_20185_() + 1, p.m_20186_(), p.m_20189_());
        level.m_7967_(trader);
        Inventory inv = p.m_150109_();
        inv.m_6836_(0, new ItemStack(KenshiItems.KAT.get(), 64));
        inv.m_6836_(1, new ItemStack(KenshiItems.OLD_MAP.get(), 2));

        TestHost.send(p, new TradeBuyPacket(trader.m_19879_(), 0));     // one scanner
        assertTrue(inv.m_36063_(new ItemStack(KenshiItems.TERRAIN_SCANNER.get())), TestHost.said(p).toString());
        long paid = 64 - EconomyHelper.katBalance(p);
        assertTrue(paid > 0);
        assertEquals(paid, kats(pack));                                // the price went into the trader's till

        TestHost.send(p, new TradeSellPacket(trader.m_19879_(), 1));    // one map, paid out of the till
        long gained = EconomyHelper.katBalance(p) - (64 - paid);
        assertTrue(gained > 0, TestHost.said(p).toString());
        assertEquals(1, inv.m_8020_(1).m_41613_());
        assertEquals(paid - gained, kats(pack));

        for (int i = 0; i < pack.m_6643_(); i++)                       // the till is emptied
            if (pack.m_8020_(i).m_41720_() == KenshiItems.KAT.get()) pack.m_6836_(i, ItemStack.f_41583_);
        long before = EconomyHelper.katBalance(p);
        TestHost.send(p, new TradeSellPacket(trader.m_19879_(), 1));    // a broke trader buys nothing
        assertEquals(before, EconomyHelper.katBalance(p));
        assertEquals(1, inv.m_8020_(1).m_41613_());
        assertTrue(TestHost.said(p).stream().anyMatch(s -> s.contains("trader_broke")), TestHost.said(p).toString());
    }

    /** An NPC's purchase still pays the shop when its till slot is full: the kats go into the shop's other slots. */
    @Test
    void anNpcBuyPaysAShopWhoseTillIsFull() {
        KenshiMobBase trader = (KenshiMobBase) KenshiEntities.SHEK_MALE.get().m_20615_(level);
        SimpleContainer pack = trader.getPersonalInventory();
        pack.m_6836_(0, new ItemStack(KenshiItems.TERRAIN_SCANNER.get()));
        pack.m_6836_(12, new ItemStack(KenshiItems.KAT.get(), 64));       // the till slot is full
        long[] paid = new long[1];
        ItemStack bought = ShopTrade.npcBuy(level, trader, 1000, paid, s -> true);
        assertEquals(KenshiItems.TERRAIN_SCANNER.get(), bought.m_41720_());
        assertEquals(64 + paid[0], kats(pack));
    }

    @Test
    void aTraderStandsStillToBeTalkedTo() {
        KenshiMobBase trader = (KenshiMobBase) KenshiEntities.SHEK_MALE.get().m_20615_(level);
        trader.setRole(BehaviorRole.TRADER);
        assertFalse(trader.f_21345_.m_148105_().stream().map(WrappedGoal::m_26015_)
                .anyMatch(g -> g instanceof PatrolGoal), "the trader patrols away from its shop");
    }
}
