package com.alvidor.war;

public enum Stage {
    /* --- outbound --- */
    MUSTER,
    MARCH,
    MEET,
    DEAL,
    /* --- siege --- */
    APPROACH,
    CAMP,
    BOMBARD,
    ASSAULT,
    OUTCOME,
    WITHDRAW,
    /* --- homecoming --- */
    HOMEWARD,
    SETTLE,
    CLOSED;

    /** Limit meaning the stage never times out on its own. */
    public static final long NO_LIMIT = Long.MAX_VALUE;

    /**
     * Short word for the phase of the stage.
     * <p>
     * Coarser than {@link Stage} itself: MUSTER, MARCH, MEET and DEAL are all "outbound".
     */
    public String phaseWord() {
        // SETTLE and CLOSED fall through to the default and also read "retreat".
        switch (this) {
            case APPROACH:
            case CAMP:
                return "encamp";
            case BOMBARD:
                return "bombard";
            case ASSAULT:
                return "assault";
            case OUTCOME:
                return "sack";
            case WITHDRAW:
            case HOMEWARD:
                return "retreat";
            case MUSTER:
            case MARCH:
            case MEET:
            case DEAL:
                return "outbound";
            default:
                return "retreat";
        }
    }

    /**
     * True while the band travels a road: MARCH or HOMEWARD.
     */
    public boolean onRoad() {
        return this == MARCH || this == HOMEWARD;
    }

    /**
     * The stage to fall back to from this one.
     * <p>
     * A caravan goes straight home: HOMEWARD, then SETTLE.
     */
    public Stage fallback(Campaign.Kind kind) {
        // A caravan skips WITHDRAW. Every stage before HOMEWARD falls back to HOMEWARD, HOMEWARD
        // falls back to SETTLE, and SETTLE and CLOSED stay where they are.
        if (kind == Campaign.Kind.CARAVAN) {
            return this == SETTLE || this == CLOSED ? this
                    : this == HOMEWARD ? SETTLE : HOMEWARD;
        }
        return fallback();
    }

    public Stage fallback() {
        // SETTLE and CLOSED map to themselves, so a timeout there never moves the campaign.
        // APPROACH, CAMP, OUTCOME and the outbound stages all turn back through WITHDRAW.
        switch (this) {
            case ASSAULT:
                return WITHDRAW;
            case BOMBARD:
                return WITHDRAW;
            case WITHDRAW:
                return HOMEWARD;
            case HOMEWARD:
                return SETTLE;
            case SETTLE:
                return SETTLE;
            case CLOSED:
                return CLOSED;

            default:
                return WITHDRAW;   /* everything else turns back */
        }
    }
}
