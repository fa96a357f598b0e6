package com.alvidor.production;

import com.alvidor.item.armor.GearMods;

/** The worn backpack kinds. Rows set the contents' container size; {@code mods}
 *  carry the stealth and combat modifiers of wearing it. */
public enum BackpackType {
    // id, rows, stealth, combatSkill, combatSpeed, carryMult, weightKg
    SMALL("small_backpack",  2, 0.85f, -2, 0.95f, 0.50f, 1.0f),
    MEDIUM("medium_backpack", 3, 0.50f, -5, 0.90f, 0.50f, 4.0f),
    LARGE("large_backpack",  4, 0.25f,-10, 0.80f, 0.50f, 8.0f),
    THIEVES("thieves_backpack",   2, 1.00f, -2, 1.00f, 0.40f, 2.0f),  // stealth 1.0 = no stealth penalty
    WOODEN("wooden_backpack",    5, 0.50f, -5, 0.90f, 0.50f, 4.0f),
    TRADER("traders_backpack",   6, 0.20f,-10, 0.80f, 0.50f, 8.0f);

    /**
     * rig() strips "_backpack" from this id: "traders_backpack" becomes "backpack_traders".
     */
    public final String id;
    /**
     * The contents hold rows × 9 stacks, so TRADER holds 54.
     */
    public final int rows;
    public final GearMods mods;
    /** Carry multiplier; the tooltip shows {@code 1 - carryMult} as a percentage. */
    public final float carryMult;
    /** The backpack's own weight in kg. */
    public final float weightKg;

    /**
     * stealth and combatSpeed are multipliers where 1.0 means no penalty; the tooltip shows 1
     * minus the value as a percentage.
     */
    BackpackType(String id, int rows, float stealth, int combatSkill, float combatSpeed, float carryMult, float weightKg) {
        this.id = id; this.rows = rows;
        this.mods = new GearMods(1.0f, stealth, combatSkill, combatSpeed, 0, 0);
        this.carryMult = carryMult;
        this.weightKg = weightKg;
    }

    /** Rig id, e.g. {@code backpack_small}. */
    public String rig() { return "backpack_" + id.replace("_backpack", ""); }
}
