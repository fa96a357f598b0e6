/*
 * Places a trader on Alice's spot in The Hub with that spot as its guard post. It checks that the
 * trader sells from its own pack until ensureShopChest puts a chest beside the post. After that,
 * its stock comes from that single chest.
 */
package com.alvidor.city;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.alvidor.TestHost;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import org.junit.jupiter.api.Test;

/** Shop trading: a trader posted in The Hub without stock gets a chest beside its post, found in the loaded chunk as its stock. */
class ShopChestTest {

    @Test
    void traderGetsAShopChestAndSellsFromIt() throws Exception {
        Main h = TestHost.kenshi();
        ServerLevel level = h.server().m_129783_();
        BlockPos post = TestHost.enterAtTheHub(h, "Alice").m_20183_();
        KenshiMobBase trader = (KenshiMobBase) KenshiEntities.SHEK_MALE.get().m_20615_(level);
        trader.m_6034_(post.m_123341_() + 0.5, post.m_123342_(), post.m_123343_() + 0.5);
        trader.brain().setGuardPost(post.m_121878_());
        for (Direction d : Direction.Plane.HORIZONTAL) level.m_46597_(post.m_121945_(d).m_7495_(), Blocks.f_50069_.m_49966_());
        // Before any chest exists, the stock source is PACK, the trader's personal inventory.
        assertEquals(ShopTrade.StockSource.PACK, ShopTrade.stockOf(level, trader).source());

        ShopTrade.ensureShopChest(level, trader);
        ShopTrade.Stock stock = ShopTrade.stockOf(level, trader);
        // Once the chest is placed, stockOf finds it around the post and reports AROUND.
        assertEquals(ShopTrade.StockSource.AROUND, stock.source());
        assertEquals(1, stock.chests().size());
        assertInstanceOf(ChestBlockEntity.class, stock.chests().get(0).container());
        // One block south of the chest's position is the post, so the chest stands directly north
        // of it.
        assertEquals(post, stock.chests().get(0).pos().m_121945_(Direction.SOUTH));
    }
}
