/*
 * Keeps, per owner UUID, the records of mobs held captive, plus a list of released mobs walking
 * home, and writes both to save data. arrest adds a record. tickSentences later hands expired
 * records to their cage block entity, or drops them through forget. release turns a record into a
 * Returning entry: the mob is saved into a tag, removed from the world and given a route home.
 * tickReturning moves each entry along its route until arriveHome rebuilds the mob at the last
 * point and puts it back into its squad. Mutating methods call m_77762_ after changing state.
 */
package com.alvidor.squad;

import com.alvidor.block.cage.CageBlockEntity;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.siege.RoadRouter;
import com.alvidor.squad.network.PrisonerSyncHelper;
import com.alvidor.squad.network.SquadSyncHelper;
import com.alvidor.util.KenshiNbt;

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
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

/**
 * Пленники игроков: записи об арестах по владельцам и освобождённые мобы,
 * возвращающиеся домой по маршруту ({@link RoadRouter}).
 */
public final class PrisonerData extends SavedData {

    /** Запись об одном пленнике. Создаётся при аресте. */
    public static final class Record {
        /**
         * Key for forget, find and findOwnerOf; every match is done on this UUID.
         */
        public UUID mobId;
        public String mobName;
        public UUID squadId;
        public String cityKey;
        public String cityName;
        /**
         * Position of the cage block entity that tickSentences releases through once the sentence
         * ends.
         */
        public BlockPos cagePos;
        /**
         * Destination of the route built by release.
         */
        public BlockPos homePos;
        /**
         * Resolved to a level in tickSentences; if no level is found, the record stays and is
         * retried on the next call.
         */
        public ResourceLocation dimension;
        public long arrestedAt;
        public long sentenceTicks;
        public int ransomKats;

        /**
         * Tick at which the sentence ends, e.g. arrestedAt 1000 with sentenceTicks 24000 gives
         * 25000, and tickSentences acts once now reaches 25000.
         */
        long releaseAt() { return arrestedAt + sentenceTicks; }
    }

    /** В пути: маршрут по дорогам к дому. */
    public static final class Returning {
        /**
         * Player whose squad the mob rejoins and who is notified on arrival.
         */
        public UUID owner;
        public UUID squadId;
        /**
         * Full mob tag written by release; arriveHome rebuilds the entity from it.
         */
        public CompoundTag foldedMob;
        public List<Vec3> route;
        /**
         * Index of the last route point passed; the current position lies between route[idx] and
         * route[idx+1].
         */
        public int idx;
        /**
         * Level the mob was released in; tickReturning resolves it before stepping, falling back
         * to the passed level.
         */
        public ResourceLocation dimension;
        // интерполяция сегмента route[idx]→[idx+1] — переносится между тиками
        public double x, z;
    }

    /**
     * forget removes an owner whose list becomes empty, and load skips empty lists, so these paths
     * leave no owner mapped to an empty list.
     */
    private final Map<UUID, List<Record>> byOwner = new HashMap<>();
    /**
     * Order is insertion order; tickReturning removes entries through its iterator while walking
     * it.
     */
    private final List<Returning> returning = new ArrayList<>();

    /** Блоков пути за один вызов {@link #tickReturning}. */
    private static final double STEP_PER_CALL = 24.0;

