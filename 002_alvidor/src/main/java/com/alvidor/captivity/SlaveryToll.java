package com.alvidor.captivity;

import com.alvidor.character.KenshiCharacter;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.skills.KenshiSkill;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Skill loss from slavery. Levels up to SAFE are untouched; between SAFE and
 * MID a SMALL share of each level past SAFE is lost; above MID only a KEEP
 * share of the levels past MID is kept.
 */
public final class SlaveryToll {
    public static final int SAFE = 25;
    public static final int MID = 40;
    public static final double SMALL = 0.10;   // levels LOST per level past SAFE
    public static final double KEEP = 0.15;    // share kept above MID

    private SlaveryToll() {}

    /** The skill level left after the toll. */
    public static int after(int level) {
        // Levels 0..25 come back unchanged, so the toll never raises a level.
        if (level <= SAFE) return level;
        // Math.round rounds .5 up: 30 loses round(0.5) = 1 and becomes 29; 40 loses round(1.5) = 2
        // and becomes 38.
        if (level <= MID) return level - (int) Math.round((level - SAFE) * SMALL);
        // 41 becomes 40 + round(0.15) = 40; 100 becomes 40 + round(9.0) = 49.
        return MID + (int) Math.round((level - MID) * KEEP);
    }

    /** Applies the toll and returns one line naming the three largest drops. */
    public static Component apply(KenshiMobBase m) {
        KenshiCharacter ch = KenshiCharacter.of(m);
        // With no character, nothing changes and the line is empty.
        if (ch == null) return Component.m_237119_();
        record Drop(KenshiSkill skill, int from, int to) {}
        List<Drop> drops = new ArrayList<>();
        for (KenshiSkill s : KenshiSkill.values()) {
            int from = ch.skill(s), to = after(from);
            // Only skills that actually fell are written back and listed.
            if (to < from) { ch.setSkill(s, to); drops.add(new Drop(s, from, to)); }
        }
        // Largest drop first. List.sort is stable, so ties keep the enum order.
        drops.sort((a, b) -> Integer.compare(b.from - b.to, a.from - a.to));
        MutableComponent out = Component.m_237119_();
        // At most three entries; an empty list gives an empty line.
        for (int i = 0; i < Math.min(3, drops.size()); i++) {
            Drop d = drops.get(i);
            if (i > 0) out.m_130946_(", ");
            out.m_7220_(Component.m_237115_(d.skill.nameKey())).m_130946_(" " + d.from + " -> " + d.to);
        }
        return out;
    }
}
