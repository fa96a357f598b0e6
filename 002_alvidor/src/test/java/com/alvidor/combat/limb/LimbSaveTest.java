package com.alvidor.combat.limb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

/** Limbs: a limb is lost only past minus its max health, a prosthetic goes only on a lost limb,
 *  and the body survives a save, the compact client blob and an older save's keys. */
class LimbSaveTest {

    static void hit(LimbHealthData l, LimbType lt, float cut) {
        l.applyHit(lt, cut, 0f, 0f, 0f, 1f, 1f, 0, true);
    }

    @Test
    void severAtTheThresholdThenProsthetic() {
        LimbHealthData l = LimbHealthData.standard();
        hit(l, LimbType.LEFT_ARM, 90f);                          // natural -45 = minus max: still on
        assertFalse(l.isSevered(LimbType.LEFT_ARM));
        assertFalse(l.canInstallProsthetic(LimbType.LEFT_ARM));
        hit(l, LimbType.LEFT_ARM, 0.5f);                         // just past it: cut off
        assertTrue(l.isSevered(LimbType.LEFT_ARM));
        hit(l, LimbType.CHEST, 200f);                            // a vital is never severed
        assertFalse(l.isSevered(LimbType.CHEST));
        assertFalse(l.installProsthetic(LimbType.RIGHT_ARM, ProstheticSeries.KLR_ARM, 60));
        assertTrue(l.installProsthetic(LimbType.LEFT_ARM, ProstheticSeries.KLR_ARM, 130));
        assertEquals(100, l.prostheticQuality(LimbType.LEFT_ARM));
        assertFalse(l.isSevered(LimbType.LEFT_ARM));
    }

    @Test
    void saveBlobAndOldKeysLoadBack() {
        LimbHealthData l = LimbHealthData.standard();
        hit(l, LimbType.LEFT_ARM, 100f);
        l.installProsthetic(LimbType.LEFT_ARM, ProstheticSeries.KLR_ARM, 70);
        l.damageLimb(LimbType.CHEST, 50f, true);                 // a 0.05/s wound (the blob's step)
        for (LimbHealthData back : new LimbHealthData[] {
                LimbHealthData.fromNbt(l.toNbt()), LimbHealthData.fromNbt(l.toSyncNbt())}) {
            assertTrue(back.isProsthetic(LimbType.LEFT_ARM));
            assertEquals(ProstheticSeries.KLR_ARM, back.prostheticSeries(LimbType.LEFT_ARM));
            assertEquals(70, back.prostheticQuality(LimbType.LEFT_ARM));
            assertEquals(l.getMaxHp(LimbType.LEFT_ARM), back.getMaxHp(LimbType.LEFT_ARM), 0.5f);
            assertEquals(50f, back.getCutDamage(LimbType.CHEST), 0.01f);
            assertEquals(l.getBleedRate(LimbType.CHEST), back.getBleedRate(LimbType.CHEST), 1e-4f);
            assertEquals(l.getBlood(), back.getBlood(), 0.5f);
        }

        // An older save: health as "_hp", an int KO timer, a blood-KO stack count, no sever flag.
        CompoundTag old = new CompoundTag();
        old.m_128350_("LEFT_LEG_hp", 10f);
        old.m_128350_("RIGHT_ARM_hp", -50f);
        old.m_128405_("koTimer", 7);
        old.m_128405_("bloodKoStacks", 2);
        LimbHealthData o = LimbHealthData.fromNbt(old);
        assertEquals(10f, o.getNaturalHp(LimbType.LEFT_LEG), 1e-4f);
        assertTrue(o.isSevered(LimbType.RIGHT_ARM));             // below minus its 45 max
        assertFalse(o.isSevered(LimbType.LEFT_LEG));
        assertEquals(7, o.getKoTimerSec());
        assertEquals(-25f, o.bloodKoThreshold());
        assertEquals(60f, LimbHealthData.fromNbt(new CompoundTag()).getMaxHp(LimbType.CHEST));
    }
}
