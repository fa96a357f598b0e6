package com.alvidor.factions;

import com.alvidor.entity.npc.patrol.PatrolComposition;

import java.util.EnumMap;
import java.util.Map;
import java.util.Random;

import javax.annotation.Nullable;

/**
 * Боевой тир фракций: для каждой фракции из таблицы — боевой уровень лидера,
 * солдата и диапазон рядовых. {@link #roll} выдаёт уровень бойца по рангу,
 * {@link #multiplier} — множитель силы для отдельных фракций.
 */
public final class FactionCombatTier {

    private FactionCombatTier() {}

    /**
     * Боевой тир фракции.
     *
     * @param leader  уровень лидера
     * @param soldier типичный уровень солдата
     * @param min     нижняя граница рядовых
     * @param max     верхняя граница рядовых
     */
    public record Canon(int leader, int soldier, int min, int max) {
    }

    /**
     * Filled by the static block below. MULT is declared after that block but is read only in
     * multiplier(), after class initialisation has finished.
     */
    private static final Map<FactionId, Canon> CANON = new EnumMap<>(FactionId.class);

    /** Множитель для фракций вне {@link #MULT}. */
    private static final float DEFAULT = 1.0f;

    private static void canon(FactionId f, int leader, int soldier, int min, int max) {
        CANON.put(f, new Canon(leader, soldier, min, max));
    }

    /** Тир фракции из таблицы — или null, если фракции в таблице нет. */
    @Nullable
    public static Canon canon(FactionId f) {
        // Factions absent from the table, FISHER and HIVE_SWARM among them, return null, so
        // callers must handle it.
        return CANON.get(f);
    }

    /** Уровень одного бойца данного ранга со случайным разбросом. */
    public static int roll(Canon c, PatrolComposition.Rank rank, Random rng) {
        return switch (rank) {
            // nextInt(7) gives 0..6, so the leader is within ±3 of the table level. This value is
            // not clamped.
            case LEADER -> c.leader() + rng.nextInt(7) - 3;
            // Integer mean of leader and soldier ±3. For example, HOLY_NATION 65/50 gives 57, so
            // 54..60.
            case DEPUTY -> (c.leader() + c.soldier()) / 2 + rng.nextInt(7) - 3;
            // Рядовые — вокруг уровня солдата, в пределах [min − 3, max + 3].
            case PRIVATE -> Math.max(c.min() - 3, Math.min(c.max() + 3,
                    c.soldier() + rng.nextInt(11) - 5));
        };
    }

    /** Множитель боевой силы фракции. */
    public static float multiplier(FactionId f) {
        return MULT.getOrDefault(f, DEFAULT);
    }

    // ================= ТАБЛИЦА: ФРАКЦИЯ → ТИР =================
    // Порядок аргументов: лидер, солдат, min, max.

    static {
        canon(FactionId.ANTI_SLAVERS,         60, 60, 35, 80);
        canon(FactionId.BAND_OF_BONES,        27, 27, 27, 27);
        canon(FactionId.BERSERKERS,           35, 35, 35, 35);
        canon(FactionId.BLACK_DESERT_NINJAS,  40, 30, 30, 30);
        canon(FactionId.BLACK_DOG,            35, 35, 35, 35);
        canon(FactionId.BLACK_DRAGON_NINJAS,  25, 25, 25, 25);
        canon(FactionId.BLOODRAIDERS,         23, 23, 23, 23);
        canon(FactionId.BOUNTY_HUNTERS,       45, 45, 8,  50);
        canon(FactionId.CANNIBALS,            24, 9,  9,  17);
        canon(FactionId.CANNIBAL_HUNTERS,     45, 45, 45, 60);
        canon(FactionId.CRAB_RAIDERS,         50, 50, 25, 50);
        canon(FactionId.DUST_BANDITS,         25, 15, 15, 15);
        canon(FactionId.FISHMEN,              15, 15, 15, 35);
        canon(FactionId.FLOTSAM_NINJAS,       43, 43, 43, 43);
        canon(FactionId.FOGMEN,               15, 15, 15, 30);
        canon(FactionId.GORRILLO_BANDITS,     40, 30, 30, 30);
        canon(FactionId.GRASS_PIRATES,        30, 20, 20, 20);
        canon(FactionId.GRAYFLAYERS,          50, 40, 35, 40);
        canon(FactionId.HOLY_NATION,          65, 50, 15, 90);
        canon(FactionId.HOLY_NATION_OUTLAWS,  15, 15, 15, 15);
        canon(FactionId.KRALS_CHOSEN,         50, 36, 36, 36);
        canon(FactionId.MERCENARY_GUILD,      45, 35, 30, 40);
        canon(FactionId.MONGREL,              75, 65, 65, 65);
        canon(FactionId.REAVERS,              50, 40, 30, 50);
        canon(FactionId.REBEL_FARMERS,        33, 12, 12, 25);
        canon(FactionId.RED_SABRES,           30, 20, 20, 20);
        canon(FactionId.SAND_NINJAS,          40, 25, 25, 40);
        canon(FactionId.SHEK_KINGDOM,         58, 58, 50, 58);
        canon(FactionId.SHINOBI_THIEVES,      15, 15, 15, 55);
        canon(FactionId.SHRIEKING_BANDITS,    25, 25, 25, 25);
        canon(FactionId.SKELETON_BANDITS,     50, 43, 40, 43);
        canon(FactionId.SKELETON_LEGION,      50, 50, 45, 60);
        canon(FactionId.SKIN_BANDITS,         75, 50, 50, 50);
        canon(FactionId.SLAVE_TRADERS,        30, 30, 30, 30);
        canon(FactionId.SOUTHERN_HIVE,        50, 40, 40, 70);
        canon(FactionId.STARVING_BANDITS,     8,  5,  5,  8);
        canon(FactionId.SWAMP_NINJAS,         35, 25, 25, 45);
        canon(FactionId.TECH_HUNTERS,         55, 55, 10, 65);
        canon(FactionId.THRALL_MASTERS,       25, 15, 15, 15);
        canon(FactionId.TRADERS_GUILD,        70, 50, 0,  70);
        canon(FactionId.TRADE_NINJAS,         65, 55, 55, 55);
        canon(FactionId.UNITED_CITIES,        60, 50, 28, 85);
        canon(FactionId.UNITED_HEROES_LEAGUE, 15, 10, 10, 20);
        canon(FactionId.WESTERN_HIVE,         50, 50, 15, 50);
        canon(FactionId.WHITE_EYEBROW_CLAN,   30, 30, 30, 30);
        canon(FactionId.YABUTA_OUTLAWS,       70, 35, 35, 35);

    }

    /** Фракции с множителем боевой силы, отличным от {@link #DEFAULT}. */
    private static final Map<FactionId, Float> MULT = Map.of(
            FactionId.FISHER,      0.2f,
            FactionId.HIVE_SWARM,  0.4f
    );
}
