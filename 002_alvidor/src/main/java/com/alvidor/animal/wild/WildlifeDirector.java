package com.alvidor.animal.wild;

import com.alvidor.AlviDor;
import com.alvidor.animal.AnimalBurrowGoal;
import com.alvidor.animal.AnimalCommon;
import com.alvidor.animal.AnimalSpecies;
import com.alvidor.animal.KenshiAnimalEntity;
import com.alvidor.animal.KenshiAnimals;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.mob.BirthBudget;
import com.alvidor.territory.Territories;
import com.alvidor.util.LoadedChunks;
import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiBiomeType;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.levelgen.Heightmap;

/** The wilderness carver: spawns wild animal squads near players from a
 *  deterministic per-cell plan ({@link WildlifeTable} zones by biome), on
 *  continents worlds only. Deaths and wounds are remembered in
 *  {@link WildlifeData}.
 */
public final class WildlifeDirector {

    private WildlifeDirector() { }

    /** Ticks between carve passes. */
    public static final int INTERVAL = 100;

    /** Cell edge in blocks. */
    public static final int CELL = 192;
    /** Max distance from a player to a plan's centre for it to spawn. */
    private static final double NEAR = 144.0;
    /** Never carve within this many blocks of any player. */
    private static final double MIN_PLAYER = 44.0;

    /** Cap on planned squads per cell (the lone wanderer comes on top). */
    private static final int MAX_SQUADS_PER_CELL = 4;

    /** Squads spawned per pass at most. */
    private static final int MAX_SPAWNS_PER_PASS = 2;

    /** Per-cell chance of an extra lone wanderer on top of the cap. */
    private static final float LONE_CHANCE = 0.35f;

    /** One planned clan: id, the squad, its centre, and the rolled counts. */
    public record Plan(long id, WildSquad squad, int x, int z, int adults, int young) {
        public int full() { return adults + young; }
    }

