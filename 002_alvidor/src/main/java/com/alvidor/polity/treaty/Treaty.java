/*
 * Records one two-party treaty by the parties' string keys, with its type, state, timestamps, end
 * details and refusal times, and converts it to and from an NBT compound. State is one of ACTIVE,
 * ENDING or ENDED, and live() counts both ACTIVE and ENDING as in force. save writes every
 * non-transient field, and load restores them, so ia and ib start at zero after a load.
 */
package com.alvidor.polity.treaty;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;

/**
 * A pact between two polities, keyed by their store keys. Unlike a stance it is mutual.
 */
public final class Treaty {
    public enum Type {
        PEACE,
        TRADE,
        ALLIANCE
    }

    public enum State {
        ACTIVE,
        /** Broken, but still in force until {@code endsAt}. */
        ENDING,
        ENDED
    }

    public final UUID id;
    public final String a;
    public final String b;
    public Type type;
    public State state = State.ACTIVE;
    public long signed;
    public long endsAt;
    /** When it stopped being in force. */
    public long endedAt;
    public String endReason = "";
    public String culprit = "";
    /** Times of refused proposals. */
    public final List<Long> refusals = new ArrayList<>();

    /** Not saved. */
    transient int ia;
    transient int ib;

    public Treaty(UUID id, String a, String b, Type type, long signed) {
        this.id = id;
        this.a = a;
        this.b = b;
        this.type = type;
        this.signed = signed;
    }

    /**
     * ENDING counts as live, which fits its meaning of broken but still in force until endsAt.
     */
    public boolean live() {
        return state != State.ENDED;
    }

    /** The other party, given one of the two. */
    public String other(String key) {
        // Any key other than a yields a, even a key that names neither party, so callers must pass
        // a or b.
        return key.equals(a) ? b : a;
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128362_("id", id);
        t.m_128359_("a", a);
        t.m_128359_("b", b);
        t.m_128359_("type", type.name());
        t.m_128359_("state", state.name());
        t.m_128356_("signed", signed);
        t.m_128356_("endsAt", endsAt);
        t.m_128356_("endedAt", endedAt);
        t.m_128359_("reason", endReason);
        t.m_128359_("culprit", culprit);
        ListTag rl = new ListTag();
        for (long r : refusals) {
            rl.add(LongTag.m_128882_(r));
        }
        t.m_128365_("refusals", rl);
        return t;
    }

    public static Treaty load(CompoundTag t) {
        Type type;
        try {
            type = Type.valueOf(t.m_128461_("type"));
        } catch (IllegalArgumentException e) {
            type = Type.PEACE;
        }
        Treaty r = new Treaty(t.m_128342_("id"), t.m_128461_("a"), t.m_128461_("b"),
                type, t.m_128454_("signed"));
        // An unreadable type falls back to PEACE, but an unreadable state falls back to ENDED, so
        // a damaged record is never treated as live.
        try {
            r.state = State.valueOf(t.m_128461_("state"));
        } catch (IllegalArgumentException e) {
            r.state = State.ENDED;
        }
        r.endsAt = t.m_128454_("endsAt");
        r.endedAt = t.m_128454_("endedAt");
        r.endReason = t.m_128461_("reason");
        r.culprit = t.m_128461_("culprit");
        // Tag type 4 reads only long elements, which the cast to LongTag on the next line expects.
        for (Tag x : t.m_128437_("refusals", 4)) {
            r.refusals.add(((LongTag) x).m_7046_());
        }
        return r;
    }
}
