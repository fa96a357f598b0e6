package com.alvidor.captivity;

import com.alvidor.alife.Settlement;
import com.alvidor.block.KenshiBlocks;
import com.alvidor.block.cage.CageBlock;
import com.alvidor.block.cage.CageBlockEntity;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.factions.FactionId;
import com.alvidor.law.LawCourt;
import com.alvidor.polity.Polity;
import com.alvidor.polity.PolityRef;
import com.alvidor.util.LoadedChunks;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;

/**
 * Keeps slaver cities stocked with caged captives.
 *
 * Every pass a city counts the slaves its land already holds against a target that scales with its
 * live citizen count, and any shortfall is made up with fresh captives caged in the city's pens.
 *
 * Who trades is set by who owns the ground: the Slave Traders stock half their citizens, the United
 * Cities and the Traders Guild a smaller share, the Holy Nation less still, and anyone else not at all.
 */
public final class SlaveStock {

    /**
     * Holds only static helpers and shared state; it is never instantiated.
     */
    private SlaveStock() {}

    /** How often a city is stocked up. */
    static final long PASS = 600L;
    /** Captives taken per city per pass. */
    static final int PER_PASS = 6;
    /** The most pens a city keeps. */
    static final int MAX_PENS = 16;

    /**
     * Last pass time per settlement key, held only in memory. A city with no entry is stocked on
     * its first tick.
     */
    private static final Map<String, Long> LAST = new HashMap<>();

    /**
     * The local stock as a share of its population, or 0 where it does not trade at all. The faction
     * that owns the ground sets it.
     */
    static float share(FactionId faction, String city) {
        // Checked before the owner, so Rebirth stocks at 0.6 whoever holds the ground.
        if ("Rebirth".equals(city)) return 0.6f;
        return switch (faction) {
            case SLAVE_TRADERS -> 0.5f;
            case HOLY_NATION -> 0.10f;
            case UNITED_CITIES, TRADERS_GUILD -> 0.15f;
            default -> 0.0f;
        };
    }