    /** Cell → planned clans, cached in memory (least recently used dropped past 1024 cells). */
    private static final Map<Long, Plan[]> PLANS = new LinkedHashMap<>(256, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, Plan[]> e) { return size() > 1024; }
    };
    /** The world seed the cache was built under; a change drops every plan. */
    private static long plansSeed;

    /** Drop the plan cache. */
    public static void clearCache() {
        synchronized (PLANS) { PLANS.clear(); }
    }

    public static void tick(ServerLevel level) {
        // Wildlife runs on continents worlds only.
        if (!KenshiBiomeComputer.isContinents()) return;
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null || level.m_6907_().isEmpty()) return;
        LongOpenHashSet present = new LongOpenHashSet();
        // Groups already in the loaded world are collected so their plans are skipped and a clan
        // is not spawned twice. Group id 0 is left out.
        for (Entity e : level.m_8583_()) {
            if (e instanceof KenshiAnimalEntity a && a.social().wild() && a.social().groupId() != 0L) {
                present.add(a.social().groupId());
            }
        }
        // Carve in-range plans around each player, up to the per-pass budget.
        int spawned = 0;
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_5833_()) continue;
            // floorDiv puts negative coordinates in the right cell: x = -1 gives cell -1, where
            // plain division would give 0.
            int pcx = Math.floorDiv(p.m_146903_(), CELL), pcz = Math.floorDiv(p.m_146907_(), CELL);
            // With CELL 192 and NEAR 144, any centre within NEAR of the player lies in the
            // player's own cell or one of its eight neighbours.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    for (Plan plan : plans(level.m_7328_(), bs, pcx + dx, pcz + dz)) {
                        // This ends the whole pass, not just this player's loop, once the budget
                        // is spent.
                        if (spawned >= MAX_SPAWNS_PER_PASS) return;
                        if (present.contains(plan.id)) continue;
                        double ddx = plan.x + 0.5 - p.m_20185_(), ddz = plan.z + 0.5 - p.m_20189_();
                        if (ddx * ddx + ddz * ddz > NEAR * NEAR) continue;
                        // Every player is checked, so no clan appears close to someone else
                        // either.
                        if (playerWithin(level, plan.x, plan.z, MIN_PLAYER)) continue;
                        if (spawn(level, plan)) spawned++;
                        // The mark stops a second player whose 3×3 cells overlap from trying this
                        // plan again in the same pass.
                        present.add(plan.id); // tried this pass, spawned or not
                    }
                }
            }
        }
    }

    private static boolean playerWithin(ServerLevel level, int x, int z, double r) {
        for (ServerPlayer p : level.m_6907_()) {
            double dx = p.m_20185_() - x, dz = p.m_20189_() - z;
            if (dx * dx + dz * dz < r * r) return true;
        }
        return false;
    }

    /** Deterministic clan plans for a cell. */
    public static Plan[] plans(long seed, KenshiBiomeSource bs, int cx, int cz) {
        // cx goes in the high 32 bits and cz in the low 32. The mask stops a negative cz from
        // filling the high bits: cx 1, cz -1 gives 0x1FFFFFFFF.
        long key = ((long) cx << 32) ^ (cz & 0xFFFFFFFFL);
        // The lock is released while plans are computed, so two threads can build the same cell.
        // Both get identical results, so whichever put lands last is fine.
        synchronized (PLANS) {
            if (plansSeed != seed) { PLANS.clear(); plansSeed = seed; }
            Plan[] got = PLANS.get(key);
            if (got != null) return got;
        }
        // Plans depend only on seed and cell. Reordering or adding any draw from r below changes
        // every plan, and with them the ids WildlifeData is keyed by.
        Random r = new Random(seed * -7046029254386353131L ^ key * -4417276706812531889L ^ 0x5157L);
        // ox and oz are the cell's corner. The centre lookup below samples ox + 96, which is the
        // middle only while CELL is 192.
        int ox = cx * CELL, oz = cz * CELL;
        // The squad count comes from the centre biome's zone density.
        WildlifeTable.Zone center = WildlifeTable.at(biome(bs, ox + 96, oz + 96));
        // A fractional density adds one more squad with probability equal to the fraction.
        int n = 0;
        if (center != null) {
            float d = center.density();
            // A density of 2.3 gives 2 squads plus a third with chance 0.3, never more than
            // MAX_SQUADS_PER_CELL.
            n = Math.min(MAX_SQUADS_PER_CELL, (int) d + (r.nextFloat() < (d - (int) d) ? 1 : 0));
        }
        List<Plan> out = new ArrayList<>(n);
        for (int k = 0; k < n; k++) {
            // Offsets of 16 to 175 keep each centre at least 16 blocks inside the cell.
            int x = ox + 16 + r.nextInt(CELL - 32), z = oz + 16 + r.nextInt(CELL - 32);
            // Each squad comes from the biome at its own spot, which can differ from the centre. A
            // spot with no zone loses its slot.
            WildlifeTable.Zone zone = WildlifeTable.at(biome(bs, x, z));
            WildSquad sq = zone != null ? zone.pick(r) : null;
            int adults = sq == null ? 0 : sq.min + r.nextInt(sq.max - sq.min + 1);
            int young = sq == null || sq.young == null ? 0
                    : sq.youngMin + r.nextInt(sq.youngMax - sq.youngMin + 1);
            // Ids key*31 + 1 to + 4 for squads and + 29 for the wanderer stay distinct within a
            // cell.
            if (sq != null) out.add(new Plan(key * 31L + k + 1L, sq, x, z, adults, young));
        }
        // Lone wanderer: one extra single-animal plan, ignoring the cap.
        if (center != null && r.nextFloat() < LONE_CHANCE) {
            int x = ox + 16 + r.nextInt(CELL - 32), z = oz + 16 + r.nextInt(CELL - 32);
            WildlifeTable.Zone zone = WildlifeTable.at(biome(bs, x, z));
            WildSquad sq = zone != null ? zone.pick(r) : null;
            // The wanderer is always one adult and no young, whatever the squad's min and max.
            if (sq != null) out.add(new Plan(key * 31L + 29L, sq, x, z, 1, 0));
        }
        Plan[] arr = out.toArray(new Plan[0]);
        synchronized (PLANS) { PLANS.put(key, arr); }
        return arr;
    }

    private static KenshiBiomeType biome(KenshiBiomeSource bs, int x, int z) {
        return KenshiBiomeComputer.biomeAt(bs.getSeedOffset(), bs.getIslandScale(), x, z);
    }

    static boolean spawn(ServerLevel level, Plan plan) {
        WildSquad sq = plan.squad;
        // Beasts never appear on peaceful.
        boolean beast = sq.species.kind == AnimalSpecies.Kind.BEAST;
        if (beast && level.m_46791_() == Difficulty.PEACEFUL) return false;
        int x = plan.x, z = plan.z;
        // Unloaded source column: reject, retried on a later pass.
        if (!LoadedChunks.column(level, x, z)) return false;
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        BlockPos at = new BlockPos(x, y, z);
        // The block below the surface must hold no fluid.
        if (!level.m_8055_(at.m_7495_()).m_60819_().m_76178_()) return false;
        // A sky light of at least 9 is required, which keeps clans off covered spots.
        if (level.m_45517_(LightLayer.SKY, at) < 9) return false;
        // No wildlife inside settlements or a player beacon's territory.
        if (AlviDor.insideSettlement(level.m_7328_(), x, z)) return false;
        if (Territories.beaconOwnerAt(level, x, z) != null) return false;
        // How many of the planned clan are still alive after past deaths.
        int alive = WildlifeData.get(level).alive(plan.id, plan.full(), level.m_46467_());
        // Returning true makes tick count this against MAX_SPAWNS_PER_PASS even though nothing
        // spawns.
        if (alive <= 0) return true; // wiped out: counts as handled
        Random r = new Random(plan.id ^ level.m_46467_());
        DifficultyInstance diff = level.m_6436_(at);
        // Survivors fill the adult slots first; the rest are young.
        int adults = Math.min(alive, plan.adults);
        // With 4 adults and 2 young planned and 5 alive, this spawns 4 adults and 1 young.
        int young = alive - adults;
        // One budget ticket for the whole clan, before anything spawns.
        if (!BirthBudget.takeGroup(level, adults + young, BirthBudget.Priority.BACKGROUND)) return false;
        // Wounds recorded for this clan, rescaled to the fresh body below.
        List<CompoundTag> wounds = WildlifeData.get(level).takeWounds(plan.id, level.m_46467_());
        // Wounds were taken only after the budget was granted, so a refused clan keeps them for a
        // later pass. Once taken they are gone, even if a member fails to spawn.
        for (int i = 0; i < adults + young; i++) {
            boolean isYoung = i >= adults;
            AnimalSpecies s = isYoung ? sq.young : sq.species;
            Mob mob = KenshiAnimals.type(s).m_20615_(level);
            if (mob == null) continue;
            // Members ring the leader at a spread scaled by body width, widening with the member index.
            double spread = 2.0 + s.width * s.scaleMax * 0.9;
            int mx = x, mz = z;
            if (i > 0) {
                mx = x + (int) Math.round((r.nextDouble() * 2 - 1) * spread * Math.min(3.0, 1.0 + i * 0.4));
                mz = z + (int) Math.round((r.nextDouble() * 2 - 1) * spread * Math.min(3.0, 1.0 + i * 0.4));
                // Never sample an unloaded column.
                if (!LoadedChunks.column(level, mx, mz)) { mx = x; mz = z; }
            }
            int my = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, mx, mz);
            // A member whose ground is more than 3 blocks above or below the leader's falls back
            // to the leader's column.
            if (Math.abs(my - y) > 3) { mx = x; mz = z; my = y; }
            mob.m_7678_(mx + 0.5, my, mz + 0.5, r.nextFloat() * 360f, 0f);
            mob.m_6518_(level, diff, MobSpawnType.NATURAL, null, null);
            KenshiAnimalEntity a = (KenshiAnimalEntity) mob;
            AnimalCommon.squadAge(a, mob.m_217043_(), isYoung ? sq.youngAge : sq.age, sq.ageSpread);
            a.social().joinWild(plan.id, i == 0, at, sq.temperOrDefault(), sq.activityOrDefault());
            // Positional: member i takes recorded entry i.
            if (i < wounds.size()) {
                // The recorded entries belong to earlier entities, so they are matched by order,
                // not UUID. Max HP is rescaled to this body before applying.
                LimbHealthData l = LimbHealthData.fromNbt(wounds.get(i));
                l.rescaleMaxHp(a.body().fresh());
                a.body().set(l);
            }
            // Burrowing species not active by night start burrowed when the ground below is diggable.
            if (s.burrows() && sq.activityOrDefault() != AnimalSpecies.Activity.NIGHT
                    && AnimalBurrowGoal.diggable(level.m_8055_(
                            BlockPos.m_274561_(
                                    mob.m_20185_(), my - 1, mob.m_20189_())))) {
                a.setBurrowState(2);
            }
            // The mob is added only after position, age, group and wounds are set.
            level.m_7967_(mob);
        }
        return true;
    }
    /** A wild member died: counts the rest of its clan still alive nearby,
        records the loss, and drops the member's recorded wounds. */
    public static void onDeath(ServerLevel level, net.minecraft.world.entity.Mob dead, long group) {
        // Only living members within 96 blocks of the dead one count. Members farther out or
        // unloaded are treated as lost, and the clan regrows from this count.
        int others = level.m_6443_(net.minecraft.world.entity.Mob.class,
                dead.m_20191_().m_82400_(96.0),
                m -> m != dead && m.m_6084_()
                        && m instanceof KenshiAnimalEntity a
                        && a.social().groupId() == group).size();
        WildlifeData.get(level).onDeath(group, others, level.m_46467_());
        // The dead member's wounds are dropped so they are not handed to a respawned member.
        WildlifeData.get(level).noteWounds(group, dead.m_20148_(), null, level.m_46467_());
    }

    /** A cell's planned clans, computed on demand. {@code null} when no
     *  biome source is active. */
    @Nullable
    public static Plan[] plansAt(ServerLevel level, int x, int z) {
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) return null;
        return plans(level.m_7328_(), bs, Math.floorDiv(x, CELL), Math.floorDiv(z, CELL));
    }
}
