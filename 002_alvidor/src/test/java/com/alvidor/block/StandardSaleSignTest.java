package com.alvidor.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.alvidor.TestHost;
import com.alvidor.factions.FactionId;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

/** Job 17: a standard raised outside towns flies the placer's faction banner; a sale sign off any town lot offers nothing. */
class StandardSaleSignTest {

    @Test
    void standardIsRaisedForTheLeaderAndAnUnboundSignSaysSo() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        UUID id = UUID.randomUUID();
        List<String> said = new ArrayList<>();
        ServerPlayer sp = new ServerPlayer(null) {
            @Override public UUID m_20148_() { return id; }
            @Override public net.minecraft.world.level.Level m_9236_() { return level; }
            @Override public void m_5661_(Component c, boolean bar) { said.add(c.getString()); }
            @Override public void m_213846_(Component c) { said.add(c.getString()); }
        };

        BlockPos pos = new BlockPos(500, 64, 500);
        BlockState standard = KenshiBlocks.STANDARD.get().m_49966_();
        level.m_46597_(pos, standard);
        standard.m_60734_().m_6402_(level, pos, standard, sp, ItemStack.f_41583_);
        StandardBlockEntity be = assertInstanceOf(StandardBlockEntity.class, level.m_7702_(pos));
        assertEquals(FactionId.PLAYER, be.faction());
        assertEquals(id, be.holder());
        assertTrue(said.get(0).contains("alvidor.msg.standard.raised"), said.toString());

        BlockPos signPos = new BlockPos(510, 64, 500);
        BlockState sign = KenshiBlocks.SALE_SIGN.get().m_49966_();
        level.m_46597_(signPos, sign);
        sign.m_60734_().m_6227_(sign, level, signPos, sp, InteractionHand.MAIN_HAND, null);
        assertTrue(said.get(1).contains("alvidor.msg.sale.unbound"), said.toString());
    }
}
