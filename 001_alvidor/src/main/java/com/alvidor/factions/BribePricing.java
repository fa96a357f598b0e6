package com.alvidor.factions;

import com.alvidor.city.WorldThreatDirector;
import com.alvidor.crime.CrimeData;
import com.alvidor.crime.LawAuthority;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.steelring.SteelRing;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;

/**
 * Ценник подкупа фракции. Цена шага репутации растёт с уровнем отношений и
 * умножается на факторы: открытые дела и записи оффенсов, тяжкие преступления,
 * война, удерживаемые города фракции и пакт против игрока
 * ({@link WorldThreatDirector#inPactAgainstPlayer}).
 *
 * <p>{@link #REP_CEILING} ограничивает подкуп: выше этой репутации деньги не помогают.
 */
public final class BribePricing {

    /** Изменение репутации за одну сделку; цена округляется до того же шага. */
    public static final int STEP_POINTS = 10;
    /** Базовая и минимальная цена шага в катах. */
    public static final int BASE_KATS = 200;
    /** Потолок репутации, до которого возможен подкуп. */
    public static final int REP_CEILING = 40;

    private BribePricing() {}

    /**
     * Constants are declared in the same order that quote appends its factors.
     */
    public enum Weight {
        RELATION, RECORD, GRAVE, WAR, HOLDINGS, COALITION
    }

    /**
     * arg holds the count behind the factor (reputation, cases, grave crimes, cities); it is 0 for
     * the flat WAR and COALITION multipliers.
     */
    public record Factor(Weight weight, float mult, int arg) {}

    /**
     * @param step    насколько поднимется репутация за сделку (0, если заблокировано)
     * @param cost    цена в катах
     * @param factors порядок = порядок расчёта; RELATION есть всегда, остальные — только если влияют на цену
     * @param blockKey ключ lang-причины отказа, {@code null} — сделка разрешена
     */
    public record Quote(int step, int cost, List<Factor> factors, @Nullable String blockKey) {
        public boolean allowed() { return blockKey == null; }
    }

    /**
     * Shared blocked quotes with step 0, cost 0 and an empty immutable factor list; only the lang
     * key differs.
     */
    private static final Quote BLOCKED_RAIDER  = new Quote(0, 0, List.of(), "alvidor.gui.diplomacy.bribe.block.raider");
    private static final Quote BLOCKED_STEEL   = new Quote(0, 0, List.of(), "alvidor.gui.diplomacy.bribe.block.steelring");
    private static final Quote BLOCKED_CEILING = new Quote(0, 0, List.of(), "alvidor.gui.diplomacy.bribe.block.ceiling");

    /** Множитель за состояние войны с фракцией. */
    private static final float WAR_MULT      = 2.2f;
    /** Множитель, если фракция в пакте против игрока. */
    private static final float COALITION_MULT = 3.0f;

