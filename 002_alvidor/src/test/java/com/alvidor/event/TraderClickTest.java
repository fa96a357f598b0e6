/*
 * Spawns one mob with the ks command, moves it two blocks from the player and puts an item in its
 * inventory. It then clicks at the mob's block twice through the console, once before it has the
 * trader role and once after. The channel's record of packets sent to the player must hold no
 * TradeOpenPacket after the first click and one after the second.
 */
package com.alvidor.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.item.KenshiItems;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.TradeOpenPacket;

import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** Shop trading: a player's right-click on a trader opens its shop (the shop is sent to that player);
 *  the same click on a mob that is no trader opens nothing. */
class TraderClickTest {

    @Test
    void aRightClickOnATraderOpensItsShop() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        ServerPlayer alice = h.join("Alice");
        assertEquals(1, h.run("ks shek_male"));
        // The spawn command reported one mob, so the first mob of this class in the level is the
        // one just spawned.
        KenshiMobBase trader = level.m_45976_(KenshiMobBase.class, null).get(0);
        BlockPos at = alice.m_20183_().m_7918_(2, 0, 0);
        // The +0.5 centres the mob on the block whose integer coordinates the use line sends.
        trader.m_6034_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
        // Slot 0 gets an item so the shop has something to offer.
        trader.getPersonalInventory().m_6836_(0, new ItemStack(KenshiItems.OLD_MAP.get()));
        String click = "use Alice " + at.m_123341_() + " " + at.m_123342_() + " " + at.m_123343_() + "\n";

        h.console(new BufferedReader(new StringReader(click)));
        assertTrue(KenshiPackets.CHANNEL.sentTo(alice).stream().noneMatch(TradeOpenPacket.class::isInstance), "no shop before it trades");
        trader.setRole(BehaviorRole.TRADER);
        h.console(new BufferedReader(new StringReader(click)));
        // On failure the message shows what Alice was told, which may explain why no shop opened.
        assertTrue(KenshiPackets.CHANNEL.sentTo(alice).stream().anyMatch(TradeOpenPacket.class::isInstance), TestHost.said(alice).toString());
    }
}
