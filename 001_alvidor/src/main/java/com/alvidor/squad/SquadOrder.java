package com.alvidor.squad;

import net.minecraft.nbt.CompoundTag;

import java.util.Locale;

/**
 * A squad's shared order: formation, spacing, attack and movement modes,
 * the chosen stance and follow style, and the hold anchor. Saved to and
 * loaded from a {@link CompoundTag}.
 */
public final class SquadOrder {

    /** Formation spacing, expressed as a multiplier. */
    public enum Distance {
        CLOSE, MEDIUM, FAR;
        /**
         * Translation key built from the constant name, e.g. CLOSE gives
         * "alvidor.distance.close".
         */
        public String displayKey() { return "alvidor.distance." + name().toLowerCase(Locale.ROOT); }
        /**
         * Scales formation spacing: CLOSE halves it and FAR doubles it, so a base spacing of 2
         * becomes 1.0, 2.0 or 4.0.
         */
        public double multiplier() {
            return switch (this) {
                case CLOSE  -> 0.5;
                case MEDIUM -> 1.0;
                case FAR    -> 2.0;
            };
        }
    }

    /** Which targets the squad attacks, or whether it retreats. */
    public enum AttackMode  {
        NONE, ENEMIES, ALL, RETREAT;

        public String displayKey() { return "alvidor.attack_mode." + name().toLowerCase(Locale.ROOT); }
    }

    /** How the squad moves relative to the player and its hold anchor. */
    public enum MovementMode {
        /** Stay at the hold anchor. */
        HOLD,
        /** Follow the player. */
        FOLLOW,
        /** Move freely. */
        FREE;

        public String displayKey() { return "alvidor.movement_mode." + name().toLowerCase(Locale.ROOT); }
    }

    /** Stance presets, mapped onto the knobs below by {@link #applyStance}. */
    public enum Stance {
        /** Fight enemies while following. */
        DEFAULT,
        /** Fight enemies only, while following. */
        ATTACK_ENEMIES,
        /** Fight anything, while following. */
        ATTACK_ALL,
        /** Don't attack, while following. */
        HOLD_FIRE,
        /** Retreat while following. */
        RETREAT,
        /** Hold a line formation at the player's spot without attacking. */
        LINE,
        /** Follow bunched tightly; fight enemies. */
        HUDDLE;

        public String displayKey() { return "alvidor.stance." + name().toLowerCase(Locale.ROOT); }
    }

    /**
     * How following moves the squad: LOOSE uses the arbitrary formation,
     * CARAVAN strings the squad out in a column.
     */
    public enum FollowStyle {
        LOOSE, CARAVAN;

        public String displayKey() { return "alvidor.follow_style." + name().toLowerCase(Locale.ROOT); }

        /** The formation this style implies for 'follow' stances. */
        public Formation formation() { return this == CARAVAN ? Formation.COLUMN : Formation.ARBITRARY; }
    }

    /** Formation geometry. ARBITRARY is the default. */
    public enum Formation {
        ARBITRARY, RANDOM, LINE, TIGHT, WIDE, GUARD,
        TRIANGLE, WEDGE, COLUMN, CIRCLE, DIAMOND;

        public String displayKey() { return "alvidor.formation." + name().toLowerCase(Locale.ROOT); }
    }

    /**
     * A new order starts with no attacking, following at medium spacing in the arbitrary
     * formation. load falls back to these same values for anything it cannot read.
     */
    private Formation formation    = Formation.ARBITRARY;
    private Distance distance      = Distance.MEDIUM;
    private AttackMode attackMode  = AttackMode.NONE;
    private MovementMode movementMode = MovementMode.FOLLOW;
    /** The last stance chosen. */
    private Stance stance          = Stance.DEFAULT;
    private FollowStyle followStyle = FollowStyle.CARAVAN;

    /** Hold-position anchor: spot and facing members form up on. */
    private double holdX, holdZ;
    private double holdFacing;
    /** Formation width, never below 0.3. */
    private double formationWidth = 1.0;

    public Stance getStance() { return stance; }
    public FollowStyle getFollowStyle() { return followStyle; }
    public Formation getFormation() { return formation; }
    public Distance getDistance() { return distance; }
    public AttackMode getAttackMode() { return attackMode; }
    public MovementMode getMovementMode() { return movementMode; }
    public double getHoldX() { return holdX; }
    public double getHoldZ() { return holdZ; }
    public double getHoldFacing() { return holdFacing; }
    public double getFormationWidth() { return formationWidth; }

    public void setFormation(Formation f)       { this.formation = f; }
    public void setDistance(Distance d)         { this.distance = d; }
    public void setAttackMode(AttackMode a)     { this.attackMode = a; }
    public void setMovementMode(MovementMode m) { this.movementMode = m; }
    /**
     * Set a single anchor value without touching movement mode. Use
     * {@link #setHoldPosition} to also switch the squad to HOLD.
     */
    public void setHoldX(double x)     { this.holdX = x; }
    public void setHoldZ(double z)     { this.holdZ = z; }
    public void setHoldFacing(double f) { this.holdFacing = f; }
    /**
     * Values below 0.3 are raised to it, e.g. 0.1 becomes 0.3. setWaypoint applies the same floor.
     */
    public void setFormationWidth(double w) { this.formationWidth = Math.max(0.3, w); }

