/*
 * Drives DodgeRoll.npc and DodgeRoll.invulnerable on a hand-built mob whose level reports the
 * static now as its time, so the test moves time by adding to that field instead of ticking a
 * server. A roll is refused with a zero direction, granted once, then refused until IFRAME_TICKS
 * plus NPC_COOLDOWN_TICKS have passed.
 */
package com.alvidor.combat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import com.alvidor.network.KenshiPackets;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Dodge: an NPC roll grants a short invulnerability window and then waits out its cooldown. */
class DodgeRollTest {
    /**
     * A static field rather than a local because the anonymous Level reads it after it changes; a
     * captured local would have to stay fixed.
     */
    static long now = 1_000L;

    @Test
    void npcRollIframesAndCooldown() {
        KenshiPackets.register();
        Level level = new Level() { @Override public long m_46467_() { return now; } };
        UUID id = UUID.randomUUID();
        Mob m = new Mob() {
            @Override public Level m_9236_() { return level; }
            @Override public UUID m_20148_() { return id; }
            @Override public boolean m_6084_() { return true; }
            @Override public Vec3 m_20184_() { return new Vec3(0, 0, 0); }
        };
        assertFalse(DodgeRoll.npc(m, 0f, 0f));                 // no direction, no roll
        assertTrue(DodgeRoll.npc(m, 3f, 4f));
        assertTrue(DodgeRoll.invulnerable(m));
        assertFalse(DodgeRoll.npc(m, 1f, 0f));                 // cooldown
        now += DodgeRoll.IFRAME_TICKS;
        assertFalse(DodgeRoll.invulnerable(m));
        now += DodgeRoll.NPC_COOLDOWN_TICKS;
        assertTrue(DodgeRoll.npc(m, 1f, 0f));
    }
}
