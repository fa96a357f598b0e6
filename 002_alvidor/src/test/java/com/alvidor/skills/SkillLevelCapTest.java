package com.alvidor.skills;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.player.Player;

import org.junit.jupiter.api.Test;

/** Skills: a level costs 20 x the next level, one grant crosses several, level 100 is the cap,
 *  and what the player learned is read back from their saved data. */
class SkillLevelCapTest {

    @Test
    void levelsStepAtTheirCostAndStopAtTheCap() {
        Player p = new Player(new GameProfile(UUID.randomUUID(), "learner"));
        assertFalse(Skills.addXp(p, KenshiSkill.STRENGTH, 0f));
        assertTrue(Skills.addXp(p, KenshiSkill.STRENGTH, 6f));      // 15 of 20: no level yet
        assertEquals(0, Skills.get(p, KenshiSkill.STRENGTH));
        Skills.addXp(p, KenshiSkill.STRENGTH, 2f);                   // exactly 20: level 1, nothing left
        assertEquals(1, Skills.get(p, KenshiSkill.STRENGTH));
        assertEquals(0f, Skills.getXpFraction(p, KenshiSkill.STRENGTH), 1e-4f);

        // 98 -> 100 costs 1980 + 2000; 50 more is kept past the cap.
        PlayerSkillState.setLevel(p, KenshiSkill.AGILITY, 98);
        assertTrue(Skills.addXp(p, KenshiSkill.AGILITY, (1980f + 2000f + 50f) / 2.5f));
        assertEquals(100, Skills.get(p, KenshiSkill.AGILITY));
        assertEquals(50f, PlayerSkillState.getXp(p, KenshiSkill.AGILITY), 0.01f);
        assertEquals(1f, Skills.getXpFraction(p, KenshiSkill.AGILITY));
        assertFalse(Skills.addXp(p, KenshiSkill.AGILITY, 10f));      // capped: nothing stored
        assertEquals(50f, PlayerSkillState.getXp(p, KenshiSkill.AGILITY), 0.01f);

        // Logged out and back: the levels come from the player's saved data.
        Skills.evict(p.m_20148_());
        assertEquals(100, Skills.get(p, KenshiSkill.AGILITY));
        assertEquals(1, Skills.get(p, KenshiSkill.STRENGTH));
        Skills.wipe(p);
        Skills.evict(p.m_20148_());
        assertEquals(0, Skills.get(p, KenshiSkill.AGILITY));
    }
}