    /**
     * The call chain runs through the server, so any level of the same server yields the one
     * instance stored under kenshi_prisoners.
     */
    public static PrisonerData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(PrisonerData::load, PrisonerData::new, "kenshi_prisoners");
    }

    // ── запросы ───────────────────────────────────────────────────────
    public List<Record> of(UUID owner) { return byOwner.getOrDefault(owner, List.of()); }

    // ── введение / снятие ─────────────────────────────────────────────
    public void arrest(UUID owner, Record r) {
        // No duplicate check: arresting the same mob twice stores two records, and forget later
        // removes both because it matches every record with that mobId.
        byOwner.computeIfAbsent(owner, u -> new ArrayList<>()).add(r);
        m_77762_();
    }

    /** Снять запись. true — была. */
    public boolean forget(UUID owner, UUID mobId) {
        List<Record> list = byOwner.get(owner);
        if (list == null) return false;
        // Removes every record with this mobId, not just the first one.
        boolean removed = list.removeIf(r -> r.mobId.equals(mobId));
        if (list.isEmpty()) byOwner.remove(owner);
        if (removed) m_77762_();
        return removed;
    }

    /** Запись по моб-UUID. */
    @Nullable
    public Record find(UUID owner, UUID mobId) {
        // Linear scan of one owner's list; an unknown owner yields the empty list from of, so the
        // result is null.
        for (Record r : of(owner)) if (r.mobId.equals(mobId)) return r;
        return null;
    }

    /** Обратный поиск: моб-UUID → владелец. */
    @Nullable
    public UUID findOwnerOf(UUID mobId) {
        // Scans every owner; if several owners held the same mob, the first one in HashMap
        // iteration order wins.
        for (Map.Entry<UUID, List<Record>> e : byOwner.entrySet())
            for (Record r : e.getValue())
                if (r.mobId.equals(mobId)) return e.getKey();
        return null;
    }

    /** Позиции (x, z) пленников владельца, находящихся в пути. */
    public List<double[]> returningPositionsOf(UUID owner) {
        List<double[]> out = new ArrayList<>();
        // Returns fresh arrays holding the current interpolated x and z, so callers cannot move an
        // entry by editing the result.
        for (Returning r : returning) if (r.owner.equals(owner)) out.add(new double[]{r.x, r.z});
        return out;
    }

    // ── освобождение — отправка домой ─────────────────────────────────
    /**
     * Вынуть из реестра, свернуть NBT, отправить по дорогам домой, убрать моба из мира.
     */
    public void release(ServerLevel level, UUID owner, KenshiMobBase mob) {
        // The record must be read before forget discards it, because its squadId and homePos are
        // needed below.
        Record r = find(owner, mob.m_20148_());
        if (r == null) return;
        forget(owner, mob.m_20148_());

        Returning ret = new Returning();
        ret.owner = owner;
        ret.squadId = r.squadId;
        CompoundTag nbt = new CompoundTag();
        mob.m_20223_(nbt);
        ret.foldedMob = nbt;
        ret.dimension = level.m_46472_().m_135782_();
        // маршрут от текущей позиции моба до его дома
        ret.route = RoadRouter.route(level, mob.m_20183_(), r.homePos);
        ret.idx = 0;
        if (!ret.route.isEmpty()) {
            // An empty route leaves x and z at 0; tickReturning then drops the entry because the
            // route has fewer than two points.
            ret.x = ret.route.get(0).f_82479_; ret.z = ret.route.get(0).f_82481_;
        }
        returning.add(ret);

        mob.m_146870_(); // NBT уже сохранён в ret.foldedMob
        m_77762_();
    }

    /** Продвинуть всех возвращающихся на шаг по маршруту; дошедшие появляются дома. */
    public void tickReturning(ServerLevel overworld) {
        if (returning.isEmpty()) return;
        Iterator<Returning> it = returning.iterator();
        boolean changed = false;
        while (it.hasNext()) {
            Returning ret = it.next();
            // Entries whose route has fewer than two points are removed from the list here,
            // without going through arriveHome.
            if (ret.route == null || ret.route.size() < 2) {
                it.remove();
                continue;
            }
            // The stored dimension id is rebuilt into a level key on every call.
            ResourceKey<Level> dimKey = ResourceKey.m_135785_(Registries.f_256858_, ret.dimension);
            ServerLevel level = overworld.m_7654_().m_129880_(dimKey);
            if (level == null) level = overworld;

            // шаг по полилинии — темп постоянный, повороты без срезки
            double remaining = STEP_PER_CALL;
            boolean arrived = false;
            while (remaining > 0) {
                if (ret.idx >= ret.route.size() - 1) { arrived = true; break; }
                Vec3 next = ret.route.get(ret.idx + 1);
                // Uses the next point's Y, so the measured length depends only on the x and z
                // offsets.
                Vec3 cur = new Vec3(ret.x, next.f_82480_, ret.z);
                double segLen = cur.m_82554_(next);
                // Whole segments are consumed while they fit. For example, at (0,0) with next
                // points (10,0) and (10,30), the first segment (length 10) leaves 14 of the 24.
                // The second segment has length 30 and does not fit, so t = 14/30 and the position
                // ends at x=10, z=14.
                if (segLen <= remaining) {
                    remaining -= segLen;
                    ret.idx++;
                    ret.x = next.f_82479_; ret.z = next.f_82481_;
                } else {
                    // This branch only runs when segLen exceeds remaining; the guard avoids
                    // dividing by a near-zero length.
                    double t = segLen < 0.0001 ? 1.0 : remaining / segLen;
                    ret.x = Mth.m_14139_(t, cur.f_82479_, next.f_82479_);
                    ret.z = Mth.m_14139_(t, cur.f_82481_, next.f_82481_);
                    remaining = 0;
                }
            }
            // Arrival is only detected at the top of the loop, so an entry that lands exactly on
            // the last point with nothing left arrives on the next call.
            if (arrived) {
                arriveHome(level, ret);
                it.remove();
            }
            // Set for every entry that is still on a route, so any non-empty list ends in the
            // m_77762_ call.
            changed = true;
        }
        if (changed) m_77762_();
    }

    /** Дошёл: моб восстанавливается из NBT в конце маршрута и возвращается в свой отряд. */
    private void arriveHome(ServerLevel level, Returning ret) {
        Entity loaded = EntityType.m_20645_(ret.foldedMob, level, e -> {
            // The mob is placed at the route's last point, including its Y, not at the record's
            // homePos.
            Vec3 p = ret.route.get(ret.route.size() - 1);
            e.m_6034_(p.f_82479_, p.f_82480_, p.f_82481_);
            return e;
        });
        // If the rebuilt entity is missing or of another type, nothing is spawned; the caller
        // still removes the entry.
        if (!(loaded instanceof KenshiMobBase mob)) return; // не удалось восстановить моба
        mob.m_21530_(); // не деспавнится
        level.m_7967_(mob);
        PlayerSquadData psd = PlayerSquadData.get(level.m_7654_());
        if (mob.getSquadId().isPresent()) {
            Squad squad = psd.findSquad(ret.owner, mob.getSquadId().get());
            // The contains check keeps a squad from listing the same member twice.
            if (squad != null && !squad.getMembers().contains(mob.m_20148_())) {
                squad.getMembers().add(mob.m_20148_());
                psd.m_77762_();
            }
        }
        // Sync and message are sent only when the owner is online; the squad change above happens
        // either way.
        ServerPlayer sp = level.m_7654_().m_6846_().m_11259_(ret.owner);
        if (sp != null) {
            SquadSyncHelper.syncToPlayer(sp);
            PrisonerSyncHelper.syncToPlayer(sp);
            sp.m_213846_(Component.m_237113_("§6[Отряд]§r " + mob.m_7755_().getString() + " добрался домой из плена."));
        }
    }

    // ── тик отсидок: истечь → отпущение ───────────────────────────────
    /** Пленники с истёкшим сроком отпускаются. */
    public void tickSentences(ServerLevel level, long now) {
        // Loops over copies because forget, called inside the loop, edits both the owner's list
        // and the map itself.
        for (Map.Entry<UUID, List<Record>> entry : new ArrayList<>(byOwner.entrySet())) {
            for (Record r : new ArrayList<>(entry.getValue())) {
                if (now < r.releaseAt()) continue;
                ServerLevel rl = level.m_7654_().m_129880_(
                        ResourceKey.m_135785_(Registries.f_256858_, r.dimension));
                if (rl == null) continue; // измерение недоступно — попробуем в следующий раз
                // Only the cage block entity's release is called here; the record is not forgotten
                // in this branch.
                if (rl.m_7702_(r.cagePos) instanceof CageBlockEntity be) be.release(null);
                else forget(entry.getKey(), r.mobId); // клетки нет — просто снимаем запись
            }
        }
    }

    // ── SavedData (de)сериализация ────────────────────────────────────
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag owners = new ListTag();
        byOwner.forEach((owner, list) -> {
            CompoundTag o = new CompoundTag();
            o.m_128362_("Owner", owner);
            ListTag recs = new ListTag();
            for (Record r : list) {
                CompoundTag rc = new CompoundTag();
                rc.m_128362_("Mob", r.mobId);
                rc.m_128359_("Name", KenshiNbt.text(r.mobName));
                // squadId is written only when set; load checks for the key before reading it.
                if (r.squadId != null) rc.m_128362_("Squad", r.squadId);
                rc.m_128359_("CityKey", KenshiNbt.text(r.cityKey));
                rc.m_128359_("CityName", KenshiNbt.text(r.cityName));
                // Both block positions are stored as a single long and unpacked by
                // BlockPos.m_122022_ in load.
                rc.m_128356_("Cage", r.cagePos.m_121878_());
                rc.m_128356_("Home", r.homePos.m_121878_());
                rc.m_128359_("Dim", r.dimension.toString());
                rc.m_128356_("At", r.arrestedAt);
                rc.m_128356_("Sentence", r.sentenceTicks);
                rc.m_128405_("Ransom", r.ransomKats);
                recs.add(rc);
            }
            o.m_128365_("Recs", recs);
            owners.add(o);
        });
        tag.m_128365_("Owners", owners);

        ListTag ret = new ListTag();
        for (Returning r : returning) {
            CompoundTag c = new CompoundTag();
            c.m_128362_("Owner", r.owner);
            if (r.squadId != null) c.m_128362_("Squad", r.squadId);
            // The folded mob tag is nested whole, so the entity round-trips unchanged.
            c.m_128365_("Mob", r.foldedMob);
            c.m_128359_("Dim", r.dimension.toString());
            // x and z are not stored; load restarts the entry from route[idx], so a mob caught
            // mid-segment goes back to the last point it passed.
            c.m_128405_("Idx", r.idx);
            ListTag pts = new ListTag();
            for (Vec3 p : r.route) {
                CompoundTag pt = new CompoundTag();
                pt.m_128347_("X", p.f_82479_); pt.m_128347_("Y", p.f_82480_); pt.m_128347_("Z", p.f_82481_);
                pts.add(pt);
            }
            c.m_128365_("Route", pts);
            ret.add(c);
        }
        tag.m_128365_("Returning", ret);
        return tag;
    }

    public static PrisonerData load(CompoundTag tag) {
        PrisonerData d = new PrisonerData();
        // Reads only compound-typed list elements, matching what m_7176_ writes.
        for (Tag t : tag.m_128437_("Owners", 10)) {
            CompoundTag o = (CompoundTag) t;
            UUID owner = o.m_128342_("Owner");
            List<Record> list = new ArrayList<>();
            for (Tag rt : o.m_128437_("Recs", 10)) {
                CompoundTag c = (CompoundTag) rt;
                Record r = new Record();
                r.mobId = c.m_128342_("Mob");
                r.mobName = c.m_128461_("Name");
                if (c.m_128403_("Squad")) r.squadId = c.m_128342_("Squad");
                r.cityKey = c.m_128461_("CityKey");
                r.cityName = c.m_128461_("CityName");
                r.cagePos = BlockPos.m_122022_(c.m_128454_("Cage"));
                r.homePos = BlockPos.m_122022_(c.m_128454_("Home"));
                r.dimension = new ResourceLocation(c.m_128461_("Dim"));
                r.arrestedAt = c.m_128454_("At");
                r.sentenceTicks = c.m_128454_("Sentence");
                r.ransomKats = c.m_128451_("Ransom");
                list.add(r);
            }
            // Owners with no records are not added, keeping the no-empty-list rule.
            if (!list.isEmpty()) d.byOwner.put(owner, list);
        }
        for (Tag t : tag.m_128437_("Returning", 10)) {
            CompoundTag c = (CompoundTag) t;
            Returning r = new Returning();
            r.owner = c.m_128342_("Owner");
            if (c.m_128403_("Squad")) r.squadId = c.m_128342_("Squad");
            r.foldedMob = c.m_128469_("Mob");
            r.dimension = new ResourceLocation(c.m_128461_("Dim"));
            r.idx = c.m_128451_("Idx");
            r.route = new ArrayList<>();
            for (Tag pt : c.m_128437_("Route", 10)) {
                CompoundTag p = (CompoundTag) pt;
                r.route.add(new Vec3(p.m_128459_("X"), p.m_128459_("Y"), p.m_128459_("Z")));
            }
            // If idx is out of range, x and z keep their default of 0.
            if (r.idx < r.route.size()) { Vec3 p = r.route.get(r.idx); r.x = p.f_82479_; r.z = p.f_82481_; }
            d.returning.add(r);
        }
        return d;
    }
}
