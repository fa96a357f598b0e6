package com.alvidor.work;

import com.alvidor.alife.Settlement;
import com.alvidor.captivity.SlaveCamp;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.territory.Territories;
import com.alvidor.territory.TerritoryData;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * The one place that decides <em>what counts as a worker, and which site it works for</em>.
 *
 * <p>A site is one of:
 * <ul>
 *   <li>an <b>owner</b> — the mob's owner, or the master of a slave;</li>
 *   <li>a <b>city</b> — a settlement by its key.</li>
 * </ul>
 *
 * <p>Ownership is territory, never a distance leash: wherever a worker goes, it is
 * {@linkplain #owns on its site's ground} only while inside that site's territory.
 */
public final class WorkSite {
    private WorkSite() {}

    /** Time of day at which the work day ends. */
    public static final long DAY_END = 12_000L;

    /** Stable site id for a settlement key. */
    public static UUID cityId(String settlementKey) {
        // The prefix keeps these ids apart from name-based UUIDs made from other strings. The same
        // key always gives the same id, across restarts too.
        return UUID.nameUUIDFromBytes(("kenshi-site:" + settlementKey)
                .getBytes(StandardCharsets.UTF_8));
    }

    /** The site a mob works for, or {@code null} if it has none: an owner
     *  outranks a slave's master, and both outrank a city. */
    @Nullable
    public static UUID employer(KenshiMobBase mob) {
        // This is checked first, so an owned mob never falls through to a slave camp or a city,
        // even if it also has a work city.
        UUID owner = mob.getOwnerUUID().orElse(null);
        if (owner != null) return owner;
        UUID slave = SlaveCamp.employer(mob);
        if (slave != null) return slave;
        String city = mob.brain().workCity();
        // An empty work city yields null, so no site id is ever made from an empty key.
        return city.isEmpty() ? null : cityId(city);
    }

    /** Whether the mob is working right now: owned mobs follow their squad settings,
     *  slaves their camp, and city workers work until the day ends unless alarmed. */
    public static boolean isWorker(KenshiMobBase mob, ServerLevel level) {
        // Ownership is checked before the slave role, so an owned slave follows its squad
        // settings, not its camp.
        if (mob.getOwnerUUID().isPresent())
            return com.alvidor.squad.SquadAiConfig.isCityWorker(mob, level);
        // A slave's shift is decided by its camp.
        if (mob.brain().role() == BehaviorRole.SLAVE)
            return SlaveCamp.working(mob, level);
        if (mob.brain().workCity().isEmpty()) return false;
        // Only the position within a 24,000-long day counts. For example, 36,500 gives 12,500,
        // which is past DAY_END, so the mob does not work.
        long day = level.m_46468_() % 24_000L;
        return day < DAY_END && !mob.isAlarmed();
    }

    // ── the site's anchor and its walls ───────────────────────────────────

    /** The city behind a site, or {@code null} if the site is not a city. The site id
     *  is a one-way hash of the key, so it is resolved through an index. */
    @Nullable
    public static CitySites.City cityOf(ServerLevel level, @Nullable UUID employer) {
        if (employer == null) return null;
        return index(level).get(employer);
    }

    /** Whether {@code pos} is on the site's own ground: inside a city's territory,
     *  under a beacon of the employer or an ally, or inside the employer's claim. */
    public static boolean owns(ServerLevel level, @Nullable UUID employer, BlockPos pos) {
        if (employer == null) return false;
        CitySites.City city = cityOf(level, employer);
        // For a city, its territory alone decides; beacons and claims are not consulted.
        if (city != null) {
            return CityPlan.of(city, level.m_7328_()).inTerritory(pos.m_123341_(), pos.m_123343_());
        }
        // Not a city: a beacon of the employer or an ally covers the position.
        UUID leader = Territories.beaconOwnerAt(level, pos.m_123341_(), pos.m_123343_());
        // The beacon is checked before the claim, so an ally's beacon is enough even where the
        // remembered claim belongs to someone else.
        if (leader != null && Territories.isOwnerOrAlly(level, leader, employer)) return true;
        // Otherwise the remembered claim decides.
        TerritoryData.Claim claimed = TerritoryData.get(level).claimAt(pos.m_123341_(), pos.m_123343_());
        return claimed != null && employer.equals(claimed.owner());
    }

    /** Where the site is: a city's centre, the employer's beacon, or {@code null}. */
    @Nullable
    public static BlockPos anchor(ServerLevel level, @Nullable UUID employer) {
        if (employer == null) return null;
        CitySites.City city = cityOf(level, employer);
        if (city != null) {
            return new BlockPos(city.cx(), city.flatY(), city.cz());
        }
        // Not a city: the employer's recorded beacon.
        return TerritoryData.get(level).beaconOf(employer);
    }

    /** The site's radius: a city's walls plus a margin, or the employer's beacon radius. */
    public static int radius(ServerLevel level, @Nullable UUID employer) {
        CitySites.City city = cityOf(level, employer);
        // The radius is 16 beyond the wall half-extent, so a half-extent of 80 gives 96.
        if (city != null) return CityPlan.of(city, level.m_7328_()).wallHalfExtent() + 16;
        return Territories.beaconRadius(level, employer);
    }

    // ── the id→site index ─────────────────────────────────────────────────

    /** Built once per seed. The site id is a one-way hash of the key, so the
     *  reverse mapping is this table, not a computation. */
    private static long indexSeed = Long.MIN_VALUE;
    private static Map<UUID, CitySites.City> index = Map.of();

    /**
     * Synchronized so that two threads cannot build the table at once, or see one seed paired with
     * another seed's table.
     */
    private static synchronized Map<UUID, CitySites.City> index(ServerLevel level) {
        // An empty table is never taken as cached. This covers the initial state, whose seed
        // sentinel could equal a real seed. It also means a seed with no cities rebuilds on every
        // call.
        if (indexSeed == level.m_7328_() && !index.isEmpty()) return index;
        var src = com.alvidor.worldgen.KenshiBiomeSource.getActiveInstance();
        if (src == null) return Map.of(); // no world yet — do not cache the miss
        var df = new com.alvidor.worldgen.KenshiTerrainDensityFunction(
                src.getSeedOffset(), src.getIslandScale());
        Map<UUID, CitySites.City> map = new HashMap<>();
        for (var city : CitySites.named(level.m_7328_(), df)) {
            map.put(cityId(Settlement.key(city)), city);
        }
        for (var v : CitySites.allVillages(level.m_7328_(), df)) {
            // Villages go in after named cities, so a village whose key matches a city's replaces
            // it.
            map.put(cityId(Settlement.key(v)), v);
        }
        // Both fields are set under the lock, and only once the table is complete; the returned
        // map is not modified afterwards.
        index = map;
        indexSeed = level.m_7328_();
        return map;
    }
}
