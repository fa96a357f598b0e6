package com.alvidor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import host.ClientHost;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** PlayerSprintExhaustionMixin, PlayerAirSpeedMixin: in single player a sprint tires the player half as much as the host's, and a faster player moves farther in the air. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PlayerSprintAndAirTest {
    private static final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    private static ClientHost client;

    @BeforeAll
    static void start() throws Exception {
        client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        TestHost.lines(client, buf, "/fill -20 -65 -20 20 -65 20 minecraft:stone", "/tp Player 0 -64 -15", "look 0.5 -62.4 10");
    }

    /** A sprint on the ground tires the player by 0.05 a metre, half the host's 0.1 (read at each player tick, before the mod's pinned food tick clears it). */
    @Test @Order(1)
    void aSprintTiresThePlayerByHalf() throws Exception {
        ServerPlayer sp = client.serverPlayer();
        java.lang.reflect.Field exhaustion = net.minecraft.world.food.FoodData.class.getDeclaredField("f_38698_");
        exhaustion.setAccessible(true);
        double[] sum = new double[2]; // exhaustion, metres sprinted
        Vec3[] last = {sp.m_20182_()};
        MinecraftForge.EVENT_BUS.addListener((TickEvent.PlayerTickEvent e) -> {
            if (e.player != sp || e.phase != TickEvent.Phase.START) return;
            try { sum[0] += exhaustion.getFloat(sp.m_36324_()); } catch (IllegalAccessException x) { throw new IllegalStateException(x); }
            if (sp.m_20142_()) sum[1] += Math.hypot(sp.m_20185_() - last[0].f_82479_, sp.m_20189_() - last[0].f_82481_);
            last[0] = sp.m_20182_();
        });
        TestHost.lines(client, buf, "hold key.sprint 21", "hold key.forward 20");
        assertTrue(sum[1] > 3, "sprinted: " + sum[1] + " m");
        assertEquals(0.05 * sum[1], sum[0], 0.01, "exhaustion over " + sum[1] + " m sprinted");
    }

    /** At twice the movement speed (the mod's debug speed) the forward key moves the player twice as far in the air. */
    @Test @Order(2)
    void aFasterPlayerMovesFartherInTheAir() throws Exception {
        double plain = airMove();
        TestHost.lines(client, buf, "/kenshi debug player speed 200");
        double fast = airMove();
        assertTrue(plain > 0.5 && fast > 1.8 * plain, "in the air: " + plain + " m, at twice the speed " + fast + " m");
    }

    /** How far across the forward key moves the player in 10 ticks high in the air (after 40 ticks for her last move to die away, and a tick off the ground). */
    private static double airMove() throws Exception {
        ServerPlayer sp = client.serverPlayer();
        for (int i = 0; i < 40; i++) TestHost.lines(client, buf, "press 0");
        TestHost.lines(client, buf, "/tp Player 0 200 0", "press 0");
        Vec3 from = sp.m_20182_();
        TestHost.lines(client, buf, "hold key.forward 10");
        return Math.hypot(sp.m_20185_() - from.f_82479_, sp.m_20189_() - from.f_82481_);
    }
}
