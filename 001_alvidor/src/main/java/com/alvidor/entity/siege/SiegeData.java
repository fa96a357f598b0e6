/*
 * Persists every siege in progress, the one-time startup-siege flag and per-squad march
 * destinations as a single saved-data record. get fetches the shared instance, using load to
 * rebuild it from the stored compound or the constructor when none is stored. m_7176_ writes each
 * operation as one compound in an "Ops" list, and load reads the same keys back. Optional fields
 * are written only when set, and load fills safe defaults for absent or unreadable values, so
 * saves that lack newer keys still load. uuids and readUuids are the matching halves that turn
 * UUID lists into list tags and back.
 */
package com.alvidor.entity.siege;

import com.alvidor.factions.FactionId;
import com.alvidor.util.KenshiNbt;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Level {@code SavedData} with the sieges in progress.
 */
public final class SiegeData extends SavedData {

    /**
     * Storage key under which this record is found again; changing it orphans existing saves.
     */
    private static final String KEY = "kenshi_sieges";

    /** Active sieges in this world. */
    public final List<SiegeDirector.Operation> operations = new ArrayList<>();

    /** Whether the startup siege is still to be started. */
    public boolean startupSiegePending = true;

    /** Saved march destinations per squad. */
    public final Map<UUID, BlockPos> marchHints = new HashMap<>();

