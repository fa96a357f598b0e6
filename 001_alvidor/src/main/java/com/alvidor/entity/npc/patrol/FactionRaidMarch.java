/*
 * Holds the state of one faction army marching from an origin city toward a target city, and
 * converts it to and from an NBT CompoundTag. save writes every constructor field plus the
 * heading. It adds the arrival tick, player ids, steel round and power multiplier only when they
 * differ from their defaults. load reads the same keys back, rebuilds the object through the
 * constructor, then restores the mutable fields. Faction names that fail to resolve fall back to
 * WILDERNESS or NONE instead of stopping the load.
 */
package com.alvidor.entity.npc.patrol;

import com.alvidor.factions.FactionId;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

/**
 * Um exército da facção a marchar sobre uma cidade-alvo, partindo de uma cidade de origem.
 * Persistido em NBT via {@link #save()} / {@link #load(CompoundTag)}.
 */
public final class FactionRaidMarch {
    public final UUID id;
    /** Quem marcha. */
    public final WorldFaction faction;
    public final FactionId factionId;
    /**
     * Position and heading on the horizontal plane. The heading starts as (1, 0), pointing along
     * +x, and load overwrites it from dx/dz.
     */
    public double x, z, dirX = 1.0, dirZ = 0.0;
    /** Tick da chegada ao alvo; -1 = ainda marchando. */
    public long arrivedAtTick = -1L;

    // Alvo
    public final int targetCx, targetCz, targetFlatY, targetRadius;
    public final String targetName;
    public final WorldFaction targetFaction;
    /**
     * Not stored in NBT. The constructor always recomputes it from targetFaction, so after load it
     * follows the twf name, or WILDERNESS if that name fails.
     */
    public final FactionId targetFactionId;
    /**
     * Null means no player. save writes tplayer and oplayer only when they are set, so load leaves
     * them null otherwise.
     */
    @Nullable public UUID targetPlayer;
    @Nullable public UUID ownerPlayer;

    public final int troopCount;
    public final boolean capture;
    /** Cidade de origem. */
    public final String originCityKey;
    public final int originCx, originCz, originFlatY;
    /** Parcelas por chave, guardadas no NBT em "shares". */
    public final Map<String, Integer> originShares;
    /** Round desta marcha (STEEL_*); 0 = nenhum. */
    public int steelRing;
    public static final int STEEL_MAIN = 1, STEEL_RECLAIM = 2, STEEL_PUNISH = 3;
    /** Multiplicador de poder; 1.0 = sem efeito. */
    public double powerMult = 1.0;

