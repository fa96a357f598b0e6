/*
 * Holds one squad's standing orders: formation, spacing, attack mode, movement mode, stance,
 * follow style, and a hold point with facing and width. applyStance is the usual entry point and
 * sets several of these together from one stance, while applyFollowStyle and setHoldPosition
 * change narrower parts. The current stance decides whether a later follow-style change may alter
 * the formation. save writes every field under a fixed key and load reads the same keys back,
 * keeping defaults for anything it cannot parse, so the key strings in both methods must stay in
 * step.
 */
package com.alvidor.squad;

import net.minecraft.nbt.CompoundTag;

import java.util.Locale;

/**
 * Per-squad formation, stance and movement/attack orders, saved to and loaded from NBT.
 */
public final class SquadOrder {

    /** Stances exposed in the squad command panel. */
    public enum Stance { DEFAULT, ATTACK_ENEMIES, ATTACK_ALL, HOLD_FIRE, RETREAT, LINE, HUDDLE;
        /**
         * The key is the lowercased constant name, e.g. HOLD_FIRE gives
         * "alvidor.stance.hold_fire"; renaming a constant changes both this key and the name
         * stored in NBT.
         */
        public String displayKey() { return "alvidor.stance." + name().toLowerCase(Locale.ROOT); } }

    /** Caravan follows in a column; loose follows in an arbitrary formation. */
    public enum FollowStyle { LOOSE, CARAVAN;
        public String displayKey() { return "alvidor.follow_style." + name().toLowerCase(Locale.ROOT); }
        /**
         * CARAVAN gives COLUMN and LOOSE gives ARBITRARY; applyStance and applyFollowStyle copy
         * this result into the formation field.
         */
        public Formation formation() { return this == CARAVAN ? Formation.COLUMN : Formation.ARBITRARY; } }

    /** Movement order, independent of formation and attack mode. */
    public enum MovementMode {
        HOLD,    // stay at the hold position
        FOLLOW,  // follow the owner
        FREE;
        public String displayKey() { return "alvidor.movement_mode." + name().toLowerCase(Locale.ROOT); }
    }

    public enum Formation {
        ARBITRARY, RANDOM, LINE, TIGHT, WIDE, GUARD,
        TRIANGLE, WEDGE, COLUMN, CIRCLE, DIAMOND;
        /** Translation key for the formation's name. */
        public String displayKey() { return "alvidor.formation." + name().toLowerCase(Locale.ROOT); }
    }

    public enum Distance {
        CLOSE, MEDIUM, FAR;
        public String displayKey() { return "alvidor.distance." + name().toLowerCase(Locale.ROOT); }
        /** Spacing multiplier. */
        public double multiplier() { switch (this) {
            // Each constant returns inside the switch; the trailing return is there because the
            // compiler does not treat a statement switch as exhaustive.
            case CLOSE: return 0.5; case MEDIUM: return 1.0; case FAR: return 2.0; } return 1.0; }
    }

    public enum AttackMode {
        NONE, ENEMIES, ALL, RETREAT;
        public String displayKey() { return "alvidor.attack_mode." + name().toLowerCase(Locale.ROOT); }
    }

    /**
     * These values apply to a new order and to any enum field that load cannot parse.
     */
    private Formation formation = Formation.ARBITRARY;
    private Distance distance = Distance.MEDIUM;
    private AttackMode attackMode = AttackMode.ENEMIES;
    private MovementMode movementMode = MovementMode.FOLLOW;
    private Stance stance = Stance.DEFAULT;
    private FollowStyle followStyle = FollowStyle.CARAVAN;
    // Hold position and facing, set by setHoldPosition.
    private double holdX = 0.0, holdZ = 0.0, holdFacing = 0.0;
    // Formation width factor while holding; never below 0.3.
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

    /** Switches only the movement order (other params unchanged). */
    public void setMovementMode(MovementMode m) { this.movementMode = m; }

    /**
     * Widths below 0.3 are raised, so 0.1 becomes 0.3. Every call also switches movement to HOLD
     * but leaves attack mode and formation untouched.
     */
    public void setHoldPosition(double x, double z, double facing, double width) {
        this.holdX = x;
        this.holdZ = z;
        this.holdFacing = facing;
        this.formationWidth = Math.max(0.3, width);
        this.movementMode = MovementMode.HOLD;
    }

