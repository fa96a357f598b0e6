package com.alvidor.mount;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.PlayerSkillState;
import host.ClientHost;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Issue 71: in single player ({@code host.Main --client}) the player rides the horse /kenshi debug horse gives her by her keys. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientRideTest {
    private static final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    private static ClientHost client;
    private static ServerPlayer sp;
    private static LocalPlayer local;
    private static AbstractHorse horse;

    @BeforeAll
    static void start() throws Exception {
        client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        TestHost.lines(client, buf, "/fill -40 -65 -40 40 -65 40 minecraft:stone", "/tp Player 0.5 -64 0.5", "/kenshi debug horse");
        sp = client.serverPlayer();
        local = client.minecraft().f_91074_;
        horse = sp.m_284548_().m_45976_(AbstractHorse.class, null).get(0);
    }

    /** Jobs 34, 45: the use key on her horse seats her on it on her client too, and the mod reads her mounted there. */
    @Test @Order(1)
    void theUseKeySeatsHerOnTheHorse() throws Exception {
        TestHost.lines(client, buf, "look " + horse.m_20185_() + " -63 " + horse.m_20189_(), "press key.use");
        assertSame(horse, local.m_20202_(), "she rides the horse on her client");
        assertTrue(Mounts.mounted(local), "the mod reads her mounted on the client");
    }

    /** The forward key carries horse and rider the way she looks, and after a new look that way. */
    @Test @Order(2)
    void theForwardKeyCarriesThemTheWaySheLooks() throws Exception {
        Vec3 from = horse.m_20182_();
        TestHost.lines(client, buf, "look " + from.f_82479_ + " -62 " + (from.f_82481_ + 30), "hold key.forward 40");
        assertTrue(horse.m_20189_() - from.f_82481_ > 8 && Math.abs(horse.m_20185_() - from.f_82479_) < 1 && sp.m_20270_(horse) < 2, "ahead, rider on: " + horse.m_20182_() + ", " + sp.m_20182_());
        Vec3 mid = horse.m_20182_();
        TestHost.lines(client, buf, "look " + (mid.f_82479_ + 30) + " -62 " + mid.f_82481_, "hold key.forward 20");
        assertTrue(horse.m_20185_() - mid.f_82479_ > 4 && Math.abs(horse.m_20189_() - mid.f_82481_) < 1.5 && sp.m_20270_(horse) < 2, "the new way: " + horse.m_20182_());
    }

    /** Jobs 106, 119: a charge with the steel lance at a human in her way strikes it (the couched lance trains polearms). */
    @Test @Order(3)
    void aChargeWithTheLanceStrikesAHuman() throws Exception {
        TestHost.lines(client, buf, "/summon alvidor:human " + (horse.m_20185_() + 20) + " -64 " + horse.m_20189_());
        KenshiMobBase human = sp.m_284548_().m_45976_(KenshiMobBase.class, null).get(0);
        double at = human.m_20185_();
        float xp = PlayerSkillState.getXp(sp, KenshiSkill.POLEARMS);
        for (int i = 0; i < 20 && PlayerSkillState.getXp(sp, KenshiSkill.POLEARMS) == xp; i++) TestHost.lines(client, buf, "hold key.forward 3");
        assertTrue(PlayerSkillState.getXp(sp, KenshiSkill.POLEARMS) > xp && human.m_20185_() - at > 1, "struck and thrown back: " + human.m_20182_());
    }

    /** The sneak key sets her down beside the horse; on foot the forward key walks her again. */
    @Test @Order(4)
    void theSneakKeySetsHerDownBesideTheHorse() throws Exception {
        TestHost.lines(client, buf, "press key.sneak");
        assertNull(local.m_20202_(), "off the horse");
        assertTrue(sp.m_20270_(horse) > 0.5 && sp.m_20270_(horse) < 2 && Math.abs(sp.m_20186_() - horse.m_20186_()) < 0.1, "beside the horse: " + sp.m_20182_());
        Vec3 from = sp.m_20182_(), was = horse.m_20182_();
        TestHost.lines(client, buf, "look " + from.f_82479_ + " -62.4 " + (from.f_82481_ + 30), "hold key.forward 20");
        assertTrue(sp.m_20189_() - from.f_82481_ > 3 && horse.m_20182_().m_82554_(was) < 1, "walked on foot: " + sp.m_20182_());
    }
}
