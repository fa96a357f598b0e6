package com.alvidor.steelring;

import com.alvidor.util.KenshiNbt;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Saved state of «Стальной звон» (the Steel Ring): its phase, the progress of
 * its war, and the Retribution bans on player leaders. Stored once per server
 * in the overworld's data storage.
 */
public final class SteelRingData extends SavedData {

    /**
     * Existing saves are stored under this key, and changing it leaves them unread.
     */
    private static final String SAVE_KEY = "kenshi_steel_ring";

    public enum Phase {
        DORMANT,
        AWAKENING,
        WAR
    }

    /** Set once the ring has awakened. */
    public boolean awakened;
    public Phase phase = Phase.DORMANT;
    public UUID offender;
    public long phaseTick;
    public long nextStrikeTick;
    public long nextReclaimTick;
    /** Settlements seized so far. */
    public int taken;
    /** Names of the seized settlements. */
    public final Set<String> seized = new LinkedHashSet<>();
    /**
     * Entries are kept in insertion order, and duplicates collapse.
     */
    public final Set<UUID> retired = new LinkedHashSet<>();
    // ---- Player retribution -----------------
    /** Leaders under the Retribution ban; several may be at once. */
    public final Set<UUID> punished = new LinkedHashSet<>();
    /** Punished leaders marked as kingslayers. */
    public final Set<UUID> kingslayers = new LinkedHashSet<>();
    /** Towns a punitive march has been sent against. */
    public final Set<String> punishTargets = new LinkedHashSet<>();
    /** Towns queued to be handed back to their original faction. */
    public final Set<String> pendingReturn = new LinkedHashSet<>();
    /** Game tick of the next punitive march. */
    public long nextPunishTick;
    /** Towns returned to their original faction. */
    public int returned;

    // Timers that are not saved.
    public transient long lastPunishWhisper;
    /**
     * Not written by save, so it reads 0 after every load.
     */
    public transient long lastAmbientWhisper;
    public transient long lastAmbientJournal;
    /**
     * Half of Long.MIN_VALUE keeps now minus this value a large positive number without overflow,
     * so the first check fires at once. The full MIN_VALUE would wrap negative.
     */
    public transient long lastSlowCheck = Long.MIN_VALUE / 2;

    /**
     * The ring counts as active in both AWAKENING and WAR.
     */
    public boolean active() { return phase != Phase.DORMANT; }
    public boolean war() { return phase == Phase.WAR; }

    public static SteelRingData get(ServerLevel level) {
        // Resolved through the server rather than the given level, so every level passed in gets
        // the same instance.
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(SteelRingData::load, SteelRingData::new, SAVE_KEY);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128379_("awakened", awakened);
        tag.m_128359_("phase", phase.name());
        // offender is written only when set, and load checks for the key before reading it.
        if (offender != null) tag.m_128362_("offender", offender);
        tag.m_128356_("phaseTick", phaseTick);
        tag.m_128356_("nextStrike", nextStrikeTick);
        tag.m_128356_("nextReclaim", nextReclaimTick);
        tag.m_128405_("taken", taken);
        ListTag s = new ListTag();
        for (String n : seized) s.add(StringTag.m_129297_(KenshiNbt.text(n)));
        tag.m_128365_("seized", s);
        ListTag r = new ListTag();
        for (UUID u : retired) r.add(StringTag.m_129297_(u.toString()));
        tag.m_128365_("retired", r);
        tag.m_128359_("outcome", lastOutcome);
        tag.m_128365_("punished", uuidList(punished));
        tag.m_128365_("kingslayers", uuidList(kingslayers));
        tag.m_128365_("punishTargets", nameList(punishTargets));
        tag.m_128365_("pendingReturn", nameList(pendingReturn));
        tag.m_128356_("nextPunish", nextPunishTick);
        tag.m_128405_("returned", returned);
        return tag;
    }

    public static SteelRingData load(CompoundTag tag) {
        SteelRingData d = new SteelRingData();
        d.awakened = tag.m_128471_("awakened");
        // Any phase name Phase cannot parse loads as DORMANT.
        try { d.phase = Phase.valueOf(tag.m_128461_("phase")); }
        catch (Exception e) { d.phase = Phase.DORMANT; }
        if (tag.m_128403_("offender")) d.offender = tag.m_128342_("offender");
        d.phaseTick = tag.m_128454_("phaseTick");
        d.nextStrikeTick = tag.m_128454_("nextStrike");
        d.nextReclaimTick = tag.m_128454_("nextReclaim");
        d.taken = tag.m_128451_("taken");
        // Element type 8 matches the StringTag entries that save writes.
        ListTag s = tag.m_128437_("seized", 8);
        for (int i = 0; i < s.size(); i++) d.seized.add(s.m_128778_(i));
        ListTag r = tag.m_128437_("retired", 8);
        for (int i = 0; i < r.size(); i++) {
            // Entries that are not valid UUIDs are skipped instead of failing the whole load.
            try { d.retired.add(UUID.fromString(r.m_128778_(i))); }
            catch (Exception ignored) { }
        }
        d.lastOutcome = tag.m_128461_("outcome");
        readUuids(tag.m_128437_("punished", 8), d.punished);
        readUuids(tag.m_128437_("kingslayers", 8), d.kingslayers);
        ListTag pt = tag.m_128437_("punishTargets", 8);
        for (int i = 0; i < pt.size(); i++) d.punishTargets.add(pt.m_128778_(i));
        ListTag pr = tag.m_128437_("pendingReturn", 8);
        for (int i = 0; i < pr.size(); i++) d.pendingReturn.add(pr.m_128778_(i));
        d.nextPunishTick = tag.m_128454_("nextPunish");
        d.returned = tag.m_128451_("returned");
        // A ring that is not dormant has awakened.
        if (d.phase != Phase.DORMANT) d.awakened = true;
        return d;
    }

    private static ListTag uuidList(Set<UUID> set) {
        ListTag l = new ListTag();
        for (UUID u : set) l.add(StringTag.m_129297_(u.toString()));
        return l;
    }

    private static ListTag nameList(Set<String> set) {
        ListTag l = new ListTag();
        for (String n : set) l.add(StringTag.m_129297_(KenshiNbt.text(n)));
        return l;
    }

    private static void readUuids(ListTag l, Set<UUID> into) {
        for (int i = 0; i < l.size(); i++) {
            // Malformed entries are dropped silently, and the rest still load.
            try { into.add(UUID.fromString(l.m_128778_(i))); }
            catch (Exception ignored) { }
        }
    }

    /** Last recorded outcome marker. */
    public String lastOutcome = "";

    /**
     * Private, so instances come only from get and load.
     */
    private SteelRingData() {}
}
