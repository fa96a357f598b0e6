package com.alvidor.alife;

import com.alvidor.AlviDor;
import com.alvidor.ruin.Ruin;
import com.alvidor.util.LoadedChunks;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Запланированные разрушения городов после осады: пробоины во внешней стене
 * и разбитые дома. Шрамы вырезаются, когда их чанки загружены, по
 * {@link #APPLY_PER_TICK} за раз, и снимаются починкой через {@link #healPlanned}.
 */
public final class CityScars extends SavedData {
    private static final String SAVE_KEY = "kenshi_city_scars";

    static final int MAX_WALL_BREACHES = 8;
    static final int MAX_BUILDING_SCARS = 6;
    static final int WALL_R = 2;
    static final int BUILDING_R = 2;

    /** сколько шрамов вырезается за один вызов {@link #applyLoaded}. */
    private static final int APPLY_PER_TICK = 3;

    /** Шрам: шар радиуса {@code r} у поверхности в точке (x, z). */
    record Scar(String cityKey, int x, int z, int r, long created) {
        /** цена починки — 0.6 от объёма шара. */
        int cost() {
            // For r = 2: 4/3·π·8·0.6 ≈ 20.1, so 20.
            return (int) Math.round(4.0 / 3.0 * Math.PI * r * r * r * 0.6);
        }
    }

    private final List<Scar> planned = new ArrayList<>();

    public static CityScars get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                CityScars::load, CityScars::new, SAVE_KEY);
    }

    /**
     * Запланировать шрамы после осады: пробоины в стене по доле разрушенных
     * укреплений, а при разграблении — ещё и разбитые дома.
     *
     * @param fortLeft доля уцелевших укреплений, 0..1
     * @param sacked   город разграблен
     */
    public static void afterSiege(ServerLevel level, CitySites.City city, double fortLeft,
                                  boolean sacked) {
        CityPlan plan = CityPlan.of(city, level.m_7328_());
        CityScars data = get(level);
        String key = Settlement.key(city);
        long now = level.m_46467_();
        // The seed mixes game time with the city key. The same city sieged at the same tick always
        // gets the same layout.
        Random rng = new Random(now ^ key.hashCode());

        // fortLeft is clamped to 0..1. Fully intact walls give 0 breaches, half gives 4, and none
        // gives 8.
        int walls = (int) Math.round((1.0 - Math.max(0, Math.min(1, fortLeft))) * MAX_WALL_BREACHES);
        // пробоины ложатся в четверть круга вокруг одного случайного направления
        double face = rng.nextDouble() * Math.PI * 2;
        for (int i = 0; i < walls; i++) {
            // Each breach lies within ±45° of face, so all breaches fall inside one 90° arc.
            double ang = face + (rng.nextDouble() - .5) * Math.PI / 2;
            int[] p = wallPoint(plan, city, ang);
            // A ray that meets no wall adds no scar, so fewer than walls scars may be planned.
            if (p != null) data.planned.add(new Scar(key, p[0], p[1], WALL_R, now));
        }
        if (sacked) {
            // Between 1 and MAX_BUILDING_SCARS, capped by the lot count. With no lots n is 0 and
            // the loop does not run. Lots are drawn with replacement, so one lot can be scarred
            // twice.
            int n = Math.min(plan.lots.size(), 1 + rng.nextInt(MAX_BUILDING_SCARS));
            for (int i = 0; i < n; i++) {
                CityPlan.Lot lot = plan.lots.get(rng.nextInt(plan.lots.size()));
                data.planned.add(new Scar(key, lot.cx(), lot.cz(), BUILDING_R, now));
            }
        }
        data.m_77762_();
    }

    /** Первая точка внешней стены на луче {@code ang} от центра города, или null. */
    private static int[] wallPoint(CityPlan plan, CitySites.City c, double ang) {
        double dx = Math.cos(ang);
        double dz = Math.sin(ang);
        // The scan starts 8 blocks from the centre and ends 24 blocks past the wall's half extent.
        int max = plan.wallHalfExtent() + 24;
        for (int r = 8; r < max; r++) {
            int x = c.cx() + (int) Math.round(dx * r);
            int z = c.cz() + (int) Math.round(dz * r);
            if (plan.isOuterWallFace(x, z)) return new int[] {x, z};
        }
        return null;
    }

    /** Вырезать шрамы, чьи чанки загружены, не больше {@link #APPLY_PER_TICK} за раз. */
    public void applyLoaded(ServerLevel level) {
        if (planned.isEmpty()) return;
        int done = 0;
        Iterator<Scar> it = planned.iterator();
        // Scars whose chunks are not loaded stay in place, in order. Only carved scars count
        // toward the per-call limit.
        while (it.hasNext() && done < APPLY_PER_TICK) {
            Scar s = it.next();
            if (!LoadedChunks.chunk(level, s.x() >> 4, s.z() >> 4)
                    || !loadedAround(level, s)) continue;
            carve(level, s);
            it.remove();
            done++;
        }
        // Saved data is marked changed only when something was carved.
        if (done > 0) m_77762_();
    }

    private static boolean loadedAround(ServerLevel level, Scar s) {
        return LoadedChunks.chunk(level, (s.x() - s.r()) >> 4, (s.z() - s.r()) >> 4)
                && LoadedChunks.chunk(level, (s.x() + s.r()) >> 4, (s.z() + s.r()) >> 4);
    }

    /** Разрушить шар у поверхности, не трогая воздух, жидкости и бедрок. */
    private static void carve(ServerLevel level, Scar s) {
        // top is the highest blocking block. The centre sits r below it, and dy reaches r + 1, so
        // the sphere cuts through the surface.
        int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                s.x(), s.z()) - 1;
        int cy = top - s.r();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int dx = -s.r(); dx <= s.r(); dx++) {
            for (int dy = -s.r(); dy <= s.r() + 1; dy++) {
                for (int dz = -s.r(); dz <= s.r(); dz++) {
                    // The +1 rounds the sphere out: for r = 2, offsets with d² ≤ 5 are hit.
                    if (dx * dx + dy * dy + dz * dz > s.r() * s.r() + 1) continue;
                    p.m_122178_(s.x() + dx, cy + dy, s.z() + dz);
                    BlockState st = level.m_8055_(p);
                    if (st.m_60795_() || !st.m_60819_().m_76178_()
                            || st.m_60713_(Blocks.f_50752_)) continue;
                    Ruin.wreck(level, p.m_7949_(), null, null);
                }
            }
        }
    }

    /**
     * Снять запланированные шрамы города по порядку, пока хватает бюджета.
     *
     * @param budget сколько можно потратить
     * @return сколько потрачено
     */
    public int healPlanned(String cityKey, int budget) {
        int spent = 0;
        Iterator<Scar> it = planned.iterator();
        while (it.hasNext()) {
            Scar s = it.next();
            if (!s.cityKey().equals(cityKey)) continue;
            // Healing stops at the first scar the budget cannot cover. Later, cheaper scars of
            // that city wait for the next call.
            if (spent + s.cost() > budget) break;
            spent += s.cost();
            it.remove();
        }
        if (spent > 0) m_77762_();
        return spent;
    }

    /** Сколько шрамов ждёт у города. */
    public int plannedFor(String cityKey) {
        int n = 0;
        for (Scar s : planned) if (s.cityKey().equals(cityKey)) n++;
        return n;
    }

    /** Сколько шрамов запланировано всего. */
    public int plannedTotal() {
        return planned.size();
    }

    /** Забыть шрамы исчезнувших городов. */
    public void forgetCities(Set<String> keys) {
        // The data is marked changed only if something was removed.
        if (planned.removeIf(s -> keys.contains(s.cityKey()))) m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag l = new ListTag();
        for (Scar s : planned) {
            CompoundTag t = new CompoundTag();
            t.m_128359_("k", s.cityKey());
            t.m_128405_("x", s.x());
            t.m_128405_("z", s.z());
            t.m_128405_("r", s.r());
            t.m_128356_("t", s.created());
            l.add(t);
        }
        tag.m_128365_("Planned", l);
        return tag;
    }

    public static CityScars load(CompoundTag tag) {
        CityScars d = new CityScars();
        // 10 — тип тега CompoundTag
        for (Tag raw : tag.m_128437_("Planned", 10)) {
            try {
                CompoundTag t = (CompoundTag) raw;
                d.planned.add(new Scar(t.m_128461_("k"), t.m_128451_("x"), t.m_128451_("z"),
                        Math.max(1, Math.min(4, t.m_128451_("r"))), t.m_128454_("t")));
            } catch (Exception e) {
                AlviDor.LOGGER.error("[ALife] шрам не прочитан — пропущен", e);
            }
        }
        return d;
    }
}