    /**
     * Mutable fields keep their defaults here: heading (1, 0), arrivedAtTick -1, steelRing 0,
     * powerMult 1.0. load assigns them after construction. The shares map is kept as the caller's
     * instance, not copied.
     */
    public FactionRaidMarch(UUID id, WorldFaction faction, FactionId factionId, double x, double z,
                            int targetCx, int targetCz, int targetFlatY, int targetRadius, String targetName,
                            WorldFaction targetFaction, int troopCount, boolean capture,
                            String originCityKey, int originCx, int originCz, int originFlatY,
                            Map<String, Integer> originShares) {
        this.id = id;
        this.faction = faction;
        this.factionId = factionId;
        this.x = x;
        this.z = z;
        this.targetCx = targetCx;
        this.targetCz = targetCz;
        this.targetFlatY = targetFlatY;
        this.targetRadius = targetRadius;
        this.targetName = targetName;
        this.targetFaction = targetFaction;
        this.targetFactionId = targetFaction.toFactionId(); // deriva do enum
        this.troopCount = troopCount;
        this.capture = capture;
        this.originCityKey = originCityKey;
        this.originCx = originCx;
        this.originCz = originCz;
        this.originFlatY = originFlatY;
        this.originShares = originShares;
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128362_("id", id);
        t.m_128359_("wf", faction.name());
        t.m_128359_("fid", factionId.name());
        t.m_128347_("x", x);
        t.m_128347_("z", z);
        t.m_128347_("dx", dirX);
        t.m_128347_("dz", dirZ);
        t.m_128405_("tcx", targetCx);
        t.m_128405_("tcz", targetCz);
        t.m_128405_("tfy", targetFlatY);
        t.m_128405_("tr", targetRadius);
        t.m_128359_("tname", targetName);
        t.m_128359_("twf", targetFaction.name());
        t.m_128405_("troops", troopCount);
        t.m_128379_("capture", capture);
        t.m_128359_("originKey", originCityKey);
        t.m_128405_("ocx", originCx);
        t.m_128405_("ocz", originCz);
        t.m_128405_("ofy", originFlatY);
        CompoundTag sh = new CompoundTag();
        // Each share becomes an int entry named by its own key inside a nested tag, so keys only
        // need to be unique within shares.
        for (Map.Entry<String, Integer> e : originShares.entrySet()) sh.m_128405_(e.getKey(), e.getValue());
        t.m_128365_("shares", sh);
        // A tick of -1 (still marching) is left out, and load keeps -1 when the key is absent.
        if (arrivedAtTick >= 0L) t.m_128356_("arrivedAt", arrivedAtTick);
        if (targetPlayer != null) t.m_128362_("tplayer", targetPlayer);
        if (ownerPlayer != null) t.m_128362_("oplayer", ownerPlayer);
        if (steelRing != 0) t.m_128405_("steel", steelRing);    // 0 omite (ausente = 0)
        if (powerMult != 1.0) t.m_128347_("power", powerMult); // 1.0 = sem efeito, omite
        return t;
    }

    public static FactionRaidMarch load(CompoundTag t) {
        WorldFaction wf;
        // Any exception from the name lookup, such as an unknown faction name, falls back to
        // WILDERNESS rather than aborting the whole load.
        try { wf = WorldFaction.valueOf(t.m_128461_("wf")); } catch (Exception e) { wf = WorldFaction.WILDERNESS; }
        FactionId fid;  // campo ausente ou inválido → NONE
        try { fid = FactionId.valueOf(t.m_128461_("fid")); } catch (Exception e) { fid = FactionId.NONE; }
        WorldFaction twf;
        // Same fallback for the target faction. This value also determines targetFactionId through
        // the constructor.
        try { twf = WorldFaction.valueOf(t.m_128461_("twf")); } catch (Exception e) { twf = WorldFaction.WILDERNESS; }
        Map<String, Integer> shares = new HashMap<>();
        CompoundTag sh = t.m_128469_("shares");
        // Rebuilt into a fresh HashMap, so the loaded march does not depend on the tag after this
        // point.
        for (String k : sh.m_128431_()) shares.put(k, sh.m_128451_(k));
        FactionRaidMarch m = new FactionRaidMarch(t.m_128342_("id"), wf, fid,
                t.m_128459_("x"), t.m_128459_("z"),
                t.m_128451_("tcx"), t.m_128451_("tcz"), t.m_128451_("tfy"), t.m_128451_("tr"),
                t.m_128461_("tname"), twf, t.m_128451_("troops"), t.m_128471_("capture"),
                t.m_128461_("originKey"), t.m_128451_("ocx"), t.m_128451_("ocz"), t.m_128451_("ofy"), shares);
        // The heading is always written by save, so it is read without a presence check.
        m.dirX = t.m_128459_("dx");
        m.dirZ = t.m_128459_("dz");
        if (t.m_128441_("arrivedAt")) m.arrivedAtTick = t.m_128454_("arrivedAt");
        if (t.m_128403_("tplayer")) m.targetPlayer = t.m_128342_("tplayer");
        if (t.m_128403_("oplayer")) m.ownerPlayer = t.m_128342_("oplayer");
        m.steelRing = t.m_128451_("steel"); // ausente = 0
        // Example: a march saved with powerMult 1.5 reloads 1.5. One at 1.0 has no key and keeps
        // the constructor default of 1.0.
        if (t.m_128441_("power")) m.powerMult = t.m_128459_("power");
        return m;
    }
}
