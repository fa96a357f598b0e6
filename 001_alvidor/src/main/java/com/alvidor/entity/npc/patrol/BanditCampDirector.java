package com.alvidor.entity.npc.patrol;

import com.alvidor.entity.DustBanditEquip;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.NpcFactory;
import com.alvidor.util.LoadedChunks;
import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.camp.BanditCamps;
import com.alvidor.worldgen.city.RoadNetwork;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/** Лагеря бандитов из {@link BanditCamps}: у лагерей рядом с игроками доспавниваются
 *  недостающие охранники. В зоне гнезда их 5..8, в прочих зонах 3..4; тип каждого
 *  выбирает {@link BanditCamps#banditTypeFor}. */
public final class BanditCampDirector {
    public static final int TICK_INTERVAL = 200;
    /** Радиус от игрока, в котором лагерь активируется. */
    private static final int ACTIVATE_R = 160;
    /** Полуразмер области поиска охраны лагеря. */
    private static final int NO_SPAWN_R = 48;

    private BanditCampDirector() {}

    public static void tick(ServerLevel level) {
        // Camps are only directed in the continents world mode; any other mode leaves them without
        // guards.
        if (!KenshiBiomeComputer.isContinents()) return;
        KenshiBiomeSource biome = KenshiBiomeSource.getActiveInstance();
        if (biome == null || level.m_6907_().isEmpty()) return;

        long seed = level.m_7328_();
        KenshiTerrainDensityFunction landDf = new KenshiTerrainDensityFunction(
                biome.getSeedOffset(), biome.getIslandScale());
        // Camp placement depends on the road network, so no camp is looked up until it is ready.
        if (!RoadNetwork.isReady(seed, landDf)) return; // дорожная сеть ещё не готова

        // Клетки лагерей 3×3 вокруг каждого игрока.
        // Dedup — двое рядом видят одни и те же соседние лагеря.
        Set<Long> seen = new HashSet<>();
        for (ServerPlayer p : level.m_6907_()) {
            int cp = Math.floorDiv(p.m_146903_(), BanditCamps.CELL);
            int cq = Math.floorDiv(p.m_146907_(), BanditCamps.CELL);
            for (int gx = cp - 1; gx <= cp + 1; gx++) {
                for (int gz = cq - 1; gz <= cq + 1; gz++) {
                    // Packs gx into the high 32 bits and gz into the low 32. Masking gz stops its
                    // sign from overwriting gx, so gx=1, gz=-1 becomes 0x00000001_FFFFFFFF.
                    long cell = ((long) gx << 32) ^ (gz & 0xffffffffL);
                    if (seen.contains(cell)) continue;
                    BanditCamps.Camp c = BanditCamps.campIn(seed, gx, gz, landDf);
                    if (c == null) continue;
                    long dx = c.x() - p.m_146903_(), dz = c.z() - p.m_146907_();
                    // Squared distances are compared in long to avoid int overflow. 160 squared is
                    // 25600.
                    if (dx * dx + dz * dz > (long) ACTIVATE_R * ACTIVATE_R) continue;
                    seen.add(cell);
                    ensureBandits(level, seed, gx, gz, c);
                }
            }
        }
    }

    /** Доспавн охраны лагеря: заполняются только пустые слоты. Охранники лагеря
     *  узнаются по {@code guardHome} с ключом лагеря. */
    private static void ensureBandits(ServerLevel level, long seed, int gx, int gz, BanditCamps.Camp c) {
        // A camp whose centre chunk is not loaded is skipped entirely.
        if (!LoadedChunks.chunk(level, c.x() >> 4, c.z() >> 4)) return;
        String key = BanditCamps.key(gx, gz);
        // h depends only on the seed and the cell, so the guard count and each slot's type come
        // out the same on every call for a camp.
        long h = KenshiBiomeComputer.cellHash(seed ^ 0xba4d17ca3f00L, gx, gz);
        // Зона гнезда — 5..8 по битам 40-41, прочая зона — 3..4 по биту 40.
        int want = BanditCamps.nestZone(c.biomeType()) ? 5 + (int) ((h >>> 40) & 3L) : 3 + (int) ((h >>> 40) & 1L);
        // Живые охранники именно этого лагеря (по guardHome).
        AABB box = new AABB(
                c.x() - NO_SPAWN_R, level.m_141937_(), c.z() - NO_SPAWN_R,
                c.x() + NO_SPAWN_R, level.m_151558_(), c.z() + NO_SPAWN_R);
        java.util.Set<Integer> present = new java.util.HashSet<>();
        for (KenshiMobBase m : level.m_6443_(KenshiMobBase.class, box,
                e -> e.m_6084_() && key.equals(e.brain().guardHome()))) {
            present.add(m.brain().guardSlot());
        }
        // Guards are counted by distinct slot, so two guards with the same slot count as one.
        if (present.size() >= want) return;
        // Игрок ближе 48 блоков к лагерю — не спавним у него на глазах.
        for (ServerPlayer pl : level.m_6907_()) {
            long ex = c.x() - pl.m_146903_(), ez = c.z() - pl.m_146907_();
            // Any player within 48 blocks cancels the whole refill, not just one slot.
            if (ex * ex + ez * ez < 48L * 48L) return;
        }
        BlockPos anchor = new BlockPos(c.x(), c.y() + 1, c.z());
        if (!NpcFactory.spawnReady(level, anchor)) return;
        DifficultyInstance dd = level.m_6436_(anchor);
        for (int slot = 0; slot < want; slot++) {
            if (present.contains(slot)) continue; // слот жив — пополняем только дыры
            BanditCamps.CampPick pick = BanditCamps.banditTypeFor(c.biomeType(),
                    mix(h), mix(h ^ slot));
            // A null pick ends the refill for all remaining slots, not only this one.
            if (pick == null) return;
            // Slot 0 never holds P4_UNIT.
            if (slot == 0 && pick.type() == KenshiEntities.P4_UNIT.get()) {
                // В нулевом слоте вместо P4_UNIT — SCREAMER.
                pick = new BanditCamps.CampPick(KenshiEntities.SCREAMER.get(), false, null);
            }
            EntityType<?> et = pick.type();
            KenshiMobBase bandit = (KenshiMobBase) et.m_20615_(level);
            if (bandit == null) continue;
            // Точка на кольце радиуса 3 вокруг лагеря.
            double a = ((mix(h ^ slot * 7919L) & 0xff) / 255.0) * Math.PI * 2.0;
            int sx = c.x() + (int) Math.round(Math.cos(a) * 3.0);
            int sz = c.z() + (int) Math.round(Math.sin(a) * 3.0);
            int sy = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, sx, sz);
            bandit.m_7678_(sx + 0.5, sy, sz + 0.5, level.m_213780_().m_188501_() * 360f, 0f);
            bandit.m_6518_(level, dd, MobSpawnType.NATURAL, null, null);
            if (pick.bandit()) DustBanditEquip.makeBandit(bandit, level.m_213780_());
            bandit.setSimEphemeral(true);
            // ensureBandits finds guards by guardHome and guardSlot. A guard without them is never
            // counted, so its slot would be refilled on every call.
            bandit.brain().setGuardHome(key);
            bandit.brain().setGuardSlot(slot);
            bandit.brain().setGuardPost(anchor.m_121878_());
            bandit.m_21446_(anchor, 12);
            level.m_7967_(bandit);
        }
    }


    /**
     * This is the SplitMix64 finalizer. It is bijective, so different inputs never give the same
     * output.
     */
    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
        z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
        return z ^ (z >>> 31);
    }
}
