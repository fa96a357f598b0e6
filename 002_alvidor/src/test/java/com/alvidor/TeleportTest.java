package com.alvidor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The game's tp: a decimal coordinate is taken as written; a whole x or z is the block's centre. */
class TeleportTest {

    @Test
    void tpTakesDecimalsAndCentresWholeCoordinates() throws Exception {
        Main h = TestHost.server(1);
        ServerPlayer ana = h.join("Ana");
        assertEquals(1, h.run("tp Ana 1558.5 64.25 -10.75"));
        assertEquals(new Vec3(1558.5, 64.25, -10.75), ana.m_20182_());
        assertEquals(1, h.run("tp Ana 3 -60 -2"));
        assertEquals(new Vec3(3.5, -60, -1.5), ana.m_20182_());
    }
}
