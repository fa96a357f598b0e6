/*
 * Holds one mob's skill levels, clamped to 0–100, and the XP carried toward the next level, both
 * indexed by KenshiSkill ordinal. addXp turns XP into levels, where level L needs 20×(L+1) XP to
 * advance. save and load store levels as one int array and XP per skill name.
 */
package com.alvidor.entity;

import com.alvidor.skills.KenshiSkill;

import net.minecraft.nbt.CompoundTag;

public final class MobSkills {

    private final int[]   levels;
    private final float[] xp = new float[KenshiSkill.COUNT];

    /**
     * The array is kept, not copied, so setLevel and addXp write into the caller's array; passing
     * the same defaults to two mobs would share their levels.
     */
    public MobSkills(int[] defaultLevels) {
        this.levels = defaultLevels;
    }

    public int   getLevel(KenshiSkill skill) { return levels[skill.ordinal()]; }

    public float getXp(KenshiSkill skill)    { return xp[skill.ordinal()]; }

    /**
     * Clamps to 0–100 and throws away the XP collected toward the old level.
     */
    public void  setLevel(KenshiSkill skill, int level) {
        levels[skill.ordinal()] = Math.max(0, Math.min(100, level));
        xp[skill.ordinal()]     = 0f;
    }

    /**
     * Returns true if at least one level was gained; non-positive XP or level 100 does nothing.
     * For example, level 0 plus 70 XP: 20 is spent to reach level 1, 40 to reach level 2, and the
     * leftover 10 is kept because 60 is needed next.
     */
    public boolean addXp(KenshiSkill skill, float rawXp) {
        if (rawXp <= 0f) return false;
        int i = skill.ordinal();
        int level = levels[i];
        if (level >= 100) return false;
        float total = xp[i] + rawXp;
        boolean leveled = false;
        while (level < 100) {
            float needed = 20.0f * (level + 1);
            if (total < needed) break;
            total -= needed;
            level++;
            leveled = true;
        }
        levels[i] = level;
        xp[i] = total;
        return leveled;
    }

    public void save(CompoundTag tag) {
        // Levels are stored by array position, while XP is keyed by skill name.
        tag.m_128385_("KenshiSkills", levels);
        CompoundTag xpTag = new CompoundTag();
        for (KenshiSkill s : KenshiSkill.values()) xpTag.m_128350_(s.name(), xp[s.ordinal()]);
        tag.m_128365_("KenshiSkillsXp", xpTag);
    }

    /**
     * Saved levels beyond the current skill count are ignored, and missing ones keep their
     * defaults. Levels are clamped to 0–100 and negative XP is raised to 0.
     */
    public void load(CompoundTag tag) {
        if (tag.m_128441_("KenshiSkills")) {
            int[] saved = tag.m_128465_("KenshiSkills");
            for (int i = 0; i < Math.min(saved.length, levels.length); i++) {
                levels[i] = Math.max(0, Math.min(100, saved[i]));
            }
        }
        if (tag.m_128441_("KenshiSkillsXp")) {
            var xpTag = tag.m_128469_("KenshiSkillsXp");
            for (KenshiSkill s : KenshiSkill.values()) {
                xp[s.ordinal()] = Math.max(0f, xpTag.m_128457_(s.name()));
            }
        }
    }
}
