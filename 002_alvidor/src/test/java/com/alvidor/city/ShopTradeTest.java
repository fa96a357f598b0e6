package com.alvidor.city;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.alvidor.TestHost;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.item.EconomyHelper;
import com.alvidor.item.KenshiItems;

import host.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 66 (shop trading): a confirmed basket moves the goods both ways and settles only the net in kats; a player who can't pay moves nothing. */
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
}
