package com.alvidor.law;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

/** one condition inside a predicate. kind says WHAT is tested; arg narrows it to a payload
 *  (race key, skill id, polity, item); num is a threshold.
 */
public final class Cond {

    /** closed set of fact kinds. For detection facts (DID_*), deed = the witness deed the fact reacts
     *  to; null = this kind is not deed-bound. */
    public enum Kind {
        // appearance, stats and faction
        RACE(null, Arg.RACE),
        PROSTHETIC(null, Arg.NONE),
        SKILL_ABOVE(null, Arg.SKILL),
        SKILL_BELOW(null, Arg.SKILL),
        KATS_BELOW(null, Arg.NUM),
        KATS_ABOVE(null, Arg.NUM),
        POLITY(null, Arg.POLITY),
        LOOKS_SLAVE(null, Arg.NONE),
        WANTED(null, Arg.NONE),
        WORN_HEAD(null, Arg.ITEM_ANY),
        WORN_BODY(null, Arg.ITEM_ANY),
        WORN_LEGS(null, Arg.ITEM_ANY),
        WORN_FEET(null, Arg.ITEM_ANY),
        HOLD_WEAPON(null, Arg.NONE),
        HOLD_ITEM(null, Arg.ITEM),
        HAS_ITEM(null, Arg.ITEM),
        CARRY_BODY(null, Arg.NONE),

        // deed-bound detection facts — what a witness saw
        DID_STEAL(Deed.STEAL, Arg.NONE),
        DID_LOCKPICK(Deed.LOCKPICK, Arg.NONE),
        DID_VANDALISM(Deed.VANDALISM, Arg.NONE),
        DID_ASSAULT(Deed.ASSAULT, Arg.NONE),
        DID_ASSAULT_GUARD(Deed.ASSAULT_GUARD, Arg.NONE),
        DID_MURDER(Deed.MURDER, Arg.NONE),
        DID_LOOT_BODY(Deed.LOOT_BODY, Arg.NONE),
        DID_FENCE(Deed.FENCE, Arg.NONE),
        DID_JAILBREAK(Deed.JAILBREAK, Arg.NONE),
        DID_ENTER(Deed.ENTER_LAND, Arg.NONE),

        // further facts
        FEMALE(null, Arg.NONE),
        NIGHT(null, Arg.NONE),
        OUTSIDE(null, Arg.NONE),
        DID_NOT_PAY(Deed.NONPAYMENT, Arg.NONE),
        DID_KNOCKOUT(Deed.KNOCKOUT, Arg.NONE),
        DID_KIDNAP(Deed.KIDNAP, Arg.NONE);

        /** the witness deed this fact is bound to, or null */
        public final @Nullable Deed deed;
        /** what {@link #arg} holds for this kind */
        public final Arg arg;

        Kind(@Nullable Deed deed, Arg arg) { this.deed = deed; this.arg = arg; }

        /** translation key for the condition picker */
        public String key() {
            // Derived from the constant name, e.g. SKILL_ABOVE gives
            // "alvidor.law.cond.skill_above". save and load also match kinds by name, so
            // renaming a constant changes both its key and how saved conds load.
            return "alvidor.law.cond." + name().toLowerCase(Locale.ROOT);
        }

        /** the first kind bound to a deed, or null */
        public static @Nullable Kind of(Deed d) {
            // Declaration order decides the result. A null deed returns RACE, the first kind
            // without a deed.
            for (Kind k : values()) if (k.deed == d) return k;
            return null;
        }
    }

    /** what a cond's arg holds */
    public enum Arg { NONE, RACE, SKILL, NUM, POLITY, ITEM, ITEM_ANY }

    /** selectable race keys */
    public static final String[] RACES = {"human", "shek", "hive", "skeleton"};

    /** special POLITY arg values */
    public static final String POLITY_ENEMY = "enemy";
    public static final String POLITY_PLAYER = "player";

    /** maximum arg length */
    public static final int ARG_MAX = 64;

    public Kind kind;
    public boolean not; // negation
    /** the narrowing payload (see {@link Arg}) */
    public String arg = "";
    /** the threshold for KATS/SKILL kinds */
    public int num;

    public Cond(Kind kind, boolean not, String arg, int num) {
        // A null arg is stored as "", so arg is never null after construction.
        this.kind = kind; this.not = not; this.arg = arg == null ? "" : arg; this.num = num;
    }

    /** blank condition: no narrowing, threshold 0 */
    public static Cond of(Kind k) { return new Cond(k, false, "", 0); }

    /** clamps the free-form fields: arg length, num range, and skill thresholds to 100 */
    void clamp() {
        // Cuts to the first 64 chars, e.g. a 70-char arg keeps chars 0..63.
        if (arg.length() > ARG_MAX) arg = arg.substring(0, ARG_MAX);
        // Range 0..1,000,000, e.g. -5 becomes 0. SKILL kinds are then capped again below, so 250
        // becomes 100.
        num = Math.max(0, Math.min(1_000_000, num));
        if (kind == Kind.SKILL_ABOVE || kind == Kind.SKILL_BELOW) num = Math.min(100, num);
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128359_("k", kind.name());
        // Default values are left out. load reads missing keys as false, "" and 0, so a round trip
        // gives back the same cond.
        if (not) t.m_128379_("not", true);
        if (!arg.isEmpty()) t.m_128359_("a", arg);
        if (num != 0) t.m_128405_("n", num);
        return t;
    }

    public static @Nullable Cond load(CompoundTag t) {
        try {
            // load does not clamp. A missing "k" reads as "", which valueOf rejects just like an
            // unknown name.
            return new Cond(Kind.valueOf(t.m_128461_("k")), t.m_128471_("not"),
                    t.m_128461_("a"), t.m_128451_("n"));
        } catch (IllegalArgumentException e) {
            return null; // unknown condition kind
        }
    }
}
