/*
 * Sets a standard block and a sale sign directly in the level, far from spawn, and calls each
 * block's own hook with the joined player. For the standard that is the placement hook m_6402_,
 * and for the sign it is m_6227_. The player's messages are read through TestHost.said. The
 * standard's block entity must record the player faction with the player as holder, and the sign,
 * bound to no lot, must tell her so.
 */
package com.alvidor.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import com.alvidor.TestHost;
import com.alvidor.factions.FactionId;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

/** A standard raised outside towns flies the placer's faction banner; a sale sign off any town lot offers nothing. */
class StandardSaleSignTest {

    @Test
    void standardIsRaisedForTheLeaderAndAnUnboundSignSaysSo() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        ServerPlayer sp = h.join("leader");
        UUID id = sp.m_20148_();
        // Messages are indexed from this count, so those sent at login are skipped and each check
        // reads exactly the next message.
        int joined = TestHost.said(sp).size(); // what the login told the player

        BlockPos pos = new BlockPos(500, 64, 500);
        BlockState standard = KenshiBlocks.STANDARD.get().m_49966_();
        level.m_46597_(pos, standard);
        // Passing sp as the placer is what gives the block entity her id as holder.
        standard.m_60734_().m_6402_(level, pos, standard, sp, ItemStack.f_41583_);
        StandardBlockEntity be = assertInstanceOf(StandardBlockEntity.class, level.m_7702_(pos));
        assertEquals(FactionId.PLAYER, be.faction());
        assertEquals(id, be.holder());
        List<String> said = TestHost.said(sp);
        // The check looks for the message key within the text, and prints every message on
        // failure.
        assertTrue(said.get(joined).contains("alvidor.msg.standard.raised"), said.toString());

        BlockPos signPos = new BlockPos(510, 64, 500);
        BlockState sign = KenshiBlocks.SALE_SIGN.get().m_49966_();
        level.m_46597_(signPos, sign);
        // The sign at (510, 64, 500) is ten blocks from the standard, and the test expects no town
        // lot to cover it.
        sign.m_60734_().m_6227_(sign, level, signPos, sp, InteractionHand.MAIN_HAND, null);
        said = TestHost.said(sp);
        // joined + 1 is the message right after the standard's one.
        assertTrue(said.get(joined + 1).contains("alvidor.msg.sale.unbound"), said.toString());
    }
}
