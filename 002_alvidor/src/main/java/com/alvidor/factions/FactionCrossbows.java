/*
 * Keeps a weighted crossbow pool for each faction, plus a common fallback pool and a sniper pool.
 * The `pick` methods choose a crossbow by weight. The `stack` methods turn that choice into an
 * item through `KenshiItems`. The `RandomSource` overloads first seed a `java.util.Random` from
 * the given source. `boltsFor` ignores randomness and returns bolts for the ammo type of the
 * pool's heaviest entry.
 */
package com.alvidor.factions;

import com.alvidor.item.KenshiItems;
import com.alvidor.item.crossbow.KenshiCrossbow;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * Арбалеты фракций: взвешенные пулы, из которых бойцы фракции получают
 * арбалет и болты. Фракция без своего пула (или null) берёт {@link #COMMON}.
 */
public final class FactionCrossbows {

    private FactionCrossbows() {}

    /** Арбалет и его вес в пуле. */
    public record Entry(KenshiCrossbow bow, int weight){}
    private static Entry e(KenshiCrossbow b, int w){return new Entry(b, w);}

    /** Пулы по фракциям. */
    private static final Map<FactionId, List<Entry>> POOLS = new EnumMap<>(FactionId.class);

    /** Общий пул для фракций без своего. */
    private static final List<Entry> COMMON = List.of(
            e(KenshiCrossbow.RANGER, 4),
            e(KenshiCrossbow.TOOTHPICK, 1),
            e(KenshiCrossbow.JUNKBOW, 1));

    static{
        // Weights only count relative to the rest of the pool: here the total is 52, so SPRING_BAT
        // comes up with chance 22/52.
        POOLS.put(FactionId.REAVERS, List.of(
                e(KenshiCrossbow.SPRING_BAT, 22),
                e(KenshiCrossbow.RANGER, 15),
                e(KenshiCrossbow.OLDWORLD_MK1, 15)));
        POOLS.put(FactionId.TECH_HUNTERS,List.of(
                e(KenshiCrossbow.OLDWORLD_MK1, 7),
                e(KenshiCrossbow.OLDWORLD_MK2, 4),
                e(KenshiCrossbow.EAGLES_CROSS, 4),
                e(KenshiCrossbow.RANGER, 1),
                e(KenshiCrossbow.JUNKBOW, 1)));

        // A single-entry pool always yields its one crossbow, and its weight only has to be
        // positive so that `nextInt` gets a valid bound.
        POOLS.put(FactionId.YABUTA_OUTLAWS, List.of( e(KenshiCrossbow.RANGER, 8) ));
        POOLS.put(FactionId.SLAVE_TRADERS, List.of(e(KenshiCrossbow.RANGER, 7)));

        POOLS.put(FactionId.SKELETON_LEGION,List.of(
                e(KenshiCrossbow.OLDWORLD_MK1, 3),
                e(KenshiCrossbow.OLDWORLD_MK2,3)));
        POOLS.put(FactionId.SKELETON_BANDITS, List.of(
                e(KenshiCrossbow.EAGLES_CROSS, 1),
                e(KenshiCrossbow.OLDWORLD_MK2, 1),
                e(KenshiCrossbow.RANGER, 1)));

        POOLS.put(FactionId.REBEL_FARMERS, List.of(e(KenshiCrossbow.JUNKBOW, 6)));
        POOLS.put(FactionId.SCAVENGERS, List.of(e(KenshiCrossbow.TOOTHPICK, 2), e(KenshiCrossbow.SPRING_BAT, 2)));
        POOLS.put(FactionId.TRADE_NINJAS, List.of(e(KenshiCrossbow.OLDWORLD_MK1, 9)));
        POOLS.put(FactionId.SWAMP_NINJAS, List.of(e(KenshiCrossbow.TOOTHPICK, 6)));
        POOLS.put(FactionId.SWAMPERS, List.of(e(KenshiCrossbow.RANGER, 2), e(KenshiCrossbow.TOOTHPICK, 2)));
        POOLS.put(FactionId.MONGREL, List.of(e(KenshiCrossbow.OLDWORLD_MK1, 2)));
        POOLS.put(FactionId.HOLY_NATION_OUTLAWS, List.of(e(KenshiCrossbow.SPRING_BAT, 2)));
        POOLS.put(FactionId.DUST_BANDITS, List.of(e(KenshiCrossbow.JUNKBOW, 2)));

        POOLS.put(FactionId.UNITED_CITIES, List.of(e(KenshiCrossbow.EAGLES_CROSS, 2), e(KenshiCrossbow.RANGER, 1)));
        POOLS.put(FactionId.TRADERS_GUILD, List.of(e(KenshiCrossbow.EAGLES_CROSS, 1), e(KenshiCrossbow.RANGER, 2)));

        // без фракции
        POOLS.put(FactionId.NONE, List.of(e(KenshiCrossbow.JUNKBOW, 2), e(KenshiCrossbow.RANGER, 1)));
    }
    /** Отдельный пул для снайперов. */
    public static final List<Entry> SNIPERBOTS = List.of(
            e(KenshiCrossbow.EAGLES_CROSS, 2),
            e(KenshiCrossbow.OLDWORLD_MK2, 1));


    /** Взвешенный случайный выбор арбалета из пула. */
    public static KenshiCrossbow pick(List<Entry> pool, Random rng){
        // The pool must be non-empty with a positive weight sum, or `nextInt(total)` throws
        // `IllegalArgumentException`.
        int total = 0; for (Entry en : pool) total += en.weight;
        int r = rng.nextInt(total);
        // Subtracting each weight from r walks the cumulative ranges. For COMMON the total is 6: r
        // from 0 to 3 gives RANGER, r = 4 reaches TOOTHPICK (4−4=0, then 0−1=−1), and r = 5 gives
        // JUNKBOW.
        for(Entry en : pool) if ((r -= en.weight)<0) return en.bow;
        return pool.get(0).bow;
    }

    /** Арбалет из пула фракции. */
    public static KenshiCrossbow pick(FactionId fac, Random rng){
        // Both null and a faction with no pool fall back to COMMON, while NONE has its own pool,
        // so a null faction and NONE get different crossbows.
        return pick(fac == null ? COMMON : POOLS.getOrDefault(fac, COMMON), rng);
    }

    /** Стак с арбалетом из пула фракции. */
    public static ItemStack stack(FactionId fac, Random rng){
        return new ItemStack(KenshiItems.crossbow(pick(fac, rng)).get());
    }

    public static ItemStack stack(FactionId fac, RandomSource rng){
        // Draws one value from the `RandomSource` to seed a fresh `Random`, so the same weighted
        // `pick` serves both random types.
        return stack(fac, new Random(rng.m_188505_()));
    }

    /** 16 болтов под самый весомый арбалет пула фракции. */
    public static ItemStack boltsFor(FactionId f){
        List<Entry> pool = f == null ? COMMON : POOLS.getOrDefault(f, COMMON);
        // The strict `>` keeps the earliest entry on ties. SKELETON_BANDITS, whose weights are all
        // 1, gets EAGLES_CROSS ammo, and TRADERS_GUILD gets RANGER ammo because RANGER has weight
        // 2.
        Entry top = pool.get(0);
        for(Entry en : pool) if(en.weight > top.weight) top = en;
        return new ItemStack(KenshiItems.bolt(top.bow.ammo).get(),  16);
    }

    /** Стак с арбалетом из произвольного пула. */
    public static ItemStack stack(List<Entry> pool, RandomSource rng){

        // Works like the faction overload but takes any pool, for example SNIPERBOTS.
        return new ItemStack(KenshiItems.crossbow(pick(pool, new Random(rng.m_188505_()))).get());
    }
}
