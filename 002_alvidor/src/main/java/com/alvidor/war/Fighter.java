/*
 * Keeps one campaign member as a fixed id, an optional home squad, a display name and a
 * replaceable saved body tag, plus a deployed flag; save and load turn it into a compound tag and
 * back.
 */
package com.alvidor.war;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

/**
 * A man riding with a campaign, kept as a saved body tag together with the squad he came from.
 */
public final class Fighter {
    public final UUID id;
    @Nullable
    public final UUID homeSquad;
    public final String name;
    /** The saved body. */
    private CompoundTag body;

    /**
     * Only code in this package can set this through deployed(boolean), and save does not write
     * it, so a loaded fighter always starts undeployed.
     */
    private boolean deployed;

    public Fighter(UUID id, @Nullable UUID homeSquad, String name, CompoundTag body) {
        this.id = id;
        this.homeSquad = homeSquad;
        this.name = name == null ? "" : name;
        this.body = body;
    }

    public CompoundTag body() {
        return body;
    }

    public void body(CompoundTag fresh) {
        this.body = fresh;
    }

    public boolean deployed() {
        return deployed;
    }

    void deployed(boolean v) {
        this.deployed = v;
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128362_("id", id);
        // The squad key is left out when there is no home squad, and load gives null when the key
        // is absent.
        if (homeSquad != null) t.m_128362_("squad", homeSquad);
        t.m_128359_("name", name);
        t.m_128365_("body", body);
        return t;
    }

    public static Fighter load(CompoundTag t) {
        return new Fighter(t.m_128342_("id"),
                t.m_128403_("squad") ? t.m_128342_("squad") : null,
                t.m_128461_("name"), t.m_128469_("body"));
    }
}
