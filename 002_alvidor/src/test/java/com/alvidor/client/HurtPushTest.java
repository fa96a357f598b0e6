package com.alvidor.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import host.ClientHost;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** In single player, a garru the player punched bites her, and its knockback pushes her on her own client (the
 *  host sends a hurt-marked player's motion to her client). */
class HurtPushTest {

    @Test
    void aBittenPlayerIsPushedOnHerClient() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ClientHost client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        TestHost.lines(client, buf, "/fill -8 -65 -8 8 -65 8 minecraft:stone", "/tp Player 0.5 -64 -1.5", "give Player alvidor:garru_spawn_egg",
                "look 0.5 -64.9 1.5", "press key.use");
        ServerPlayer sp = client.serverPlayer();
        Mob garru = sp.m_9236_().m_6443_(Mob.class, sp.m_20191_().m_82400_(8), m -> true).get(0);
        float health = sp.m_21223_();
        // each second she steps up to it (it may roam off before it is provoked) and punches it, a tick a line
        for (int i = 0; i < 1200 && sp.m_21223_() == health; i++) TestHost.lines(client, buf, switch (i % 20) {
            case 0 -> "/tp Player " + garru.m_20185_() + " -64 " + (garru.m_20189_() - 2);
            case 1 -> "look " + garru.m_20185_() + " " + (garru.m_20186_() + garru.m_20206_() / 2) + " " + garru.m_20189_();
            case 2 -> "hold key.attack 3";
            default -> "press 0";
        });
        Vec3 bitten = client.minecraft().f_91074_.m_20182_();
        TestHost.lines(client, buf, "press 0", "press 0", "press 0", "press 0", "press 0");
        Vec3 pushed = client.minecraft().f_91074_.m_20182_();
        assertTrue(sp.m_21223_() < health, "the garru bit her");
        assertTrue(Math.hypot(pushed.f_82479_ - bitten.f_82479_, pushed.f_82481_ - bitten.f_82481_) > 0.5, "pushed away on her client: " + bitten + " -> " + pushed);
    }
}