    /** Apply a stance to attack/movement/spacing/formation. LINE holds at the
     *  given position and facing. */
    public void applyStance(Stance s, FollowStyle style, double hx, double hz, double hFacing) {
        // Stance and style are stored first so a later applyFollowStyle sees the new stance.
        // RETREAT changes only the attack and movement modes, keeping the previous distance and
        // formation. LINE keeps the distance and goes through setHoldPosition, which sets a width
        // of 1.0 and HOLD movement. HUDDLE ignores the style and always uses TIGHT at CLOSE.
        stance = s; followStyle = style;
        switch (s) {
            case DEFAULT -> { attackMode = AttackMode.ENEMIES; movementMode = MovementMode.FOLLOW;
                distance = Distance.MEDIUM; formation = style.formation(); }
            case ATTACK_ENEMIES -> { attackMode = AttackMode.ENEMIES; movementMode = MovementMode.FOLLOW;
                distance = Distance.MEDIUM; formation = style.formation(); }
            case ATTACK_ALL -> { attackMode = AttackMode.ALL; movementMode = MovementMode.FOLLOW;
                distance = Distance.MEDIUM; formation = style.formation(); }
            case HOLD_FIRE -> { attackMode = AttackMode.NONE; movementMode = MovementMode.FOLLOW;
                distance = Distance.MEDIUM; formation = style.formation(); }
            case RETREAT -> { attackMode = AttackMode.RETREAT; movementMode = MovementMode.FOLLOW; }
            case LINE -> { attackMode = AttackMode.NONE; formation = Formation.LINE;
                setHoldPosition(hx, hz, hFacing, 1.0); }
            case HUDDLE -> { attackMode = AttackMode.ENEMIES; movementMode = MovementMode.FOLLOW;
                formation = Formation.TIGHT; distance = Distance.CLOSE; }
        }
    }

    /** Change the follow style; the formation follows it only for the follow stances. */
    public void applyFollowStyle(FollowStyle style) {
        followStyle = style;
        switch (stance) {
            // Only these four stances take their formation from the style; LINE stays LINE and
            // HUDDLE stays TIGHT when the player switches between caravan and loose.
            case DEFAULT, ATTACK_ENEMIES, ATTACK_ALL, HOLD_FIRE -> formation = style.formation();
            default -> {}
        }
    }

    /**
     * Enums are stored by name rather than ordinal, so reordering constants is harmless, but
     * renaming one breaks loading of older tags.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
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
        // An absent or unknown name makes valueOf throw; the empty catch keeps the field's
        // default, so one bad entry does not affect the others.
        try { o.formation = Formation.valueOf(tag.m_128461_("formation")); } catch (Exception e) {}
        try { o.distance = Distance.valueOf(tag.m_128461_("distance")); } catch (Exception e) {}
        try { o.attackMode = AttackMode.valueOf(tag.m_128461_("attackMode")); } catch (Exception e) {}
        try { o.movementMode = MovementMode.valueOf(tag.m_128461_("movementMode")); } catch (Exception e) {}
        try { o.stance = Stance.valueOf(tag.m_128461_("stance")); } catch (Exception e) {}
        try { o.followStyle = FollowStyle.valueOf(tag.m_128461_("followStyle")); } catch (Exception e) {}
        // Each double is read only when its key is present; otherwise the defaults stay, 0.0 for
        // the hold point and facing and 1.0 for the width.
        if (tag.m_128441_("holdX")) o.holdX = tag.m_128459_("holdX");
        if (tag.m_128441_("holdZ")) o.holdZ = tag.m_128459_("holdZ");
        if (tag.m_128441_("holdFacing")) o.holdFacing = tag.m_128459_("holdFacing");
        if (tag.m_128441_("formationWidth")) o.formationWidth = tag.m_128459_("formationWidth");
        // The DEFAULT stance always attacks enemies; repair tags that loaded it with NONE.
        if (o.stance == Stance.DEFAULT && o.attackMode == AttackMode.NONE)
            o.attackMode = AttackMode.ENEMIES;
        return o;
    }
}
