/*
 * Runs a dust storm in a level whose sky-light lookup returns the static sky field, so each check
 * can choose the light a body sees. The storm grows for EXPAND_TICKS to MAX_RADIUS. A human is
 * then checked exactly on the rim under sky light 9 and 8, and just past the rim. Finally the
 * storm is saved, its tag is loaded into a fresh storm, and after one step each the two must match
 * in radius and movement.
 */
package com.alvidor.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

/** Hazards: a dust storm reaches a body from sky light 9 up and out to its exact radius, and a storm saved
 *  mid-life resumes its size and drift instead of growing in again. */
class DustStormEdgeTest {

    /**
     * This is static because the anonymous level reads it on every lookup. The test sets it to 9
     * and 8, then back to 15 before the later checks.
     */
    private static int sky = 15;

    @Test
    void skyLightAndRadiusEdgesAndSaveResume() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = new ServerLevel(h.server(), null) {
            @Override public int m_45517_(Object layer, BlockPos pos) { return sky; }
        };
        DustStormEntity storm = DustStormEntity.spawn(level, 0, 64, 0);
        level.m_7967_(storm);
        for (int i = 0; i < DustStormEntity.EXPAND_TICKS; i++) storm.m_8119_();
        assertEquals(DustStormEntity.MAX_RADIUS, storm.getCurrentRadius(), 1e-6);

        storm.m_6034_(0, 64, 0); // back from its random drift, so the rim lies at exactly MAX_RADIUS
        HumanEntity victim = KenshiEntities.HUMAN.get().m_20615_(level);
        level.m_7967_(victim);
        victim.m_6034_(storm.m_20185_() + DustStormEntity.MAX_RADIUS, 64, storm.m_20189_());
        sky = 9;
        assertTrue(DustStormEntity.isEntityExposed(victim), "on the rim, under sky light 9");
        sky = 8;
        assertFalse(DustStormEntity.isEntityExposed(victim), "sky light 8 counts as a roof");
        sky = 15;
        // Standing 0.01 beyond MAX_RADIUS under full light must not count, which shows the rim at
        // exactly MAX_RADIUS is the last exposed distance.
        victim.m_6034_(storm.m_20185_() + DustStormEntity.MAX_RADIUS + 0.01, 64, storm.m_20189_());
        assertFalse(DustStormEntity.isEntityExposed(victim), "just past the rim");

        for (int i = 0; i < 500; i++) storm.m_8119_();   // holding at full size
        CompoundTag saved = new CompoundTag();
        storm.m_7380_(saved);
        // The fresh storm is spawned where the original stands, and the loaded tag then sets its
        // state. Its position after loading is the base its next move is measured from.
        DustStormEntity loaded = DustStormEntity.spawn(level, storm.m_20185_(), 64, storm.m_20189_());
        loaded.m_7378_(saved);
        // Both positions are recorded before one step each, so the moves compare step for step.
        // Equal deltas to within 1e-9 show the drift came back from the tag rather than being
        // rolled anew.
        double x0 = loaded.m_20185_(), z0 = loaded.m_20189_();
        double dx = storm.m_20185_(), dz = storm.m_20189_();
        storm.m_8119_();
        loaded.m_8119_();
        assertEquals(DustStormEntity.MAX_RADIUS, loaded.getCurrentRadius(), 1e-6, "resumes at full size");
        assertEquals(storm.m_20185_() - dx, loaded.m_20185_() - x0, 1e-9, "keeps its drift");
        assertEquals(storm.m_20189_() - dz, loaded.m_20189_() - z0, 1e-9);
    }
}
