package com.alvidor.city;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.alvidor.TestHost;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.item.EconomyHelper;
import com.alvidor.item.KenshiItems;
import com.mojang.authlib.GameProfile;

import host.Main;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 66 (shop trading): a confirmed basket moves the goods both ways and settles only the net in kats; a player who can't pay moves nothing. */
class ShopTradeTest {
    static ServerLevel level;

    @BeforeAll
    static void start() throws Exception {
        Main host = TestHost.server(1);
        level = host.server().m_129783_();
    }

    /** A player standing at the trader with a real inventory. */
    static final class Buyer extends ServerPlayer {
        final UUID id = UUID.randomUUID();
        final Inventory inv = new Inventory(this);
        final List<String> said = new ArrayList<>();
        Buyer() { super(new GameProfile(UUID.randomUUID(), "buyer")); }
        @Override public UUID m_20148_() { return id; }
        @Override public Inventory m_150109_() { return inv; }
        @Override public Level m_9236_() { return level; }
        @Override public ServerLevel m_284548_() { return level; }
        @Override public void m_213846_(Component c) { said.add(c.getString()); }
    }

    static long kats(SimpleContainer c) { return EconomyHelper.katBalance(c); }

    @Test
    void basketSettlesTheNetAndABrokeBuyerMovesNothing() {
        KenshiMobBase trader = (KenshiMobBase) KenshiEntities.SHEK_MALE.get().m_20615_(level);
        SimpleContainer pack = trader.getPersonalInventory();      // no guard post: it sells from its pack
        pack.m_6836_(0, new ItemStack(KenshiItems.TERRAIN_SCANNER.get()));   // 60 to buy
        pack.m_6836_(1, new ItemStack(KenshiItems.KAT.get(), 20));
        Buyer p = new Buyer();
        p.inv.m_6836_(0, new ItemStack(KenshiItems.OLD_MAP.get()));          // sells for 20
        p.inv.m_6836_(1, new ItemStack(KenshiItems.KAT.get(), 30));

        ShopTrade.open(level, trader, p);
        ShopTrade.confirm(level, trader, p, List.of(0), List.of(1), List.of(0), List.of(1));
        assertEquals(1, pack.m_8020_(0).m_41613_(), p.said.toString());  // 30 + 20 < 60: refused
        assertEquals(30, EconomyHelper.katBalance(p));
        assertTrue(p.said.stream().anyMatch(s -> s.contains("player_broke")), p.said.toString());

        p.inv.m_6836_(2, new ItemStack(KenshiItems.KAT.get(), 20));
        ShopTrade.confirm(level, trader, p, List.of(0), List.of(1), List.of(0), List.of(1));
        assertTrue(p.inv.m_36063_(new ItemStack(KenshiItems.TERRAIN_SCANNER.get())), p.said.toString());
        assertEquals(KenshiItems.OLD_MAP.get(), pack.m_8020_(0).m_41720_()); // the map took the scanner's place
        assertTrue(p.inv.m_8020_(0).m_41619_());
        assertEquals(10, EconomyHelper.katBalance(p));                  // paid the net 40 of 50
        assertEquals(60, kats(pack));
    }
}