    /** One city's stocking pass. */
    public static void tick(ServerLevel level, CitySites.City city) {
        String key = Settlement.key(city);
        long now = level.m_46467_();
        Long last = LAST.get(key);
        // The time is stored before the share check, so a city that does not trade also waits a
        // full PASS before its owner is looked at again.
        if (last != null && now - last < PASS) return;
        LAST.put(key, now);

        FactionId fid = CityOwnership.currentFaction(level, city).toFactionId();
        float share = share(fid, city.name());
        if (share <= 0f) return;

        // The city's live citizens, to base the quota on.
        BlockPos center = new BlockPos(city.cx(), city.flatY(), city.cz());
        // Citizens are counted within the city radius plus 16 horizontally and 64 up or down. Only
        // living CITIZEN mobs whose guard home is this city count.
        int reach = city.radius() + 16;
        int citizens = level.m_6443_(KenshiMobBase.class,
                new AABB(center).m_82377_(reach, 64, reach),
                m -> m.m_6084_() && m.brain().role() == BehaviorRole.CITIZEN
                        && key.equals(m.brain().guardHome())).size();
        // For example, 13 citizens at 0.15 give ceil(1.95) = 2. 40 citizens at 0.5 give 20, which
        // is capped at 16. A trading city with no citizens still aims for 2.
        int target = Math.min(MAX_PENS, Math.max(2, (int) Math.ceil(citizens * share)));

        // What the land's polity already holds caged within reach of the city.
        PolityRef land = LawCourt.landAt(level, city.cx(), city.cz());
        // Unowned land has no holder to count against, so nothing is caged.
        if (land.isNone()) return;
        CaptiveBook book = CaptiveBook.get(level);
        int have = 0;
        for (CaptiveBook.Rec r : book.all()) {
            // Counts only enslaved, caged captives held by the land's polity whose cage is within
            // reach of the centre, compared as squared distances.
            if (r.enslaved && r.cage != null && Polity.is(level, land, r.holder)
                    && r.cage.m_123331_(center) <= (double) reach * reach) have++;
        }

        // Seeded from the time and the key, so the same city on the same tick draws the same races
        // and facings.
        Random rng = new Random(now ^ key.hashCode());
        CityPlan plan = CityPlan.of(city, level.m_7328_());
        int bought = 0;
        // At most PER_PASS captives a pass, so a shortfall of 14 is filled over three passes: 6,
        // 6, then 2.
        while (bought < PER_PASS && have < target) {
            CageBlockEntity be = freePen(level, city, plan, key, book, target);
            if (be == null) break;
            KenshiMobBase slave = create(level, type(fid, city.name(), rng));
            if (slave == null) break;
            BlockPos at = be.m_58899_();
            slave.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5,
                    rng.nextFloat() * 360f, 0.0f);
            slave.m_6518_(level, level.m_6436_(at), MobSpawnType.EVENT, null, null);
            slave.setFactionId(FactionId.NONE); // a captive belongs to no faction
            slave.m_21530_();
            level.m_7967_(slave);
            // A non-null result aborts: the fresh body is removed, the pass ends, and it is not
            // counted.
            if (Captivity.forceEnslave(level, slave, at) != null) { slave.m_146870_(); break; }
            bought++;
            have++;
        }
    }

    /** An empty pen of this city, or a fresh cage raised near the others — null when none fit. */
    @Nullable
    private static CageBlockEntity freePen(ServerLevel level, CitySites.City city, CityPlan plan,
                                           String key, CaptiveBook book, int target) {
        List<Long> pens = book.pens(key);
        Iterator<Long> it = pens.iterator();
        while (it.hasNext()) {
            BlockPos p = BlockPos.m_122022_(it.next());
            // Pens are tried in book order, and the first loaded, unoccupied cage is reused before
            // any new one is raised.
            if (!LoadedChunks.block(level, p)) continue; // a far cage is not this pass's business — never drop it from the book
            if (level.m_7702_(p) instanceof CageBlockEntity be) {
                if (!be.isOccupied()) return be;
            } else { it.remove(); book.touch(); }
        }
        // Pens in unloaded chunks still count, so a city never holds more pens than its target,
        // itself at most MAX_PENS.
        if (pens.size() >= target) return null;
        BlockPos spot = spot(level, city, plan, pens);
        if (spot == null) return null;
        BlockState cage = KenshiBlocks.CAGE.get().m_49966_();
        // Lower half first, then upper, so both halves of the two-block cage are placed together.
        level.m_7731_(spot, cage.m_61124_(CageBlock.HALF, DoubleBlockHalf.LOWER), 3);
        level.m_7731_(spot.m_7494_(), cage.m_61124_(CageBlock.HALF, DoubleBlockHalf.UPPER), 3);
        pens.add(spot.m_121878_());
        book.touch();
        // Null when no cage entity is found at the spot after placing.
        return level.m_7702_(spot) instanceof CageBlockEntity be ? be : null;
    }

    /** A yard or open floor with room for a full cage inside the city — or null when none is found. */
    @Nullable
    private static BlockPos spot(ServerLevel level, CitySites.City city, CityPlan plan, List<Long> pens) {
        // The first cage is searched for around the centre across the whole radius. Later ones
        // stay within 8 blocks of the newest pen, keeping the pens together.
        BlockPos near = pens.isEmpty() ? new BlockPos(city.cx(), city.flatY(), city.cz())
                : BlockPos.m_122022_(pens.get(pens.size() - 1));
        int maxR = pens.isEmpty() ? city.radius() : 8;
        // Only even offsets on each square ring are tried: ring 2 gives 8 spots and ring 4 gives
        // 16.
        for (int ring = 2; ring <= maxR; ring += 2) {
            for (int dx = -ring; dx <= ring; dx += 2) {
                for (int dz = -ring; dz <= ring; dz += 2) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                    int x = near.m_123341_() + dx, z = near.m_123343_() + dz;
                    CityPlan.Zone zone = plan.zoneAt(x, z);
                    if (zone != CityPlan.Zone.YARD && zone != CityPlan.Zone.OUT) continue;
                    if (plan.lotAt(x, z) != null) continue;
                    // Longs keep the squared distances from overflowing. Spots near the last pen
                    // must still lie inside the city circle.
                    if ((long) (x - city.cx()) * (x - city.cx()) + (long) (z - city.cz()) * (z - city.cz())
                            > (long) city.radius() * city.radius()) continue;
                    if (!LoadedChunks.chunk(level, x >> 4, z >> 4)) continue; // never provoke a far chunk
                    int y = city.flatY() + plan.relief(x, z) + 1; // the cage stands ON the ground
                    BlockPos p = new BlockPos(x, y, z);
                    if (!level.m_8055_(p).m_60795_() || !level.m_8055_(p.m_7494_()).m_60795_()) continue;
                    BlockState below = level.m_8055_(p.m_7495_());
                    // A block below with an empty collision shape is no floor.
                    if (below.m_60812_(level, p.m_7495_()).m_83281_()) continue; // not a solid floor
                    if (!level.m_6425_(p.m_7495_()).m_76178_()) continue; // not on fluid
                    return p;
                }
            }
        }
        return null;
    }

    /** Which race is caged: Holy Nation lands and Rebirth lean to shek and hive, elsewhere mostly humans. */
    private static EntityType<? extends KenshiMobBase> type(FactionId faction, String city, Random rng) {
        // Holy lands draw shek 50%, hive 30% and human 20%. Elsewhere the draw is shek 25%, hive
        // 15% and human 60%. Shek sex is a coin flip.
        float r = rng.nextFloat();
        boolean holy = faction == FactionId.HOLY_NATION || "Rebirth".equals(city);
        if (holy ? r < 0.5f : r < 0.25f)
            return rng.nextBoolean() ? KenshiEntities.SHEK_MALE.get() : KenshiEntities.SHEK_FEMALE.get();
        if (holy ? r < 0.8f : r < 0.4f) return KenshiEntities.HIVE.get();
        return KenshiEntities.HUMAN.get();
    }

    @Nullable
    private static KenshiMobBase create(ServerLevel level, EntityType<? extends KenshiMobBase> type) {
        return (KenshiMobBase) type.m_20615_(level);
    }
}