    /**
     * Цена шага с {@code faction} для игрока {@code player}, владеющего
     * {@code heldCities} городами этой фракции. Данные о преступлениях читаются
     * заново при каждом вызове.
     */
    public static Quote quote(ServerLevel level, UUID player, FactionId faction, int heldCities) {
        // Checks run in this order, so NONE and PLAYER get the raider key even before the Steel
        // Ring check is reached.
        if (faction == FactionId.NONE || faction == FactionId.PLAYER) return BLOCKED_RAIDER;
        // пока Стальное кольцо активно, Вторая империя подкуп не принимает
        if (faction == FactionId.SECOND_EMPIRE && SteelRing.active(level)) return BLOCKED_STEEL;
        // фракции без подкупоспособности (рейдеры и т.п.)
        if (!faction.canBeBribed()) return BLOCKED_RAIDER;

        FactionManager manager = FactionManager.get(level);
        int rep = manager.getPlayerReputation(player, faction);
        // At or above the ceiling nothing is priced and crime data is not read. The highest
        // reputation that gets priced is 39, where relationMult gives 7.8.
        if (rep >= REP_CEILING) return BLOCKED_CEILING;

        CrimeData crimes = CrimeData.get(level);
        LawAuthority law = LawAuthority.of(faction);
        long now = level.m_46467_();

        List<Factor> factors = new ArrayList<>(5);
        float mult = 1f;

        float rel = relationMult(rep);
        factors.add(new Factor(Weight.RELATION, rel, rep));
        mult *= rel;

        int open = crimes.openCount(player, law);
        int record = crimes.offenceCount(player, law, now);
        if (open > 0 || record > 0) {
            // открытые дела и записи оффенсов; аргументом идёт большее из двух
            float f = Math.min(4f, 1f + 0.10f * open + 0.06f * record);
            factors.add(new Factor(Weight.RECORD, f, Math.max(open, record)));
            mult *= f;
        }

        int grave = crimes.graveCount(player, law);
        if (grave > 0) {
            // тяжкие преступления
            float f = Math.min(3.0f, 1f + 0.75f * grave);
            factors.add(new Factor(Weight.GRAVE, f, grave));
            mult *= f;
        }

        if (FactionManager.relationTier(rep) == FactionManager.RelationTier.WAR) {
            factors.add(new Factor(Weight.WAR, WAR_MULT, 0));
            mult *= WAR_MULT;
        }

        if (heldCities > 0) {
            // One city gives 1.5 and two give 2.0; three or more hit the cap of 2.5.
            float f = Math.min(2.5f, 1f + 0.5f * heldCities);
            factors.add(new Factor(Weight.HOLDINGS, f, heldCities));
            mult *= f;
        }

        // фракция состоит в пакте против фракции игрока
        UUID leader = PlayerFactionData.get(level).leaderOf(player);
        if (WorldThreatDirector.inPactAgainstPlayer(level, leader, faction)) {
            factors.add(new Factor(Weight.COALITION, COALITION_MULT, 0));
            mult *= COALITION_MULT;
        }

        // Every factor is at least 1, so mult ≥ 1. The cost rounds to the nearest STEP_POINTS
        // kats: at rep 10 mult is 3.0, giving 600, and a mult of 1.23 gives 246, which rounds to
        // 250.
        int cost = Math.max(BASE_KATS, Math.round(BASE_KATS * mult / STEP_POINTS) * STEP_POINTS);
        // rep 35 yields a step of 5, so the deal lands exactly on REP_CEILING.
        int step = Math.min(STEP_POINTS, REP_CEILING - rep);   // последний шаг режется до потолка
        return new Quote(step, cost, factors, null);
    }

    /**
     * Множитель от репутации: ×1 при {@code rep <= -60}, линейно 1 → 2 на [-60, 0),
     * 2 → 4 на [0, 20), 4 → 8 от 20 до 40.
     */
    static float relationMult(int rep) {
        if (rep <= -60) return 1f;
        // rep -30 gives 1.5.
        if (rep < 0) return 1f + (rep + 60) / 60f;                 // 1 → 2
        if (rep < 20) return 2f + rep / 20f * 2f;                  // 2 → 4
        // rep 30 gives 6.0. quote blocks rep 40 and above before calling this.
        return 4f + (rep - 20) / 20f * 4f;                         // 4 → 8
    }

    /**
     * Сколько именованных городов каждой фракции сейчас держит фракция игрока
     * (владелец города сравнивается с её лидером).
     */
    public static Map<FactionId, Integer> heldCitiesOf(ServerLevel level, UUID player) {
        Map<FactionId, Integer> out = new EnumMap<>(FactionId.class);
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        // Without an active biome source, no cities are checked and every faction counts zero.
        if (bs == null) return out;
        UUID leader = PlayerFactionData.get(level).leaderOf(player);
        KenshiTerrainDensityFunction density = new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        for (CitySites.City city : CitySites.named(level.m_7328_(), density)) {
            UUID holder = CityOwnership.playerHolderOf(level, city);
            // If leader is null, no holder matches and the map stays empty.
            if (holder == null || !holder.equals(leader)) continue;
            FactionId lost = city.faction().toFactionId();
            // Cities of NONE or PLAYER are never counted; a missing key means zero held.
            if (lost != FactionId.NONE && lost != FactionId.PLAYER) out.merge(lost, 1, Integer::sum);
        }
        return out;
    }
}
