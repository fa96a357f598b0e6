package com.alvidor.polity.treaty;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * A treaty proposal from one side to another, waiting for an answer. It has no side effect on
 * its own.
 */
public final class Offer {
    public final UUID id;
    /** Initiator. */
    public final String from;
    public final String to;
    public final Treaty.Type type;
    public final long at;
    /** Name of the one who made the offer. */
    public final String byName;

    public Offer(UUID id, String from, String to, Treaty.Type type, long at, String byName) {
        this.id = id;
        this.from = from;
        this.to = to;
        this.type = type;
        this.at = at;
        this.byName = byName;
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128362_("id", id);
        t.m_128359_("from", from);
        t.m_128359_("to", to);
        // Saved by constant name, so renaming a Type constant makes older offers load as PEACE.
        t.m_128359_("type", type.name());
        t.m_128356_("at", at);
        // Saved under "by"; load must read the same key.
        t.m_128359_("by", byName);
        return t;
    }

    public static Offer load(CompoundTag t) {
        Treaty.Type type;
        try {
            // A type name that matches no constant loads as PEACE instead of failing the load.
            type = Treaty.Type.valueOf(t.m_128461_("type"));
        } catch (IllegalArgumentException e) {
            type = Treaty.Type.PEACE;
        }
        return new Offer(t.m_128342_("id"), t.m_128461_("from"), t.m_128461_("to"),
                type, t.m_128454_("at"), t.m_128461_("by"));
    }
}
