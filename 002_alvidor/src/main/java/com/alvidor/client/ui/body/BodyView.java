package com.alvidor.client.ui.body;

import com.alvidor.combat.BodyRules;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.SkillPanels;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;

/**
 * The Body panel's whole state carrier. All fields are public and filled by the caller
 * before drawing.
 */
public final class BodyView {

    // ---- header ----
    public String name = "", faction = "", race = "", state = "", activity;
    /**
     * ARGB colors with opaque alpha.
     */
    public int factionColor = 0xFF8A7A58, stateColor = 0xFF3DB85A, activityColor = 0xFF8A7A58;

    // ---- the body parts ----
    public LimbHealthData limbs;
    /**
     * Each flag is false unless the caller sets it.
     */
    public boolean dataPending, robot, hive, down;
    /** Current blood-loss severity. */
    public int bleedLevel;
    public LimbType hitLimb;
    public float hitFlash;

    // ---- the core skills (CORE order) ----
    public int[] coreSkills = new int[CORE.length];

    /** The core skills, in panel order. */
    public static final KenshiSkill[] CORE = SkillPanels.CORE;
    /** The skills listed in FULL mode, in panel order. */
    public static final KenshiSkill[] FULL = SkillPanels.FULL;

    /**
     * Index i holds the value for FULL[i].
     */
    public int[] fullSkills = new int[FULL.length];

    // ---- FULL-mode flat stats ----
    /** Fills the run/attack/defence injury multipliers from the entity's current state. */
    public void fillInjury(LivingEntity e) {
        // Overwrites all three multipliers on every call.
        this.runMult = (float) BodyRules.speedMult(e);
        this.atkMult = BodyRules.injuryFactor(e, KenshiSkill.MELEE_ATTACK);
        this.defMult = BodyRules.injuryFactor(e, KenshiSkill.MELEE_DEFENCE);
    }
    /** Per-row show/hide for the FULL list. */
    public boolean[] fullShown;
    /**
     * 1 means no injury loss; these values hold until fillInjury runs.
     */
    public float runMult = 1f, atkMult = 1f, defMult = 1f;
    /** The debuff rows ({@link Debuffs}). */
    public List<Debuffs.Debuff> debuffs = List.of();
    public boolean other;
    /** Flat stat rows; -1 = unknown. */
    public int atk = -1, atkEff = -1, def = -1, defEff = -1, tough = -1;
    public float load = -1, capacity = -1;
    public int hunger = -1;        // -1 = unknown
    /** Threat tier label + color; null = none. */
    public String threat;
    public int threatColor = 0xFFE7A83C;
    public final List<Object[]> rows = new ArrayList<>();

    public String extraLine;

    public int extraColor = 0xFF8A7A58;
}
