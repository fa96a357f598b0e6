/*
 * Kills one player over stone and checks that his dropped item lies in the world. A second player
 * from another faction is then moved onto it under CHOICE mode, and after her the respawned owner.
 */
package com.alvidor.pvp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** A dead player's inventory falls as her drops, and the host posts Forge's pickup event, so outside open PvP a stranger can't pick up that loot while her own faction can. */
class LootLockPickupTest {

    /**
     * Puts the shared PvP settings back to OPEN so that later test classes in the same run do not
     * inherit CHOICE.
     */
    @AfterAll
    static void reset() { PvpConfig.setForTest(PvpConfig.Mode.OPEN, 120, 10); }

    @Test
    void aStrangerCannotPickUpALockedDrop() throws Exception {
        Main h = TestHost.server(1);
        PvpConfig.setForTest(PvpConfig.Mode.CHOICE, 30, 5);
        ServerPlayer ana = h.join("Ana");
        ServerPlayer bo = h.join("Bo");
        h.run("fill -12 -65 -12 12 -65 12 minecraft:stone");
        h.run("tp Bo 8 -64 8");
        h.run("give Bo minecraft:iron_helmet");
        h.run("kill Bo");
        h.tick();
        assertFalse(h.server().m_129783_().m_45976_(ItemEntity.class, null).isEmpty(), "Bo's drop lies there");
        h.run("tp Ana 8 -64 8");
        // Sixty ticks give the stranger time to stand on the drop, and the check is that she still
        // lacks the item.
        for (int i = 0; i < 60; i++) h.tick();
        assertFalse(ana.m_150109_().m_36063_(Items.f_42468_.m_7968_()), "the stranger is refused");
        h.consoleLine("respawn Bo");
        // Respawning makes a new player object, so Bo is looked up again by name rather than kept
        // through the old reference.
        bo = h.server().m_6846_().m_11255_("Bo");
        h.run("tp Bo 8 -64 8");
        // The loop stops as soon as Bo holds the item, or after sixty ticks.
        for (int i = 0; i < 60 && !bo.m_150109_().m_36063_(Items.f_42468_.m_7968_()); i++) h.tick();
        assertTrue(bo.m_150109_().m_36063_(Items.f_42468_.m_7968_()), "Bo picks up his own loot");
    }
}
