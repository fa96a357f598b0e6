/*
 * Builds a level that reports sky light 15 everywhere and returns its own f_46441_ field from an
 * override, that field being a new RandomSource. A human is placed on the surface and a gas cloud
 * one block off in x. The new cloud must not reach her. After EXPAND_TICKS, with her moved onto
 * the cloud, it must, and within 20 steps one of her limbs must show blunt damage. The cloud must
 * be removed within 2000 steps and no longer expose her. Last, a dust storm grown for EXPAND_TICKS
 * must expose her at its centre.
 */
package com.alvidor.entity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import com.alvidor.combat.FirstAid;
import com.alvidor.combat.limb.LimbType;
import host.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;

import org.junit.jupiter.api.Test;

/** A gas cloud grows, hurts the exposed mobs inside it, then goes; a dust storm exposes those under open sky. */
class HazardsTest {

    /** A level under open sky everywhere. */
    static ServerLevel openSky(Main h) {
        // Sky light 15 at every position means no spot is treated as roofed in the checks below.
        ServerLevel level = new ServerLevel(h.server(), null) {
            @Override public int m_45517_(Object layer, net.minecraft.core.BlockPos pos) { return 15; }
            @Override public RandomSource m_213780_() { return f_46441_; }
        };
        // The override returns this field, so it has to be set here, before the level is used.
        level.f_46441_ = new RandomSource();
        return level;
    }

    @Test
    void gasCloudPoisonsThenDissipatesAndDustStormExposes() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = openSky(h);
        HumanEntity victim = KenshiEntities.HUMAN.get().m_20615_(level);
        // The height comes from the motion-blocking heightmap at x 2, z 0, which stands the victim
        // on the top surface there.
        victim.m_6034_(2, level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, 2, 0), 0);
        level.m_7967_(victim);

        GasCloudEntity cloud = GasCloudEntity.spawn(level, victim.m_20185_() - 1, victim.m_20186_(), victim.m_20189_());
        level.m_7967_(cloud);
        assertFalse(GasCloudEntity.isEntityExposed(victim), "a new cloud has no radius yet");
        for (int i = 0; i < GasCloudEntity.EXPAND_TICKS; i++) cloud.m_8119_();
        victim.m_6034_(cloud.m_20185_(), victim.m_20186_(), cloud.m_20189_()); // the cloud drifts a random way
        assertTrue(GasCloudEntity.isEntityExposed(victim));
        for (int i = 0; i < 20; i++) cloud.m_8119_(); // one hit every 20 ticks
        assertTrue(java.util.Arrays.stream(LimbType.values()).anyMatch(t -> FirstAid.limbsOf(victim).getBluntDamage(t) > 0), "the gas hurt the limbs");
        // The 2000-step cap turns a cloud that never ends into a failed assertion instead of an
        // endless loop.
        for (int i = 0; i < 2000 && !cloud.m_213877_(); i++) cloud.m_8119_();
        assertTrue(cloud.m_213877_(), "the cloud is gone after its life");
        assertFalse(GasCloudEntity.isEntityExposed(victim));

        // The storm starts at x 0, z 0 at the victim's height. Once it has grown, she is moved
        // onto wherever its centre now is, since it may have drifted.
        DustStormEntity storm = DustStormEntity.spawn(level, 0, victim.m_20186_(), 0);
        level.m_7967_(storm);
        for (int i = 0; i < DustStormEntity.EXPAND_TICKS; i++) storm.m_8119_();
        victim.m_6034_(storm.m_20185_(), storm.m_20186_(), storm.m_20189_());
        assertTrue(DustStormEntity.isEntityExposed(victim));
    }
}
