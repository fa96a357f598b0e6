package com.alvidor.squad;

import com.alvidor.alife.Routes;
import com.alvidor.alife.agent.March;
import com.alvidor.block.cage.CageBlockEntity;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.squad.network.SquadSyncHelper;
import com.alvidor.util.KenshiNbt;
import com.alvidor.util.LoadedChunks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persistent record of arrested squad-mates held in cages.
 *
 * <p>Each {@link Record} pins the prisoner to their cage block position. {@link #tickSentences}
 * releases anyone whose time has been served. A released mob's full data is parked in
 * {@link #returning} and marched home by {@link #tickReturning}, only rejoining their squad once
 * they actually arrive (see {@link #arriveHome}).
 */
public final class PrisonerData extends SavedData {

    /**
     * One caged prisoner. cagePos and dimension locate the cage that tickSentences checks, and
     * homePos becomes the march target on release.
     */
    public static final class Record {
        public UUID mobId;
        public String mobName;
        public UUID squadId;
        public String cityKey;
        public String cityName;
        public BlockPos cagePos;
        public BlockPos homePos;
        public ResourceLocation dimension;
        public long arrestedAt;
        public long sentenceTicks;
        public int ransomKats;

        /**
         * The first tick the prisoner may go. For example, arrestedAt 1000 with sentenceTicks
         * 24000 gives 25000, and tickSentences acts once now reaches it.
         */
        long releaseAt() { return arrestedAt + sentenceTicks; }
    }

    /** A mob let out of a cage and walking back to their squad. The whole mob rides along as a tag. */
    public static final class Returning {
        public UUID owner;
        public UUID squadId;
        public CompoundTag foldedMob;
        /**
         * Null until the first tickReturning builds a route. It is also null after a load if the
         * route was never built before saving.
         */
        @Nullable public March march;
        public BlockPos home;
        public ResourceLocation dimension;
        /**
         * Last known position. It is the start of the route and is refreshed each call, so saved
         * progress survives a reload.
         */
        public double x, z;
    }

    /** owner → that player's prisoners. */
    private final Map<UUID, List<Record>> byOwner = new HashMap<>();
    /** Mobs released from cages, walking home. */
    private final List<Returning> returning = new ArrayList<>();

    /** Ticks a returning prisoner's march advances per {@link #tickReturning} call. */
    private static final long TICKS_PER_CALL = 20;

    /**
     * Always stored in the overworld's data storage, whatever level is passed, so every dimension
     * shares one instance.
     */
    public static PrisonerData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(PrisonerData::load, PrisonerData::new, "kenshi_prisoners");
    }

    /** A player's prisoners — empty, never null. */
    public List<Record> of(UUID owner) {
        // List.of() is immutable, so callers must not add to the result; new records go through
        // arrest.
        return byOwner.getOrDefault(owner, List.of());
    }

    public void arrest(UUID owner, Record r) {
        // A list is created on the first arrest, and forget removes it once empty. Load also skips
        // empty lists, so byOwner holds no empty list.
        byOwner.computeIfAbsent(owner, u -> new ArrayList<>()).add(r);
        m_77762_();
    }

    /** Drop a prisoner's record; true if one was removed. */
    public boolean forget(UUID owner, UUID mobId) {
        List<Record> l = byOwner.get(owner);
        if (l == null) return false;
        // Removes every record with this mob id, duplicates included.
        boolean removed = l.removeIf(r -> r.mobId.equals(mobId));
        if (l.isEmpty()) byOwner.remove(owner);
        if (removed) m_77762_();
        return removed;
    }

    @Nullable
    public Record find(UUID owner, UUID mobId) {
        for (Record r : of(owner)) if (r.mobId.equals(mobId)) return r;
        return null;
    }

    @Nullable
    public UUID findOwnerOf(UUID mobId) {
        // Linear scan over all owners; the first match wins.
        for (var e : byOwner.entrySet())
            for (Record r : e.getValue())
                if (r.mobId.equals(mobId)) return e.getKey();
        return null;
    }

    /** Current x/z of every released prisoner of this owner still walking home. */
    public List<double[]> returningPositionsOf(UUID owner) {
        List<double[]> out = new ArrayList<>();
        for (Returning r : returning) {
            if (r.owner.equals(owner)) out.add(new double[]{r.x, r.z});
        }
        return out;
    }

    /** Release someone from their cage and send them walking home. The mob's data rides along as a
     *  tag and is restored on arrival. */
    public void release(ServerLevel level, UUID owner, KenshiMobBase mob) {
        // No record means this owner does not hold the mob, and the mob is left untouched.
        Record r = find(owner, mob.m_20148_());
        if (r == null) return;
        // The record is dropped before folding, so tickSentences no longer sees this prisoner.
        forget(owner, mob.m_20148_());
        Returning ret = new Returning();
        ret.owner = owner;
        ret.squadId = r.squadId;
        var nbt = new CompoundTag();
        // Writes the entity type id along with the mob's data, which loadEntityRecursive needs in
        // arriveHome to rebuild it.
        mob.m_20086_(nbt);
        ret.foldedMob = nbt;
        ret.dimension = level.m_46472_().m_135782_();
        ret.home = r.homePos;
        ret.x = mob.m_20185_();
        ret.z = mob.m_20189_();
        returning.add(ret);
        // Discarded only after saving, so the mob lives on only as the tag until arrival.
        mob.m_146870_();
        m_77762_();
    }

    /** Walk every released prisoner a few steps home. They become real mobs again only on arrival. */
    public void tickReturning(ServerLevel overworld) {
        if (returning.isEmpty()) return;
        Iterator<Returning> it = returning.iterator();
        boolean changed = false;
        while (it.hasNext()) {
            Returning ret = it.next();
            ServerLevel level = overworld.m_7654_().m_129880_(ResourceKey.m_135785_(Registries.f_256858_, ret.dimension));
            // A dimension that no longer resolves falls back to the overworld.
            if (level == null) level = overworld;
            if (ret.march == null) {
                // Targets the block centre. For example, home (10, 64, -3) routes to x 10.5, z
                // -2.5.
                ret.march = Routes.between(level, ret.x, ret.z, ret.home.m_123341_() + .5, ret.home.m_123343_() + .5);
                if (ret.march == null) continue; // never discard a prisoner — retry next tick
            }
            // Each call advances the march by 20 ticks of walking.
            boolean arrived = ret.march.advance(TICKS_PER_CALL, false);
            // Position is copied before a possible removal so the next save keeps the progress.
            ret.x = ret.march.x();
            ret.z = ret.march.z();
            if (arrived) {
                arriveHome(level, ret);
                it.remove();
            }
            // Any advanced march marks the data dirty; a failed route above does not.
            changed = true;
        }
        if (changed) m_77762_();
    }

    /** Walked all the way home: rebuild the mob whole and hand them back to their squad. */
    private void arriveHome(ServerLevel level, Returning ret) {
        // The mob is placed at the home block centre before it is added. Y is the home Y
        // unchanged.
        Entity loaded = EntityType.m_20645_(ret.foldedMob, level, e -> {
            e.m_6034_(ret.home.m_123341_() + .5, ret.home.m_123342_(), ret.home.m_123343_() + .5);
            return e;
        });
        // If the tag does not rebuild a KenshiMobBase, nothing is spawned, and the caller still
        // removes the entry.
        if (!(loaded instanceof KenshiMobBase mob)) return;
        // Keeps the mob from despawning once restored.
        mob.m_21530_();
        level.m_7967_(mob);
        var server = level.m_7654_();
        PlayerSquadData psd = PlayerSquadData.get(server);
        // The squad comes from the mob's own saved data, not from ret.squadId.
        if (mob.getSquadId().isPresent()) {
            Squad squad = psd.findSquad(ret.owner, mob.getSquadId().get());
            // The contains check keeps the member list free of duplicates.
            if (squad != null && !squad.getMembers().contains(mob.m_20148_())) {
                squad.getMembers().add(mob.m_20148_());
                psd.m_77762_();
            }
        }
        // If the owner is offline, there is no sync or message, but the squad change is still
        // saved.
        ServerPlayer sp = server.m_6846_().m_11259_(ret.owner);
        if (sp != null) {
            SquadSyncHelper.syncToPlayer(sp);
            sp.m_213846_(Component.m_237110_(
                    "alvidor.msg.prisoner.home", mob.m_7755_()));
        }
    }

    /** Auto-release on sentence served. */
    public void tickSentences(ServerLevel level, long now) {
        // Both levels are copied because forget changes byOwner and the owner's list during the
        // loop.
        for (var entry : new ArrayList<>(byOwner.entrySet())) {
            for (Record r : new ArrayList<>(entry.getValue())) {
                if (now < r.releaseAt()) continue;
                ServerLevel rl = level.m_7654_().m_129880_(
                        ResourceKey.m_135785_(Registries.f_256858_, r.dimension));
                // If the dimension is unknown or the cage chunk is not loaded, the record waits;
                // nothing is force-loaded.
                if (rl == null || !LoadedChunks.block(rl, r.cagePos)) continue;
                if (!(rl.m_7702_(r.cagePos) instanceof CageBlockEntity be)
                        || !r.mobId.equals(be.prisonerUuid())) {
                    // The cage this record pins the prisoner to is gone or holds someone else.
                    forget(entry.getKey(), r.mobId);
                    missingSince.remove(r.mobId);
                    continue;
                }
                if (be.prisoner() == null) {
                    // The prisoner entity may still be loading: wait until the cage's position
                    // ticks entities, then give it a grace period before releasing the record
                    // without a mob.
                    if (!rl.m_143340_(r.cagePos)) continue;
                    // computeIfAbsent keeps the first tick the prisoner was seen missing.
                    long since = missingSince.computeIfAbsent(r.mobId, k -> now);
                    // For example, first missing at 5000 means giving up at 6200 or later.
                    if (now - since < MISSING_GIVEUP_TICKS) continue;
                    missingSince.remove(r.mobId);
                    forget(entry.getKey(), r.mobId);
                    be.release(null);
                    continue;
                }
                // The prisoner is present, so any earlier absence timer is cleared.
                missingSince.remove(r.mobId);
                be.release(null);
            }
        }
    }

    /** When the sentence-end found the prisoner's entity absent, when it started. Transient —
     *  a reload only restarts the wait. */
    private final Map<UUID, Long> missingSince = new HashMap<>();
    /** How long an absent prisoner entity is waited for before its record is released. */
    private static final long MISSING_GIVEUP_TICKS = 1200L;

    /**
     * squadId may be null, but cagePos, homePos and dimension must be set for the record to save.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag owners = new ListTag();
        byOwner.forEach((owner, list) -> {
            CompoundTag o = new CompoundTag();
            o.m_128362_("Owner", owner);
            ListTag recs = new ListTag();
            for (Record rec : list) {
                CompoundTag t = new CompoundTag();
                t.m_128362_("Mob", rec.mobId);
                t.m_128359_("Name", KenshiNbt.text(rec.mobName));
                if (rec.squadId != null) t.m_128362_("Squad", rec.squadId);
                t.m_128359_("CityKey", KenshiNbt.text(rec.cityKey));
                t.m_128359_("CityName", KenshiNbt.text(rec.cityName));
                // Positions are packed with BlockPos.asLong and unpacked with BlockPos.of in load.
                t.m_128356_("Cage", rec.cagePos.m_121878_());
                t.m_128356_("Home", rec.homePos.m_121878_());
                t.m_128359_("Dim", rec.dimension.toString());
                t.m_128356_("At", rec.arrestedAt);
                t.m_128356_("Sentence", rec.sentenceTicks);
                t.m_128405_("Ransom", rec.ransomKats);
                recs.add(t);
            }
            o.m_128365_("Recs", recs);
            owners.add(o);
        });
        tag.m_128365_("Owners", owners);

        ListTag ret = new ListTag();
        for (Returning r : returning) {
            CompoundTag t = new CompoundTag();
            t.m_128362_("Owner", r.owner);
            if (r.squadId != null) t.m_128362_("Squad", r.squadId);
            t.m_128365_("Mob", r.foldedMob);
            t.m_128359_("Dim", r.dimension.toString());
            t.m_128356_("Home", r.home.m_121878_());
            t.m_128347_("X", r.x);
            t.m_128347_("Z", r.z);
            // Saved only once built. Otherwise the route is rebuilt from X/Z on the next tick.
            if (r.march != null) t.m_128365_("March", r.march.save());
            ret.add(t);
        }
        tag.m_128365_("Returning", ret);
        return tag;
    }

    public static PrisonerData load(CompoundTag tag) {
        PrisonerData d = new PrisonerData();
        // getList returns an empty list when the key is missing, so data without it loads with no
        // prisoners.
        for (Tag ot : tag.m_128437_("Owners", Tag.TAG_COMPOUND)) {
            CompoundTag o = (CompoundTag) ot;
            UUID owner = o.m_128342_("Owner");
            List<Record> list = new ArrayList<>();
            for (Tag rt : o.m_128437_("Recs", Tag.TAG_COMPOUND)) {
                CompoundTag t = (CompoundTag) rt;
                Record r = new Record();
                r.mobId = t.m_128342_("Mob");
                r.mobName = t.m_128461_("Name");
                if (t.m_128403_("Squad")) r.squadId = t.m_128342_("Squad");
                r.cityKey = t.m_128461_("CityKey");
                r.cityName = t.m_128461_("CityName");
                r.cagePos = BlockPos.m_122022_(t.m_128454_("Cage"));
                r.homePos = BlockPos.m_122022_(t.m_128454_("Home"));
                r.dimension = new ResourceLocation(t.m_128461_("Dim"));
                r.arrestedAt = t.m_128454_("At");
                r.sentenceTicks = t.m_128454_("Sentence");
                r.ransomKats = t.m_128451_("Ransom");
                list.add(r);
            }
            // Owners with no records are not kept, matching forget.
            if (!list.isEmpty()) d.byOwner.put(owner, list);
        }

        for (Tag rt : tag.m_128437_("Returning", Tag.TAG_COMPOUND)) {
            CompoundTag t = (CompoundTag) rt;
            Returning r = new Returning();
            r.owner = t.m_128342_("Owner");
            if (t.m_128403_("Squad")) r.squadId = t.m_128342_("Squad");
            r.foldedMob = t.m_128469_("Mob");
            r.dimension = new ResourceLocation(t.m_128461_("Dim"));
            r.home = BlockPos.m_122022_(t.m_128454_("Home"));
            r.x = t.m_128459_("X");
            r.z = t.m_128459_("Z");
            if (t.m_128441_("March")) r.march = March.load(t.m_128469_("March"));
            d.returning.add(r);
        }
        return d;
    }
}