    /**
     * Looks up the instance stored under KEY, reading it with load when present or creating an
     * empty one with the no-argument constructor otherwise.
     */
    public static SiegeData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(SiegeData::load, SiegeData::new, KEY);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Each operation becomes one compound; the order of the operations list is kept in the
        // list tag.
        ListTag ops = new ListTag();
        for (SiegeDirector.Operation op : operations) {
            CompoundTag t = new CompoundTag();
            t.m_128359_("dim", op.dimension.m_135782_().toString());
            // Block positions are stored packed into a single long and unpacked with
            // BlockPos.m_122022_ on load.
            t.m_128356_("center", op.center.m_121878_());
            t.m_128405_("radius", op.cityRadius);
            t.m_128359_("faction", op.faction.name());
            t.m_128365_("engines", uuids(op.engines));
            t.m_128365_("troops", uuids(op.troops));
            CompoundTag ammo = new CompoundTag();
            // Ammo and shot counts are keyed by the UUID's string form; load parses these keys
            // back with UUID.fromString.
            op.ammo.forEach((u, n) -> ammo.m_128405_(u.toString(), n));
            t.m_128365_("ammo", ammo);
            CompoundTag shots = new CompoundTag();
            op.shots.forEach((u, n) -> shots.m_128405_(u.toString(), n));
            t.m_128365_("shots", shots);
            // siege macro-state
            t.m_128356_("start", op.startedAt);
            t.m_128405_("init", op.initialTroops);
            t.m_128405_("catapultedTroops", op.catapultedTroops);
            t.m_128405_("garrisonAtStart", op.garrisonAtStart);
            t.m_128405_("initEngines", op.initialEngines);
            t.m_128359_("phase", op.phase.name());
            t.m_128356_("phaseAt", op.phaseAt);
            t.m_128356_("assaultStartedAt", op.assaultStartedAt);
            t.m_128356_("sackUntil", op.sackUntil);
            if (op.camp != null) {
                t.m_128356_("camp", op.camp.m_121878_());
            }
            // Battery spots go into a long array so their order survives the round trip.
            long[] bs = new long[op.batterySpots.size()];
            for (int i = 0; i < bs.length; i++) {
                bs[i] = op.batterySpots.get(i).m_121878_();
            }
            t.m_128388_("batterySpots", bs);
            t.m_128379_("scripted", op.scripted);
            // originPos and raidSquadId are written only inside this branch, so load reads them
            // only when an owner is present too.
            if (op.ownerPlayer != null) {
                t.m_128362_("owner", op.ownerPlayer);
                if (op.originPos != null) {
                    t.m_128356_("originPos", op.originPos.m_121878_());
                }
                if (op.raidSquadId != null) {
                    t.m_128362_("raidSquadId", op.raidSquadId);
                }
            }
            if (op.originCityKey != null) {
                t.m_128359_("originCityKey", KenshiNbt.text(op.originCityKey));
                if (op.originCityPos != null) {
                    t.m_128356_("originCityPos", op.originCityPos.m_121878_());
                }
            }
            // Shares are skipped when null or empty, so load leaves originShares at its
            // constructor value in both cases.
            if (op.originShares != null && !op.originShares.isEmpty()) {
                // shares stored as a compound map
                CompoundTag sh = new CompoundTag();
                for (Map.Entry<String, Integer> e : op.originShares.entrySet()) {
                    sh.m_128405_(e.getKey(), e.getValue());
                }
                t.m_128365_("originShares", sh);
            }
            t.m_128379_("captureIntent", op.captureIntent);
            if (op.captureAs != null) {
                t.m_128359_("captureAs", op.captureAs.name());
            }
            t.m_128356_("retreatSince", op.retreatSince);
            // stormers is copied into a new ArrayList because uuids accepts only a List.
            t.m_128365_("stormers", uuids(new ArrayList<>(op.stormers)));
            ListTag pend = new ListTag();
            // A pending battery's builder is optional; without one only pos and tier are stored.
            for (SiegeDirector.Operation.PendingBattery pb : op.pending) {
                CompoundTag pt = new CompoundTag();
                pt.m_128356_("pos", pb.pos.m_121878_());
                pt.m_128359_("tier", pb.tier.name());
                if (pb.builder != null) {
                    pt.m_128362_("builder", pb.builder);
                }
                pend.add(pt);
            }
            t.m_128365_("pending", pend);
            ops.add(t);
        }
        tag.m_128365_("Ops", ops);
        // Saved explicitly, so a stored false survives and stops the startup siege from being
        // started again.
        tag.m_128379_("StartupPending", startupSiegePending);
        CompoundTag hints = new CompoundTag();
        marchHints.forEach((u, p) -> hints.m_128356_(u.toString(), p.m_121878_()));
        tag.m_128365_("MarchHints", hints);
        return tag;
    }

    /**
     * Rebuilds operations in stored order; absent number keys read as zero and absent booleans as
     * false, except where a default is chosen below.
     */
    public static SiegeData load(CompoundTag tag) {
        SiegeData d = new SiegeData();
        // a missing key counts as pending
        d.startupSiegePending =
                !tag.m_128441_("StartupPending") || tag.m_128471_("StartupPending");
        // Element type 10 matches the compounds written for each operation; a missing key gives an
        // empty list.
        ListTag ops = tag.m_128437_("Ops", 10);
        for (int i = 0; i < ops.size(); i++) {
            CompoundTag t = ops.m_128728_(i);
            SiegeDirector.Operation op = new SiegeDirector.Operation(
                    BlockPos.m_122022_(t.m_128454_("center")), t.m_128451_("radius"));
            op.dimension = ResourceKey.m_135785_(
                    Registries.f_256858_,
                    new ResourceLocation(t.m_128461_("dim")));
            // An unknown or absent faction name makes valueOf throw, and the operation is then
            // assigned SECOND_EMPIRE instead of being dropped.
            try {
                op.faction = FactionId.valueOf(t.m_128461_("faction"));
            } catch (Exception e) {
                // unknown faction: fall back to SECOND_EMPIRE
                op.faction = FactionId.SECOND_EMPIRE;
            }
            // Element type 11 matches what uuids writes for each UUID.
            op.engines.addAll(readUuids(t.m_128437_("engines", 11)));
            op.troops.addAll(readUuids(t.m_128437_("troops", 11)));
            CompoundTag ammo = t.m_128469_("ammo");
            for (String k : ammo.m_128431_()) {
                op.ammo.put(UUID.fromString(k), ammo.m_128451_(k));
            }
            CompoundTag shots = t.m_128469_("shots");
            for (String k : shots.m_128431_()) {
                op.shots.put(UUID.fromString(k), shots.m_128451_(k));
            }
            op.startedAt = t.m_128454_("start");
            op.initialTroops = t.m_128451_("init");
            op.catapultedTroops = t.m_128451_("catapultedTroops");
            // -1 = not recorded
            op.garrisonAtStart = t.m_128441_("garrisonAtStart")
                    ? t.m_128451_("garrisonAtStart") : -1;
            op.initialEngines = t.m_128451_("initEngines");
            // phase: read directly if present, otherwise derive it from the retreat/assault flags
            if (t.m_128441_("phase")) {
                try {
                    op.phase = SiegePhase.valueOf(t.m_128461_("phase"));
                } catch (Exception ignored) {
                    op.phase = SiegePhase.BOMBARD;
                }
            } else if (t.m_128471_("retreat")) {
                op.phase = SiegePhase.RETREAT;
            } else {
                op.phase = t.m_128471_("assault") ? SiegePhase.ASSAULT : SiegePhase.BOMBARD;
            }
            op.phaseAt = t.m_128454_("phaseAt");
            op.assaultStartedAt = t.m_128454_("assaultStartedAt");
            op.sackUntil = t.m_128454_("sackUntil");
            if (t.m_128441_("camp")) {
                op.camp = BlockPos.m_122022_(t.m_128454_("camp"));
            }
            for (long l : t.m_128467_("batterySpots")) {
                op.batterySpots.add(BlockPos.m_122022_(l));
            }
            ListTag pend = t.m_128437_("pending", 10);
            for (int j = 0; j < pend.size(); j++) {
                CompoundTag pt = pend.m_128728_(j);
                // A pending battery whose tier name no longer parses is skipped with continue,
                // while the rest of the queue loads.
                CatapultTier tier;
                try {
                    tier = CatapultTier.valueOf(pt.m_128461_("tier"));
                } catch (Exception ignored) {
                    continue;
                }
                SiegeDirector.Operation.PendingBattery pb =
                        new SiegeDirector.Operation.PendingBattery(
                        BlockPos.m_122022_(pt.m_128454_("pos")), tier);
                if (pt.m_128403_("builder")) {
                    pb.builder = pt.m_128342_("builder");
                }
                op.pending.add(pb);
            }
            // no initialEngines recorded - restore: built + queued
            if (op.initialEngines == 0) {
                // Runs after the pending list is read so queued batteries are included in the
                // count.
                op.initialEngines = op.engines.size() + op.pending.size();
            }
            op.scripted = t.m_128471_("scripted");
            // Matches the save side: origin data tied to an owner is read only when the owner UUID
            // exists.
            if (t.m_128403_("owner")) {
                op.ownerPlayer = t.m_128342_("owner");
                if (t.m_128441_("originPos")) {
                    op.originPos = BlockPos.m_122022_(t.m_128454_("originPos"));
                }
                if (t.m_128403_("raidSquadId")) {
                    op.raidSquadId = t.m_128342_("raidSquadId");
                }
            }
            if (t.m_128441_("originCityKey")) {
                op.originCityKey = t.m_128461_("originCityKey");
                if (t.m_128441_("originCityPos")) {
                    op.originCityPos = BlockPos.m_122022_(t.m_128454_("originCityPos"));
                }
            }
            // originShares is replaced by a new map only when the key is present.
            if (t.m_128441_("originShares")) {
                CompoundTag sh = t.m_128469_("originShares");
                op.originShares = new HashMap<>();
                for (String k : sh.m_128431_()) {
                    op.originShares.put(k, sh.m_128451_(k));
                }
            }
            op.captureIntent = t.m_128471_("captureIntent");
            // An unrecognised captureAs name leaves the field at its constructor value rather than
            // failing the load.
            if (t.m_128441_("captureAs")) {
                try {
                    op.captureAs = WorldFaction.valueOf(t.m_128461_("captureAs"));
                } catch (IllegalArgumentException ignored) {
                    // unknown faction: leave unset
                }
            }
            op.retreatSince = t.m_128454_("retreatSince");
            op.stormers.addAll(readUuids(t.m_128437_("stormers", 11)));
            d.operations.add(op);
        }
        CompoundTag hints = tag.m_128469_("MarchHints");
        // Each march hint is read on its own, so a malformed UUID key loses just that entry.
        for (String k : hints.m_128431_()) {
            try {
                d.marchHints.put(UUID.fromString(k),
                        BlockPos.m_122022_(hints.m_128454_(k)));
            } catch (Exception ignored) {
                // malformed entry - skip
            }
        }
        return d;
    }

    /**
     * Converts each UUID with NbtUtils.m_129226_, the counterpart of m_129233_ used in readUuids.
     */
    private static ListTag uuids(List<UUID> list) {
        ListTag out = new ListTag();
        for (UUID u : list) {
            out.add(NbtUtils.m_129226_(u));
        }
        return out;
    }

    /**
     * Returns a new mutable list; the callers append it to the operation's own collections with
     * addAll.
     */
    private static List<UUID> readUuids(ListTag list) {
        List<UUID> out = new ArrayList<>();
        for (Tag t : list) {
            out.add(NbtUtils.m_129233_(t));
        }
        return out;
    }
}
