package com.alvidor.client.input;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import host.ClientHost;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import org.junit.jupiter.api.Test;

/**
 * In single player, the attack key held on a dustwood log breaks it in the time the player's destroy
 * speed gives: by hand after about 60 ticks, by an iron axe after about 10.
 */
class HeldAttackBreakTest {

    @Test
    void byHandAboutSixtyTicksByAnAxeAboutTen() throws Exception {
        ClientHost client = TestHost.startClient(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        TestHost.lines(client, new ByteArrayOutputStream(), "fill -5 -65 -5 5 -65 5 minecraft:stone");
        assertEquals("dustwood_log", held(client, 50), "by hand, after 50 ticks");
        assertEquals("air", held(client, 70), "by hand, after 70 ticks");
        TestHost.lines(client, new ByteArrayOutputStream(), "give Player minecraft:iron_axe");
        assertEquals("dustwood_log", held(client, 7), "by an axe, after 7 ticks");
        assertEquals("air", held(client, 13), "by an axe, after 13 ticks");
    }

    /** A dustwood log set where the player looks, the attack key held on it that many ticks: the block there then. */
    static String held(ClientHost client, int ticks) throws Exception {
        TestHost.lines(client, new ByteArrayOutputStream(), "setblock 3 -64 3 alvidor:dustwood_log", "look 3.5 -63.5 3.5", "hold key.attack " + ticks);
        Block now = client.serverPlayer().m_9236_().m_8055_(new BlockPos(3, -64, 3)).m_60734_();
        return net.minecraftforge.registries.ForgeRegistries.BLOCKS.getKey(now).m_135815_();
    }
}
