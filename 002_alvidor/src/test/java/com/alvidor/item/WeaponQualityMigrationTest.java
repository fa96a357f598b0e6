package com.alvidor.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** Weapons: an old blade's quality offset migrates from the default under the craft cap;
 *  a new grade replaces the old key and is held to 0..100. */
class WeaponQualityMigrationTest {

    static ItemStack old(int legacy) {
        ItemStack s = new ItemStack(new Item(new Item.Properties()));
        s.m_41784_().m_128405_("KenshiQuality", legacy);
        return s;
    }

    @Test
    void legacyQualityMigratesAndNewGradeReplacesIt() {
        assertEquals(WeaponQuality.DEFAULT, WeaponQuality.get(new ItemStack(new Item(new Item.Properties()))));
        assertEquals(WeaponQuality.Grade.EDGE_1, WeaponQuality.grade(old(20)));
        assertEquals(WeaponQuality.CRAFT_MAX, WeaponQuality.get(old(40)));     // 90 capped: no meitou by migration
        assertFalse(WeaponQuality.isMeitou(old(90)));
        assertEquals(0, WeaponQuality.get(old(-60)));

        ItemStack s = old(-60);
        WeaponQuality.set(s, 140);
        assertEquals(100, WeaponQuality.get(s));
        assertTrue(WeaponQuality.isMeitou(s));
        assertFalse(s.m_41783_().m_128441_("KenshiQuality"));
        WeaponQuality.set(s, -5);
        assertEquals(0, WeaponQuality.get(s));
    }
}
