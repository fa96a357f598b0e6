package com.alvidor.client.gui.body;

import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.SkillPanels;

/**
 * Plain data for drawing one body/limb sheet: identity, status lines, limb state and skill readouts.
 * Fields are public mutable holders that the owning screen fills in.
 */
public final class BodyView
{
    /** Core skill columns, shared with {@link SkillPanels#CORE}. */
    public static final KenshiSkill[] CORE = SkillPanels.CORE;

    /** Full skill list, shared with {@link SkillPanels#FULL}. */
    public static final KenshiSkill[] FULL = SkillPanels.FULL;

    // ── identity ──────────────────────────────────────────────────────────
    /** Display name; {@code ""} = unknown. */
    public String name = "";
    /** Faction name; {@code ""} = unknown. */
    public String faction = "";
    /** Race; {@code ""} = none. */
    public String state_placeholder_unused_guard = null;
}