    /** Set the anchor and switch movement mode to HOLD. */
    public void setHoldPosition(double x, double z, double facing, double width) {
        // Of the anchor setters, only this one switches to HOLD. setWaypoint leaves the movement
        // mode alone.
        setWaypoint(x, z, facing, width);
        this.movementMode = MovementMode.HOLD;
    }

    /** Set the anchor without changing anything else. */
    public void setWaypoint(double x, double z, double facing, double width) {
        this.holdX = x;
        this.holdZ = z;
        this.holdFacing = facing;
        this.formationWidth = Math.max(0.3, width);
    }

    /**
     * Apply a stance preset: sets several knobs together and records the
     * stance and follow style. {@code px,pz,facing} is the player's
     * position/facing at the time, used by LINE to fix the hold spot.
     */
    public void applyStance(Stance s, FollowStyle fs, double px, double pz, double facing) {
        // Stance and follow style are recorded before the switch, so they are stored even for
        // presets that ignore fs. s must not be null, since switching on a null enum throws
        // NullPointerException.
        this.stance = s;
        this.followStyle = fs;
        switch (s) {
            // DEFAULT and ATTACK_ENEMIES set identical values; only the recorded stance tells them
            // apart.
            case DEFAULT -> {
                attackMode = AttackMode.ENEMIES; movementMode = MovementMode.FOLLOW;
                distance = Distance.MEDIUM; formation = fs.formation();
            }
            case ATTACK_ENEMIES -> {
                attackMode = AttackMode.ENEMIES; movementMode = MovementMode.FOLLOW;
                distance = Distance.MEDIUM; formation = fs.formation();
            }
            case ATTACK_ALL -> {
                attackMode = AttackMode.ALL; movementMode = MovementMode.FOLLOW;
                distance = Distance.MEDIUM; formation = fs.formation();
            }
            case HOLD_FIRE -> {
                attackMode = AttackMode.NONE; movementMode = MovementMode.FOLLOW;
                distance = Distance.MEDIUM; formation = fs.formation();
            }
            // Distance and formation stay as they were, and later applyFollowStyle calls leave
            // this formation alone too.
            case RETREAT -> {
                attackMode = AttackMode.RETREAT; movementMode = MovementMode.FOLLOW;
            }
            // Movement mode becomes HOLD through setHoldPosition, with the anchor at the player's
            // spot and the width reset to 1.0.
            case LINE -> {
                attackMode = AttackMode.NONE; formation = Formation.LINE;
                setHoldPosition(px, pz, facing, 1.0);
            }
            // fs is recorded but the formation stays TIGHT, both here and on later
            // applyFollowStyle calls.
            case HUDDLE -> {
                attackMode = AttackMode.ENEMIES; movementMode = MovementMode.FOLLOW;
                formation = Formation.TIGHT; distance = Distance.CLOSE;
            }
        }
    }

    /** Change follow style; follow-type stances take its formation at once. */
    public void applyFollowStyle(FollowStyle fs) {
        this.followStyle = fs;
        switch (stance) {
            // Only stances whose preset took fs.formation() are updated; LINE, HUDDLE and RETREAT
            // keep their formation.
            case DEFAULT, ATTACK_ENEMIES, ATTACK_ALL, HOLD_FIRE -> formation = fs.formation();
            default -> {}
        }
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // Enums are stored by name, so reordering constants is harmless. Renaming one makes old
        // saves fall back to the default for that field.
        tag.m_128359_("formation", formation.name());
        tag.m_128359_("distance", distance.name());
        tag.m_128359_("attackMode", attackMode.name());
        tag.m_128359_("movementMode", movementMode.name());
        tag.m_128359_("stance", stance.name());
        tag.m_128359_("followStyle", followStyle.name());
        tag.m_128347_("holdX", holdX);
        tag.m_128347_("holdZ", holdZ);
        tag.m_128347_("holdFacing", holdFacing);
        tag.m_128347_("formationWidth", formationWidth);
        return tag;
    }

    public static SquadOrder load(CompoundTag tag) {
        SquadOrder o = new SquadOrder();
        // Each field has its own try, so a name that valueOf rejects resets only that field. For
        // example, a renamed formation loads as ARBITRARY while the rest still load.
        try { o.formation = Formation.valueOf(tag.m_128461_("formation")); } catch (Exception ignored) {}
        try { o.distance = Distance.valueOf(tag.m_128461_("distance")); } catch (Exception ignored) {}
        try { o.attackMode = AttackMode.valueOf(tag.m_128461_("attackMode")); } catch (Exception ignored) {}
        try { o.movementMode = MovementMode.valueOf(tag.m_128461_("movementMode")); } catch (Exception ignored) {}
        try { o.stance = Stance.valueOf(tag.m_128461_("stance")); } catch (Exception ignored) {}
        try { o.followStyle = FollowStyle.valueOf(tag.m_128461_("followStyle")); } catch (Exception ignored) {}
        // A double whose key check fails keeps its default: anchor 0,0, facing 0 and width 1.0.
        if (tag.m_128441_("holdX")) o.holdX = tag.m_128459_("holdX");
        if (tag.m_128441_("holdZ")) o.holdZ = tag.m_128459_("holdZ");
        if (tag.m_128441_("holdFacing")) o.holdFacing = tag.m_128459_("holdFacing");
        if (tag.m_128441_("formationWidth")) o.formationWidth = tag.m_128459_("formationWidth");
        return o;
    }
}
