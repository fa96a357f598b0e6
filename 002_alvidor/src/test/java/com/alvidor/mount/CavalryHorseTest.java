package com.alvidor.mount;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import com.alvidor.TestHost;
import com.alvidor.entity.KenshiMobBase;

import host.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/**
 * Cavalry: a rider spawned by /ks gets a horse of its own, rides it and steers it, sitting
 * at its seat, and the pair ticks; in an op's debug mounted fight (on a floor laid with fill) the riders' horses run, an
 * unhorsed rider gets back on its horse, and the fight runs to a side's win with no exception.
 */
class CavalryHorseTest {

    @Test
    void aSpawnedRiderSitsOnItsHorseAndAMountedFightRunsToItsResult() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Main h = TestHost.server(1, out);
        ServerLevel level = h.server().m_129783_();
        ServerPlayer alice = h.join("Alice");
        // The stand-in's level holds no terrain: a stone floor for the horses to run on.
        assertEquals(181 * 181, h.run("fill -90 -65 -90 90 -65 90 minecraft:stone"));
        assertEquals(1, h.run("ks cavalry"));
        for (int i = 0; i < 40; i++) h.tick();

        List<KenshiMobBase> riders = level.m_45976_(KenshiMobBase.class, null);
        assertEquals(1, riders.size());
        KenshiMobBase rider = riders.get(0);
        AbstractHorse horse = (AbstractHorse) rider.m_20202_();
        assertTrue(horse.m_6084_(), "the horse lives");
        assertSame(rider, horse.m_146895_());
        assertSame(rider, horse.m_6688_(), "the rider steers");
        assertTrue(level.m_45976_(AbstractHorse.class, null).contains(horse), "the horse is in the level");
        assertTrue(rider.m_20185_() == horse.m_20185_() && rider.m_20189_() == horse.m_20189_() && rider.m_20186_() > horse.m_20186_() + 0.5,
                "the rider sits at the horse's seat");

        h.op("Alice");
        // The fight's dice may end it in a draw at its time: then the field is cleared and it is fought again.
        String result = "";
        for (int fight = 0; fight < 8 && !result.matches("(?s)победа §[ac].*"); fight++) {
            if (fight > 0) h.run("kc");
            assertEquals(1, h.runAs("Alice", "kenshi debug cavalry cav_melee inf_melee 2"));
            if (fight == 0) {
                for (int i = 0; i < 20; i++) h.tick();
                List<KenshiMobBase> cavs = level.m_45976_(KenshiMobBase.class, null).stream().filter(m -> m != rider && m.m_20202_() != null).toList();
                assertEquals(2, cavs.size());
                AbstractHorse itsHorse = (AbstractHorse) cavs.get(0).m_20202_();
                cavs.get(0).m_8127_();
                for (int i = 0; i < 400 && cavs.get(0).m_20202_() == null; i++) h.tick();
                assertSame(itsHorse, cavs.get(0).m_20202_(), "the unhorsed rider got back on its horse");
                List<Vec3> at = cavs.stream().map(m -> m.m_20202_().m_20182_()).toList();
                BooleanSupplier ran = () -> IntStream.range(0, 2).allMatch(i -> cavs.get(i).m_20202_().m_20182_().m_82554_(at.get(i)) > 5);
                for (int i = 0; i < 200 && !ran.getAsBoolean(); i++) h.tick();
                assertTrue(ran.getAsBoolean(), "the riders' horses run");
            }
            int before = results(alice).size();
            for (int i = 0; i < 6100 && results(alice).size() == before; i++) h.tick();
            result = results(alice).get(results(alice).size() - 1);
        }
        assertTrue(result.matches("(?s)победа §[ac].*"), "one side is down: " + result);
        String printed = out.toString(StandardCharsets.UTF_8);
        assertFalse(printed.contains("Exception"), printed);
    }

    /** The mounted fights' results the player was sent so far, each from its "победа" on. */
    private static List<String> results(ServerPlayer p) {
        return TestHost.said(p).stream().filter(m -> m.contains("конный бой: победа")).map(m -> m.substring(m.indexOf("победа"))).toList();
    }
}
