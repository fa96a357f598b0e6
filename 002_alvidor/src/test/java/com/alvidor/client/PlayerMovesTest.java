package com.alvidor.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import com.alvidor.captivity.CaptivityPacket;
import com.alvidor.network.KenshiPackets;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.PlayerSkillState;
import host.ClientHost;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** In single player ({@code host.Main --client}) the local player moves by its own keys and motion, and the server takes its moves. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PlayerMovesTest {
    private static final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    private static ClientHost client;

    @BeforeAll
    static void start() throws Exception {
        client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        TestHost.lines(client, buf, "/fill -20 -65 -20 20 -65 20 minecraft:stone");
    }

    /** Ticks a line at a time (a key bound to nothing) until the condition holds, or at most 200 lines. */
    private static void until(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) TestHost.lines(client, buf, "press 0");
    }

    /** The forward key walks the player the way it faces; the jump key jumps it, and the server counts the jump to its agility. */
    @Test @Order(1)
    void theKeysWalkAndJumpThePlayer() throws Exception {
        ServerPlayer sp = client.serverPlayer();
        TestHost.lines(client, buf, "/tp Player 0 -64 -10", "look 0.5 -62.4 10", "hold key.forward 20");
        assertTrue(sp.m_20189_() > -7 && Math.abs(sp.m_20185_() - 0.5) < 0.1 && Math.abs(sp.m_20186_() + 64) < 0.01, "walked ahead: " + sp.m_20182_());
        float xp = PlayerSkillState.getXp(sp, KenshiSkill.AGILITY);
        TestHost.lines(client, buf, "hold key.jump 5");
        assertTrue(PlayerSkillState.getXp(sp, KenshiSkill.AGILITY) > xp, "the jump trained agility");
    }

    /** A player 10 blocks over the floor falls, lands and is hurt; an agile one less. */
    @Test @Order(2)
    void aFallHurtsThePlayerLessWithAgility() throws Exception {
        float clumsy = fall();
        PlayerSkillState.setLevel(client.serverPlayer(), KenshiSkill.AGILITY, 100);
        float agile = fall();
        assertTrue(clumsy > 0 && agile < clumsy, "fell and was hurt, less with agility: " + clumsy + ", " + agile);
    }

    /** Health lost to a fall from 10 blocks over the floor. */
    private static float fall() throws Exception {
        ServerPlayer sp = client.serverPlayer();
        sp.m_21153_(sp.m_21233_());
        TestHost.lines(client, buf, "/tp Player 5 -54 5");
        until(() -> sp.m_20186_() < -63.99);
        return sp.m_21233_() - sp.m_21223_();
    }

    /** A captive told by the server that it works in a camp, and at which station, walks there by its client. */
    @Test @Order(3)
    void aCaptiveInACampWalksToItsStation() throws Exception {
        ServerPlayer sp = client.serverPlayer();
        TestHost.lines(client, buf, "/tp Player -10 -64 -10");
        CompoundTag status = new CompoundTag();
        status.m_128359_("kind", "status");
        status.m_128359_("state", "enslaved");
        status.m_128379_("camp", true);
        KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), new CaptivityPacket.Data(status));
        KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), new CaptivityPacket.Auto(true, new BlockPos(-10, -64, 0).m_121878_()));
        until(() -> sp.m_20275_(-9.5, -63.5, 0.5) < 2.2 * 2.2);
        assertTrue(sp.m_20275_(-9.5, -63.5, 0.5) < 2.2 * 2.2, "at the station: " + sp.m_20182_());
    }
}
