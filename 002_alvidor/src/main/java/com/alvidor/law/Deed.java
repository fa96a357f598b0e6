package com.alvidor.law;

import javax.annotation.Nullable;

/** law-facing crime deed */
public enum Deed {
    /**
     * Cases save these constant names and load them with valueOf, so renaming one drops the
     * pendingDeed of saved cases.
     */
    STEAL, LOCKPICK, VANDALISM, ASSAULT, ASSAULT_GUARD, MURDER, LOOT_BODY, FENCE, JAILBREAK,
    ENTER_LAND, NONPAYMENT, KNOCKOUT, KIDNAP;

    /** stealing deeds: steal, loot a body, fence */
    public boolean theft() {
        return this == STEAL || this == LOOT_BODY || this == FENCE;
    }

    /** parses a deed name, mapping older names onto current deeds; null when unknown */
    public static @Nullable Deed parse(String s) {
        // Older names map onto current deeds. Several older names all fold into ENTER_LAND.
        return switch (s) {
            case "THEFT" -> STEAL;
            case "PETTY_THEFT" -> LOOT_BODY;
            case "FENCING_STOLEN_GOODS" -> FENCE;
            case "TRESPASS", "NARKO_SPAWN", "WEAPON_THREAT" -> ENTER_LAND;
            // Any other name is looked up directly. Unknown names give null instead of throwing.
            default -> { try { yield valueOf(s); } catch (IllegalArgumentException e) { yield null; } }
        };
    }
}
