package com.alvidor.entity.npc.patrol;

import com.alvidor.factions.FactionId;
import com.alvidor.util.KenshiNbt;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * ONE virtual patrol — a roster of {@link #stat} members that exist only as a
 * composition counter, parked at {@code (x,z)} with a home at {@code (homeX,
 * homeZ)}. Each virtual member is just a stat int.
 */
public final class PatrolAgent {
    public final UUID id;
    public WorldFaction faction;
    public FactionId factionId;
    public String homeKey;
    public boolean homeTown;
    public double homeX, homeZ;
    public double x, z;
    public double dirX = 1, dirZ = 0;
    /** Per-member stat — one int each; its LENGTH is the headcount. */
    public int[] stat;
    /** Group id shared by the whole patrol. */
    public final long groupId;
    /** Runtime only: this agent currently has a real entity conjured from it. */
    public transient boolean materialized = false;

    public PatrolAgent(UUID id, WorldFaction faction, FactionId factionId, String homeKey,
                       boolean homeTown, double homeX, double homeZ, double x, double z, int[] stat) {
        this.id = id; this.faction = faction; this.factionId = factionId;
        this.homeKey = homeKey; this.homeTown = homeTown;
        this.homeX = homeX; this.homeZ = homeZ; this.x = x; this.z = z; this.stat = stat;
        this.groupId = id.getLeastSignificantBits() | 1L; // stable, non-zero
    }

    public int members() { return stat == null ? 0 : stat.length; }

    /** Drop the last member (his stat); returns the remaining headcount. */
    public int removeOne() {
        if (stat == null || stat.length == 0) return 0;
        int[] n = new int[stat.length - 1];
        System.arraycopy(stat, 0, n, 0, n.length);
        stat = n;
        return stat.length;
    }

    // ---- persistence ----

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128362_("id", id);
        t.m_128359_("wf", faction.name());
        t.m_128359_("fid", factionId.name());
        t.m_128359_("home", KenshiNbt.text(homeKey));
        t.m_128379_("town", homeTown);
        t.m_128347_("hx", homeX); t.m_128347_("hz", homeZ);
        t.m_128347_("x", x); t.m_128347_("z", z);
        t.m_128347_("dx", dirX); t.m_128347_("dz", dirZ);
        t.m_128385_("stat", stat == null ? new int[0] : stat);
        return t;
    }

    public static PatrolAgent load(CompoundTag t) {
        WorldFaction wf;
        try { wf = WorldFaction.valueOf(t.m_128461_("wf")); } catch (Exception e) { wf = WorldFaction.WILDERNESS; }
        FactionId fid;
        try { fid = FactionId.valueOf(t.m_128461_("fid")); } catch (Exception e) { fid = FactionId.NONE; }
        PatrolAgent a = new PatrolAgent(t.m_128342_("id"), wf, fid,
            t.m_128461_("home"), t.m_128471_("town"),
            t.m_128459_("hx"), t.m_128459_("hz"), t.m_128459_("x"), t.m_128459_("z"),
            t.m_128465_("stat"));
        a.dirX = t.m_128459_("dx"); a.dirZ = t.m_128459_("dz");
        return a;
    }
}
