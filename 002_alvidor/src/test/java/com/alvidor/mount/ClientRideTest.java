package com.alvidor.mount;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import com.alvidor.animal.KenshiHerdAnimal;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.PlayerSkillState;
import host.ClientHost;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** In single player ({@code host.Main --client}) the player rides the horse /kenshi debug horse gives her by the mod's steering. */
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

    /** How far the mount went along its own yaw (across it, at most 0.1) over the lines. */
    private static double ahead(LivingEntity mount, String... lines) throws Exception {
        Vec3 from = mount.m_20182_();
        TestHost.lines(client, buf, lines);
        double yaw = Math.toRadians(mount.m_146908_()), dx = mount.m_20185_() - from.f_82479_, dz = mount.m_20189_() - from.f_82481_;
        assertEquals(0, dx * Math.cos(yaw) + dz * Math.sin(yaw), 0.1, "across its yaw: " + mount.m_20182_());
        return dz * Math.cos(yaw) - dx * Math.sin(yaw);
    }

    /** The use key on her horse seats her on it on her client too, and the mod reads her mounted there. */
    @Test @Order(1)
    void theUseKeySeatsHerOnTheHorse() throws Exception {
        TestHost.lines(client, buf, "look " + horse.m_20185_() + " -63 " + horse.m_20189_(), "press key.use");
        assertSame(horse, local.m_20202_(), "she rides the horse on her client");
        assertTrue(Mounts.mounted(local), "the mod reads her mounted on the client");
    }

    /** The forward key throttles the horse up along its own yaw, whichever way she looks. */
    @Test @Order(2)
    void theForwardKeyThrottlesAlongTheHorsesYaw() throws Exception {
        float yaw = horse.m_146908_();
        double last = 0, step;
        for (int i = 0; i < 40; i++, last = step) {
            step = ahead(horse, "hold key.forward 1");
            assertTrue(step > last || i > 5, "faster at tick " + i + ": " + step);
        }
        Vec3 at = horse.m_20182_();
        assertTrue(ahead(horse, "look " + (at.f_82479_ + 30) + " -62 " + (at.f_82481_ - 30), "hold key.forward 20") > 3 && horse.m_146908_() == yaw && sp.m_20270_(horse) < 2, "its own way: " + horse.m_20182_());
    }

    /** Released it coasts to a stop; the side key turns it by HorseRiding's rate where it stands; the back key backs it. */
    @Test @Order(3)
    void theSideKeysTurnItAndTheBackKeyBacksIt() throws Exception {
        String idle = "look 0 -64 -40";
        double first = ahead(horse, idle), next = ahead(horse, idle);
        assertTrue(first > next && next > 0 && ahead(horse, java.util.Collections.nCopies(80, idle).toArray(String[]::new)) > 0 && ahead(horse, idle) == 0, "coasts: " + first + ", " + next);
        float yaw = horse.m_146908_(), rate = HorseRiding.turnPerTick(0, local, HorseRiding.maneuver(horse));
        assertEquals(0, ahead(horse, "hold key.left 20"), 1e-6);
        assertEquals(yaw - 20 * rate, horse.m_146908_(), 0.01);
        assertEquals(horse.f_20883_, sp.f_20883_, "her body turns with it");
        assertEquals(-0.9, ahead(horse, "hold key.back 20"), 0.05);
    }

    /** A charge with the steel lance at a human in her way strikes it ere the horse reaches it (their boxes meet about 1.1 apart) (the couched lance trains polearms). */
    @Test @Order(4)
    void aChargeWithTheLanceStrikesAHuman() throws Exception {
        // the lance runs 1.96 above the horse's feet, over the head of a human on the same ground: it stands on stone
        double yaw = Math.toRadians(horse.m_146908_()), x = horse.m_20185_() - Math.sin(yaw) * 20, z = horse.m_20189_() + Math.cos(yaw) * 20;
        TestHost.lines(client, buf, "/kenshi skills set riding 50", "/fill " + (int) (x - 1) + " -64 " + (int) (z - 1) + " " + (int) (x + 1) + " -64 " + (int) (z + 1) + " minecraft:stone", "/summon alvidor:human " + x + " -63 " + z);
        KenshiMobBase human = sp.m_284548_().m_45976_(KenshiMobBase.class, null).get(0);
        Vec3 at = human.m_20182_();
        float xp = PlayerSkillState.getXp(sp, KenshiSkill.POLEARMS);
        for (int i = 0; i < 90 && PlayerSkillState.getXp(sp, KenshiSkill.POLEARMS) == xp; i++) TestHost.lines(client, buf, "hold key.forward 1");
        double reach = horse.m_20182_().m_82554_(at);
        // the blow moves the human on its own step; on a loaded machine that step has come a few ticks after the strike (cause not found)
        for (int i = 0; i < 12 && human.m_20182_().m_82554_(at) <= 1; i++) TestHost.lines(client, buf, "look " + at.f_82479_ + " -62 " + at.f_82481_);
        assertTrue(PlayerSkillState.getXp(sp, KenshiSkill.POLEARMS) > xp && reach > 1.5 && human.m_20182_().m_82554_(at) > 1, "struck from the saddle and thrown back: " + human.m_20182_());
    }

    /** The sneak key sets her down beside the horse; on foot the forward key walks her again. */
    @Test @Order(5)
    void theSneakKeySetsHerDownBesideTheHorse() throws Exception {
        TestHost.lines(client, buf, "press key.sneak");
        assertNull(local.m_20202_(), "off the horse");
        assertTrue(sp.m_20270_(horse) > 0.5 && sp.m_20270_(horse) < 2 && Math.abs(sp.m_20186_() - horse.m_20186_()) < 0.1, "beside the horse: " + sp.m_20182_());
        Vec3 from = sp.m_20182_(), was = horse.m_20182_();
        TestHost.lines(client, buf, "look " + from.f_82479_ + " -62.4 " + (from.f_82481_ + 30), "hold key.forward 20");
        assertTrue(sp.m_20189_() - from.f_82481_ > 3 && horse.m_20182_().m_82554_(was) < 1, "walked on foot: " + sp.m_20182_());
    }

    /** A garru she owns, grown and saddled by the use key, carries her by the same keys. */
    @Test @Order(6)
    void aGarruSheOwnsRidesByTheSameKeys() throws Exception {
        TestHost.lines(client, buf, "/summon alvidor:garru " + sp.m_20185_() + " -64 " + (sp.m_20189_() + 3), "/give Player minecraft:saddle");
        KenshiHerdAnimal garru = sp.m_284548_().m_45976_(KenshiHerdAnimal.class, null).get(0);
        garru.keep().adopt(sp.m_20148_(), "Player");
        garru.body().setAgeDays(garru.species().lifespan * 1.2);
        TestHost.lines(client, buf, "look " + garru.m_20185_() + " -63 " + garru.m_20189_(), "press 2", "press key.use", "press key.use");
        assertSame(garru, local.m_20202_(), "she rides the garru");
        float yaw = garru.m_146908_();
        assertTrue(ahead(garru, "hold key.forward 20") > 1, "ahead: " + garru.m_20182_());
        TestHost.lines(client, buf, "hold key.left 5");
        assertTrue(garru.m_146908_() < yaw, "turned: " + garru.m_146908_());
    }
}
