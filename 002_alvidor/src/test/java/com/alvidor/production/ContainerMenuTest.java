/*
 * Three blocks are placed around Alice, a console use command is sent at each, and the menu she
 * has open afterwards is inspected. Each click replaces the last menu, so every assertion reads
 * the menu straight after its own click. The station and storage menus must hold the very block
 * entity at that spot; for the trade chest only the type is checked.
 */
package com.alvidor.production;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import com.alvidor.block.KenshiBlocks;
import com.alvidor.trade.TradeChestBlockEntity;

import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.Test;

/** A player's right-click opens a station's menu, a storage's chest menu and a trade chest's own menu. */
class ContainerMenuTest {

    @Test
    void aClickOpensTheContainersMenu() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        ServerPlayer alice = h.join("Alice");
        BlockPos at = alice.m_20183_();

        BlockPos station = at.m_7918_(3, 0, 0), storage = at.m_7918_(0, 0, 3), chest = at.m_7918_(-3, 0, 0);
        set(level, station, KenshiBlocks.STATIONS.get(StationType.IRON_REFINERY).get());
        set(level, storage, KenshiBlocks.STORAGES.get(StorageType.STORAGE_ORE).get());
        set(level, chest, KenshiBlocks.TRADE_CHEST.get());

        click(h, station);
        assertSame(level.m_7702_(station), assertInstanceOf(StationMenu.class, alice.f_36096_).station());
        click(h, storage);
        assertSame(level.m_7702_(storage), assertInstanceOf(ChestMenu.class, alice.f_36096_).m_39261_());
        click(h, chest);
        assertInstanceOf(TradeChestBlockEntity.class, assertInstanceOf(ChestMenu.class, alice.f_36096_).m_39261_());
    }

    private static void set(ServerLevel level, BlockPos pos, Block block) {
        level.m_7731_(pos, block.m_49966_(), 3);
    }

    /**
     * The console performs the click as Alice from the text "use Alice x y z", built from the
     * position's three coordinates.
     */
    private static void click(Main h, BlockPos p) throws Exception {
        h.console(new BufferedReader(new StringReader("use Alice " + p.m_123341_() + " " + p.m_123342_() + " " + p.m_123343_() + "\n")));
    }
}
