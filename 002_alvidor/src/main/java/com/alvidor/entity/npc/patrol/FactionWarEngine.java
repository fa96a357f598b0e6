package com.alvidor.entity.npc.patrol;

import com.alvidor.AlviDor;
import com.alvidor.alife.Settlement;
import com.alvidor.alife.WorldSim;
import com.alvidor.city.CityRuleData;
import com.alvidor.city.Unrest;
import com.alvidor.city.WorldThreatData;
import com.alvidor.city.WorldThreatDirector;
import com.alvidor.command.DebugWarCommands;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.polity.Polity;
import com.alvidor.polity.PolityRef;
import com.alvidor.polity.treaty.Treaties;
import com.alvidor.polity.treaty.TreatyBook;
import com.alvidor.steelring.SteelRing;
import com.alvidor.war.Campaign;
import com.alvidor.war.CampaignData;
import com.alvidor.war.Campaigns;
import com.alvidor.war.Levy;
import com.alvidor.war.Muster;
import com.alvidor.war.OfflineRule;
import com.alvidor.war.Targets;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CityLook;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Военный ИИ фракций: раз в день собирает заявки на походы ({@link #collect}),
 * выбирает одну через {@link WarPlanner} и отправляет набег, собранный из гарнизонов
 * своих городов. На город игрока фракция идёт, только если это разрешает
 * {@link OfflineRule#npcMayMarchOn}.
 *
 * <ul>
 *   <li>Цель — город с наибольшей выгодой удара: соотношение сил, вражда, размер,
 *       близость, агрессия фракции.</li>
 *   <li><b>Хегемоны</b> ({@link #hegemonyBonus}) — города слишком сильной фракции
 *       становятся более лакомой целью для остальных.</li>
 *   <li><b>Пакты</b> ({@link WorldThreatData}) — участник пакта сильнее тянется
 *       к цели пакта и быстрее выходит из кулдауна.</li>
 *   <li>{@link #rankOriginCities} ставит пограничные города в конец очереди источников.</li>
 * </ul>
 *
 * <p>Также здесь набор ({@link #dispatchLevy}): поход игрока-лорда из его города.
 */
public final class FactionWarEngine {

    /** Сколько набегов фракция может вести одновременно. */
    public static final int RAID_CONCURRENT_CAP = 2;

    /** Кулдаун между походами фракции (в пакте — вдвое короче). */
    public static final long FACTION_DISPATCH_COOLDOWN_TICKS = 4800L;

    /** Город ближе этого расстояния к враждебному считается пограничным. */
    private static final double BORDER_DIST = 1_500;
    /** Радиус, в котором гарнизоны своих городов складываются в силу удара. */
    private static final double REGIONAL_RANGE = 1500;
    /** Множитель выгоды, если цель — противник пакта, в котором состоит атакующий. */
    static final double PACT_TARGET_MULT = 3.0;
    /** Множитель выгоды за отвоевание своего исконного города. */
    static final double RECONQUEST_MULT = 2.0;

    private FactionWarEngine() {}

    /** Ежедневный ход войны: выбрать одну заявку и отправить по ней набег. */
    public static void dailyWarTick(ServerLevel level) {
        WorldSim sim = WorldSim.get(level);
        // Пока идёт другое мировое событие или исчерпан бюджет событий — походов нет.
        if (sim.anyWorldEventActive(level)) return;
        if (!sim.worldEventBudgetAvailable(level)) return;

        var col = collect(level);
        var winner = WarPlanner.pick(col.candidates, FACTION_DISPATCH_COOLDOWN_TICKS, level.f_46441_::m_188500_);
        if (winner == null) return;                                        // заявок нет
        // Plans are keyed by the enum name, which matches Candidate.faction. The blocked map uses
        // displayName instead and cannot be used for this lookup.
        var p = col.plans.get(winner.faction());
        if (p == null) return;

        // Город игрока берут только с разрешения правила мира ({@link OfflineRule}).
        UUID holder = CityOwnership.playerHolderOf(level, p.target);
        // This check comes after WarPlanner has already picked. A refusal here skips the whole
        // day: no other candidate is tried and no cooldown is stamped.
        if (holder != null && !OfflineRule.npcMayMarchOn(level, holder)) return;

        var d = dispatchRaid(level, p.faction, p.target, p.troops, p.capture, holder);
        if (d.result != DispatchResult.OK) return;
        // The cooldown restarts only on a successful dispatch. A failed attempt leaves the faction
        // eligible again the next day.
        sim.setLastDispatchTick(p.faction, level.m_46467_());
        // Поход — акт войны против хозяина цели: договоры реагируют.
        Treaties.onWar(level, PolityRef.npc(p.faction.toFactionId()),
                holder != null ? Polity.of(level, holder)
                        : PolityRef.npc(CityOwnership.currentFaction(level, p.target).toFactionId()),
                new BlockPos(p.target.cx(), p.target.flatY(), p.target.cz()));
        DebugWarCommands.recordSent(p.faction);
        AlviDor.LOGGER.info("[WAR] {} автономно {} {} ({} бойцов, города: {}; вес {} из {} заявок)",
                p.faction.displayName,
                p.capture ? "штурмует ради захвата"
                        : "атакует",
                p.target.name(), d.troopsSent, d.originsDesc,
                String.format(Locale.ROOT, "%.0f", WarPlanner.weight(winner, FACTION_DISPATCH_COOLDOWN_TICKS)),
                col.candidates.size());
        // The world event budget is charged only after a raid actually left. Every earlier return
        // leaves it untouched.
        sim.recordWorldEventStarted();
    }

    /** Итог попытки отправить поход. */
    public enum DispatchResult {
        /** Поход объявлен и собран. */
        OK,
        /** У фракции нет расы (NONE) — механика не применяется. */
        NO_RACE,
        /** Вожак фракции недоступен ({@link PatrolSim#isUnavailable}). */
        LEADER_PARALYZED,
        /** Мир ещё не готов (KenshiBiomeSource.getActiveInstance() == null) — нет городов. */
        WORLD_NOT_READY,
        /** Цель уже оспаривается другой кампанией. */
        ALREADY_CONTESTED,
        /** Нет подходящего города-источника. */
        NO_ORIGIN_CITIES,
        /** Источники не смогли выставить достаточно бойцов. */
        NO_GUARD_AVAILABLE,
        /** Из города-источника уже выведено ополчение. */
        LEVY_ALREADY_OUT,
    }

    /** Результат похода: тип + список городов-источников с численностью (debug/UI/логи). */
    public static final class Dispatch {
        public final DispatchResult result;
        public final int troopsSent;
        public final String originsDesc;

        Dispatch(DispatchResult r, int troops, String origins) {
            this.result = r;
            this.troopsSent = troops;
            this.originsDesc = origins;
        }
    }

    // ── Поиск источников для похода ──────────────────────────

    /**
     * Города фракции, кроме самой цели и недоступных; сортировка по расстоянию до цели
     * (ближние первыми), пограничные — в самый конец.
     */
    private static List<CitySites.City> rankOriginCities(ServerLevel level,
                                                         List<CitySites.City> all,
                                                         CitySites.City target,
                                                         WorldFaction attackerFaction) {
        FactionManager fm = FactionManager.get(level);
        FactionId attackerFid = attackerFaction.toFactionId();
        PatrolSim sim = PatrolSim.get(level);
        long now = level.m_46467_();

        List<CitySites.City> out = new ArrayList<>();
        Map<CitySites.City, Double> score = new HashMap<>();

        for (var c : all) {
            // Without this skip, a captured target still owned by the attacker could be picked as
            // its own source.
            if (CityOwnership.currentFaction(level, c) != attackerFaction) continue;
            if (c == target) continue; // из самой цели удар не собирают
            if (sim.isUnavailable(Settlement.key(c), now)) continue;
            // Расстояние до ближайшего враждебного города.
            double nearestHostileSq = Double.MAX_VALUE;
            for (var other : all) {
                var otherF = CityOwnership.currentFaction(level, other);
                if (otherF == attackerFaction) continue;
                if (!fm.areHostile(attackerFid, otherF.toFactionId())) continue;
                double ddx = other.cx() - c.cx(), ddz = other.cz() - c.cz();
                nearestHostileSq = Math.min(nearestHostileSq, ddx*ddx + ddz*ddz);
            }
            // Every hostile faction's cities count here, including the target's owner when it is
            // hostile. A source within 1500 blocks of a hostile target is therefore itself border
            // and sorts behind all non-border sources.
            boolean border = nearestHostileSq < BORDER_DIST * BORDER_DIST;
            double dx = target.cx() - c.cx(), dz = target.cz() - c.cz();
            double dist = Math.sqrt(dx*dx + dz*dz);
            // Пограничные отодвигаются на миллион блоков «дальше»: их гарнизоны трогают последними.
            score.put(c, dist + (border ? 1_000_000 : 0));
            out.add(c);
        }
        out.sort(Comparator.comparingDouble(score::get));
        return out;
    }

    /** Минимальный набег: треть запрошенного, но не меньше трёх бойцов и не больше самого запроса. */
    static int minRaid(int requested) {
        // Rounds a third up, then clamps it to at least 3 and at most the request. 30 asks for 10;
        // 10 asks for 4; 7 asks for 3; 2 asks for 2, because the request itself is the ceiling.
        return Math.min(requested, Math.max(3, (requested + 2) / 3));
    }

    /** Обычный набег = {@code dispatchRaid(..., false)}. */
    public static Dispatch dispatchRaid(ServerLevel level,
                                        WorldFaction attackerFaction,
                                        CitySites.City target,
                                        int totalRequested) {
        return dispatchRaid(level, attackerFaction, target, totalRequested, false);
    }

    /**
     * Собрать набег на город.
     *
     * <ol>
     *   <li>Проверка предусловий (раса, вожак доступен, цель не оспаривается).</li>
     *   <li>Гарнизоны источников расходуются по очереди до нужного числа бойцов.</li>
     *   <li>Старт похода через {@link Levy#raid}; при неудаче гарнизоны возвращаются.</li>
     *   <li>Штраф отношений к фракции-хозяину цели.</li>
     * </ol>
     */
    public static Dispatch dispatchRaid(ServerLevel level,
                                        WorldFaction attackerFaction,
                                        CitySites.City target,
                                        int totalRequested,
                                        boolean capture) {
        return dispatchRaid(level, attackerFaction, target, totalRequested, capture, null);
    }

    /**
     * Набег, при {@code targetPlayer != null} — на город игрока (цель по имени через
     * {@link Targets#ofBeacon}); в этом случае отношения фракций не меняются.
     */
    public static Dispatch dispatchRaid(ServerLevel level,
                                        WorldFaction attackerFaction,
                                        CitySites.City target,
                                        int totalRequested,
                                        boolean capture,
                                        @Nullable UUID targetPlayer) {
        // Захват возможен только для городов; прочие цели — просто набег.
        capture &= target.town();
        FactionId attackerFid = attackerFaction.toFactionId();
        if (attackerFid == FactionId.NONE) return new Dispatch(DispatchResult.NO_RACE, 0, "");

        PatrolSim sim = PatrolSim.get(level);
        long now = level.m_46467_();
        // The leader check runs before the world is read, so a paralysed leader never touches any
        // garrison.
        if (sim.isUnavailable(PatrolSim.factionLeaderKey(attackerFaction), now)) {
            return new Dispatch(DispatchResult.LEADER_PARALYZED, 0, "");
        }
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) return new Dispatch(DispatchResult.WORLD_NOT_READY, 0, "");
        var tdf = new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        List<CitySites.City> all = CitySites.named(level.m_7328_(), tdf);
        var world = WorldSim.get(level);
        if (targetContested(level, target)) return new Dispatch(DispatchResult.ALREADY_CONTESTED, 0, "");

        List<CitySites.City> candidates = rankOriginCities(level, all, target, attackerFaction);
        if (candidates.isEmpty()) return new Dispatch(DispatchResult.NO_ORIGIN_CITIES, 0, "");

        Map<String, Integer> shares = new LinkedHashMap<>(); // cityKey → сколько ушло
        List<String> spentLines = new ArrayList<>();
        int remaining = totalRequested;

        for (var c : candidates) {
            if (remaining <= 0) break;
            var r = world.settlement(c);
            // В городе остаётся не меньше 40% от максимума гарнизона.
            int floor = (int) Math.round(r.guardMax * 0.4);
            int take = Math.min(remaining, Math.max(0, r.guard - floor));
            if (take <= 0) continue;
            String key = Settlement.key(c);
            world.spendGuard(key, take);
            shares.put(key, take);
            spentLines.add(c.name() + ":" + take);
            remaining -= take;
        }
        if (shares.isEmpty()) return new Dispatch(DispatchResult.NO_GUARD_AVAILABLE, 0, "");

        // The first-ranked city is the raid's starting point even when its own guard contributed
        // nothing and the troops came from cities further down the list.
        CitySites.City primary = candidates.get(0);
        int totalSpent = totalRequested - remaining;
        // Слишком мало набралось — возвращаем гарнизоны и не идём.
        if (totalSpent < minRaid(totalRequested)) {
            // spendGuard with a negative amount returns exactly what each city gave. Every exit
            // after spending must undo it like this, or the garrisons stay drained with no raid in
            // the field.
            for (var e : shares.entrySet()) world.spendGuard(e.getKey(), -e.getValue());
            return new Dispatch(DispatchResult.NO_GUARD_AVAILABLE, 0, "");
        }
        var targetFaction = CityOwnership.currentFaction(level, target);
        // Цель похода: город (НПЦ-война) или город игрока.
        var tgt = targetPlayer != null ? Targets.ofBeacon(level, targetPlayer, target.name())
                : Targets.ofCity(level, target);
        // A target that cannot be resolved leaves r null. That falls through to the same refund as
        // a refused Levy.raid.
        Muster.Result r = tgt == null ? null
                : Levy.raid(level, primary, attackerFid, tgt, totalSpent, capture);
        if (r != null && r.ok()) {
            // Отношения портятся только с НПЦ-хозяином цели.
            if (targetPlayer == null) {
                FactionManager fm = FactionManager.get(level);
                FactionId targetFid = targetFaction.toFactionId();
                int relBefore = fm.getRelation(attackerFid, targetFid);
                // Each successful NPC raid lowers the attacker's relation toward the target's
                // owner by 20. Raids on a player city skip this.
                fm.setRelation(attackerFid, targetFid, relBefore - 20);
            }
            String originsDesc = String.join(", ", spentLines);
            WorldEventLog.get(level).add(level, now,
                    WorldEventLog.Scope.place(Settlement.key(target), target.cx(), target.cz())
                            .and(targetPlayer),
                    targetPlayer == null ? "alvidor.event.raid.sent"
                            : "alvidor.event.raid.on_player",
                    attackerFaction.displayName, target.name(),
                    totalSpent, originsDesc);
            return new Dispatch(DispatchResult.OK, totalSpent, originsDesc);
        }
        // Не ушло — возвращаем каждому городу его бойцов.
        for (var e : shares.entrySet()) world.spendGuard(e.getKey(), -e.getValue());
        return new Dispatch(DispatchResult.NO_GUARD_AVAILABLE, 0, "");
    }

    // ── Набор: поход лорда из его города ────────────

    /**
     * Набор — поход по воле игрока-лорда: один город-источник, только его гарнизон,
     * цель задана явно. Пороги проверяет {@link com.alvidor.city.Levy#check};
     * причина отказа переводится в тот же {@link DispatchResult}.
     */
    public static Dispatch dispatchLevy(ServerLevel level, CitySites.City origin,
                                        CitySites.City target, int troops, UUID leader) {
        return dispatchLevy(level, origin, target, troops, leader, false);
    }

    /** Набор с возможным захватом цели. */
    public static Dispatch dispatchLevy(ServerLevel level, CitySites.City origin,
                                        CitySites.City target, int troops, UUID leader,
                                        boolean capture) {
        // Захват возможен только для городов.
        capture &= target.town();
        WorldSim sim = WorldSim.get(level);
        long now = level.m_46467_();
        Settlement reserve = sim.settlement(origin);
        boolean yours = leader.equals(CityOwnership.playerHolderOf(level, origin));
        String originKey = Settlement.key(origin);
        boolean alreadyOut = levyOut(level, originKey);
        boolean contested = targetContested(level, target);
        // An origin and target with the same name count as marching on oneself, whether or not
        // they are the same object.
        com.alvidor.city.Levy.Refusal refusal = com.alvidor.city.Levy.check(yours, reserve.guard,
                reserve.guardMax, troops, alreadyOut, origin.name().equals(target.name()), contested);
        if (refusal != com.alvidor.city.Levy.Refusal.OK) {
            DispatchResult result;
            switch (refusal) {
                case NOT_YOURS ->
                    result = DispatchResult.NO_ORIGIN_CITIES;
                case NO_TROOPS, TOO_MANY ->
                    result = DispatchResult.NO_GUARD_AVAILABLE;
                case ALREADY_OUT ->
                    result = DispatchResult.LEVY_ALREADY_OUT;
                default ->
                    result = DispatchResult.ALREADY_CONTESTED; // остальные причины — про занятую цель
            }
            return new Dispatch(result, 0, "");
        }
        // The garrison is drawn only after every refusal check has passed. It is given back just
        // below if the levy does not start.
        sim.spendGuard(originKey, troops);
        var targetFaction = CityOwnership.currentFaction(level, target);
        Muster.Result r = Levy.levy(level, leader, origin, Targets.ofCity(level, target),
                troops, capture);
        if (!r.ok()) {
            // Поход не начался — возвращаем списанный гарнизон.
            sim.spendGuard(originKey, -troops);
            // Any failure from Levy.levy is reported as ALREADY_CONTESTED, whatever its cause.
            return new Dispatch(DispatchResult.ALREADY_CONTESTED, 0, "");
        }
        // Набор против города — объявление войны его фракции.
        FactionManager.get(level).declareRaidWar(leader, targetFaction.toFactionId());
        WorldEventLog.get(level).add(level,
                now,
                WorldEventLog.Scope.place(Settlement.key(target), target.cx(), target.cz())
                        .and(leader),
                "alvidor.event.levy.sent",
                origin.name(), target.name(), troops);
        return new Dispatch(DispatchResult.OK, troops, origin.name() + ":" + troops);
    }

    /** Цель уже оспаривается кампанией в радиусе города + 80 блоков. */
    public static boolean targetContested(ServerLevel level, CitySites.City target) {
        // The extra 80 blocks also catch campaigns gathering just outside the city radius.
        return Campaigns.contested(level, target.cx(), target.cz(), target.radius() + 80);
    }

    /** Из города-источника (ключ с префиксом «city:» или просто имя) уже выведено ополчение. */
    public static boolean levyOut(ServerLevel level, String originCityKey) {
        CitySites.City city = Targets.city(level,
                originCityKey.startsWith("city:")
                        ? originCityKey.substring("city:".length()) : originCityKey);
        return city != null && Campaigns.levyOut(level, city.name());
    }

    // ── Сбор заявок ─────────────────────────────────────────────────────────────────────────
    // Решает {@link WarPlanner} среди всех заявок; здесь — только сбор заявок и план удара.

    /** Заявки, планы удара по фракциям и причины, по которым фракции заявку не подали. */
    public record Collected(List<WarPlanner.Candidate> candidates,
                            Map<String, Plan> plans,
                            LinkedHashMap<String, String> blocked) {}

    /** План удара фракции: цель, число бойцов и намерение захватить. */
    public record Plan(WorldFaction faction, CitySites.City target, int troops, boolean capture) {}

    /**
     * Обзор фракций: для каждой — лучшая цель и план удара либо причина отказа.
     *
     * @return заявки, планы по {@code faction.name()} и причины блокировки по имени фракции.
     */
    public static Collected collect(ServerLevel level) {
        WorldSim sim = WorldSim.get(level);
        LinkedHashMap<String, String> blocked = new LinkedHashMap<>();

        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) return new Collected(List.of(), Map.of(), blocked);

        var tdf = new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        List<CitySites.City> all = CitySites.named(level.m_7328_(), tdf);
        FactionManager fm = FactionManager.get(level);
        long nowTick = level.m_46467_();

        // Сила фракции = сумма гарнизонов всех её городов.
        Map<WorldFaction, Integer> totalGuardByFaction = new EnumMap<>(WorldFaction.class);
        for (var c : all) {
            var owner = CityOwnership.currentFaction(level, c);
            if (owner.toFactionId() == FactionId.NONE) continue;
            totalGuardByFaction.merge(owner, sim.settlement(c).guard, Integer::sum);
        }
        // The average covers only factions that own at least one city. A faction with no cities is
        // left out, not counted as zero. With no owned cities at all the average is 0, and
        // hegemonyBonus then returns 1.0.
        double avgGuard = totalGuardByFaction.values().stream()
                .mapToInt(Integer::intValue).average().orElse(0);

        // Пакты, действующие в текущий день.
        var pacts = WorldThreatData.get(level).activePacts(
                level.m_46468_() / 24000L);

        List<WarPlanner.Candidate> candidates = new ArrayList<>();
        Map<String, Plan> plans = new HashMap<>();
        for (WorldFaction wf : WorldFaction.values()) {
            FactionId fid = wf.toFactionId();
            if (fid == FactionId.NONE || wf == WorldFaction.PLAYER_HELD) continue;

            if (SteelRing.exempt(level, wf)) {
                blocked.put(wf.displayName, "Стальной звон — походы вне очереди");
                continue;
            }

            // Первый раз — случайная фаза кулдауна, чтобы фракции не выходили разом.
            long last = sim.lastDispatchTick(wf);
            if (last == Long.MIN_VALUE) {
                // The draw is 0..4799, so last lands in (now-4799, now] and idle starts below the
                // full cooldown. A draw of 1000 means the faction waits another 3800 ticks, or
                // 1400 ticks if it is in a pact. Long.MIN_VALUE marks a faction never stamped
                // before.
                last = nowTick - level.f_46441_.m_188503_(
                        (int) FACTION_DISPATCH_COOLDOWN_TICKS);
                sim.setLastDispatchTick(wf, last);
            }
            long idle = nowTick - last;
            boolean inPact = inAnyPact(level, pacts, wf);
            long cooldown = inPact
                    ? FACTION_DISPATCH_COOLDOWN_TICKS / 2 : FACTION_DISPATCH_COOLDOWN_TICKS;
            if (idle < cooldown) {
                // Ticks are shown as seconds at 20 ticks per second. A remaining 2400 ticks
                // displays as 120 s.
                blocked.put(wf.displayName, "кулдаун ещё " + (cooldown - idle) / 20 + " с");
                continue; // в кулдауне
            }

            // Не больше RAID_CONCURRENT_CAP собственных НПЦ-набегов одновременно.
            int activeRaids = 0;
            for (var c : CampaignData.get(level).all()) {
                // Only ownerless RAID campaigns of this faction count. Player levies and other
                // campaign kinds do not use up the cap.
                if (c.owner == null && c.kind == Campaign.Kind.RAID
                        && c.faction.equals(wf.toFactionId().name())) activeRaids++;
            }
            if (activeRaids >= RAID_CONCURRENT_CAP) {
                blocked.put(wf.displayName, "уже ведёт " + activeRaids + " кампании");
                continue;
            }

            // Свои города — по текущему владельцу (CityOwnership), а не по исходной фракции.
            List<CitySites.City> ownCities = new ArrayList<>();
            for (var c : all) {
                if (CityOwnership.currentFaction(level, c) == wf) ownCities.add(c);
            }
            if (ownCities.isEmpty()) {
                // A faction with no cities gets no blocked entry, so it disappears from the
                // listing rather than showing a reason.
                CityOwnership.get(level).markDestroyedIfNeeded(level, wf, all);
                continue;
            }

            // Цель — город с наибольшей выгодой удара.
            CitySites.City bestTarget = null;
            // Starting at negative infinity means the first eligible target is taken even if its
            // appeal is 0, for example when prey() returns 0.
            double bestAppeal = Double.NEGATIVE_INFINITY;
            int bestAttackerPower = 0, bestDefenderPower = 0;
            for (var target : all) {
                var targetFaction = CityOwnership.currentFaction(level, target);
                if (targetFaction == wf || targetFaction.toFactionId() == FactionId.NONE) continue;
                if (targetContested(level, target)) continue;
                // Общий договор с хозяином цели запрещает нападение.
                if (!sharesNoTreaty(level, fid, target, targetFaction)) continue;

                double nearestOwnSq = Double.MAX_VALUE;
                int attackerPower = 0;
                double regionalRangeSq = REGIONAL_RANGE * REGIONAL_RANGE;
                for (var oc : ownCities) {
                    double dx = target.cx() - oc.cx(), dz = target.cz() - oc.cz();
                    double dSq = dx*dx + dz*dz;
                    nearestOwnSq = Math.min(nearestOwnSq, dSq);
                    // Only own cities within 1500 blocks add their guard. Proximity, by contrast,
                    // uses the nearest own city at any distance.
                    if (dSq <= regionalRangeSq) attackerPower += sim.settlement(oc).guard;
                }

                int defenderPower = sim.settlement(target).guard;
                int relation = fm.getRelation(fid, targetFaction.toFactionId());
                double hegemony = hegemonyBonus(targetFaction, totalGuardByFaction, avgGuard);

                double a = appeal(Math.sqrt(nearestOwnSq),
                        attackerPower, defenderPower,
                        relation, target.radius(), wf.aggression, hegemony);
                // Политика (пакты, отвоевание своего) — множитель к выгоде.
                a *= politicsMult(level, pacts, wf, target, targetFaction);
                // Доступность добычи: руины и замирённые города менее интересны.
                a *= prey(level, target);
                // A strict comparison keeps the earliest target from CitySites.named when appeals
                // tie.
                if (a > bestAppeal) {
                    bestAppeal = a; bestTarget = target;
                    bestAttackerPower = attackerPower; bestDefenderPower = defenderPower;
                }
            }
            if (bestTarget == null) { blocked.put(wf.displayName, "нет достижимых целей"); continue; }

            // Порог перевеса зависит от агрессии: от ×1.26 до ×1.6.
            double gate = Math.min(1.6, Math.max(1.26, 1.3 - (wf.aggression - 1.0) * 0.1));
            // The gate is 1.3 at aggression 1.0 and falls 0.1 for each point of aggression above
            // that. From aggression 1.4 upward it stays at 1.26. It reaches the 1.6 ceiling only
            // at aggression -2 or below. With a defender guard of 50 and aggression 1.0, the
            // regional power must be at least 65.
            if (bestAttackerPower < bestDefenderPower * gate) {
                blocked.put(wf.displayName, String.format(Locale.ROOT,
                        "силы не те: %d против %d (нужно ×%.2f)",
                        bestAttackerPower, bestDefenderPower, gate));
                continue;
            }

            // При тройном перевесе — штурм ради захвата (×3 защитников), иначе набег (×2);
            // не меньше 20 бойцов и не больше региональной силы.
            boolean captureIntent = bestAttackerPower >= bestDefenderPower * 3;
            // Defender 10 and attacker 40: capture, asking min(40, max(20, 30)) = 30. Defender 15
            // and attacker 30: no capture, because 30 < 45, so it asks min(30, max(20, 30)) = 30.
            // Defender 5 and attacker 12: asks 12. The request never exceeds attackerPower, but
            // dispatchRaid draws only above each city's 40% floor, so it may gather less and then
            // fall back on minRaid.
            int totalRequested = captureIntent
                    ? Math.min(bestAttackerPower, Math.max(20, bestDefenderPower * 3))
                    : Math.min(bestAttackerPower, Math.max(20, bestDefenderPower * 2));
            candidates.add(new WarPlanner.Candidate(
                    wf.name(), Settlement.key(bestTarget), bestAppeal, idle));
            plans.put(wf.name(), new Plan(wf, bestTarget, totalRequested, captureIntent));
        }
        return new Collected(candidates, plans, blocked);
    }

    // ── Доступность цели ────────────────────────────────────

    /**
     * Насколько город годится в добычу: стены-руина — почти ничего ({@code 0.05}),
     * иначе — по разорению и волнениям ({@link Unrest#preyValue}).
     */
    private static double prey(ServerLevel level, CitySites.City target) {
        if (CityLook.wall(target) == CityLook.Wall.RUIN) return 0.05;
        CityRuleData rule = CityRuleData.get(level);
        String k = Settlement.key(target);
        return Unrest.preyValue(rule.ruinOf(k), rule.unrestOf(k));
    }

    // ── Выгода удара ─────────────────

    /**
     * Базовая выгода: соотношение сил, вражда (отрицательные отношения) и размер цели,
     * умноженные на близость, агрессию фракции и бонус против гегемона.
     */
    private static double appeal(double distance, int attackerPower, int defenderPower, int relation,
                                 int targetRadius, double aggression, double hegemonyBonus) {
        // Proximity is 1.0 at distance 0 and 0.5 at 1500 blocks. Example: attacker 60 against
        // defender 20 scores 180, relation -40 adds 20 and radius 100 adds 30, so the base is 230.
        // At 1500 blocks this is 115, before aggression and hegemony. A defender guard of 0 is
        // treated as 1 so the ratio stays finite.
        double proximity = 1500.0 / (1500.0 + distance);
        double base = 60.0 * ((double) attackerPower / Math.max(1, defenderPower))
                + Math.max(0, -relation) * 0.5
                + targetRadius * 0.3;
        return base * proximity * aggression * hegemonyBonus;
    }

    // ── Хегемония — доминирующие фракции становятся общей целью ────────────────────

    /** Бонус к выгоде удара по фракции, чья сила выше средней: до ×2. */
    private static double hegemonyBonus(WorldFaction targetFaction,
                                        Map<WorldFaction, Integer> totalGuardByFaction,
                                        double avgGuard) {
        if (avgGuard <= 0.0) return 1.0;
        double ratio = totalGuardByFaction.getOrDefault(targetFaction, 0) / avgGuard;
        if (ratio <= 1.0) return 1.0;
        // Ratio 2 gives 1.3. The cap of 2.0 is reached once a faction holds about 4.33 times the
        // average guard.
        return 1.0 + Math.min(1.0, (ratio - 1.0) * 0.3);
    }

    // ── Пакты ──────────────

    /**
     * Множитель выгоды удара из политики: цель — противник пакта, где атакующий активный
     * участник ({@link #PACT_TARGET_MULT}); цель — исконный город атакующего, занятый
     * другим ({@link #RECONQUEST_MULT}).
     */
    static double politicsMult(ServerLevel level, List<WorldThreatData.Pact> pacts,
                               WorldFaction attacker, CitySites.City target,
                               WorldFaction targetFaction) {
        double m = 1.0;
        UUID holder = CityOwnership.playerHolderOf(level, target);
        String targetSubject = holder != null ? WorldThreatData.playerKey(holder)
                : WorldThreatData.factionKey(targetFaction);
        String me = WorldThreatData.factionKey(attacker);
        // Пакт против хозяина цели (игрока или фракции) — учитывается один раз.
        for (var p : pacts) {
            if (!p.against().equals(targetSubject)) continue;
            // The break keeps the multiplier at a single ×3 even when several active pacts name
            // the same target owner.
            if (WorldThreatDirector.activeMember(level, p, me)) { m *= PACT_TARGET_MULT; break; }
        }
        // Отвоевание своего исконного города.
        if (target.faction() == attacker && targetFaction != attacker) m *= RECONQUEST_MULT;
        // Both factors can apply at once. A pact target that is also the attacker's lost home city
        // gets 6.0.
        return m;
    }

    // ── Помощь ──────────────────────────────────────────────────────────────────────

    /** Нет действующего договора между атакующим и хозяином цели (игроком или фракцией). */
    private static boolean sharesNoTreaty(ServerLevel level, FactionId attacker,
                                          CitySites.City target, WorldFaction targetFaction) {
        // With no live treaty anywhere, every target passes without looking up owners.
        if (!TreatyBook.get(level).anyLive()) return true;
        // Договор проверяется с хозяином города: игроком, если город у игрока.
        if (CityOwnership.playerHolderOf(level, target) != null) {
            PolityRef holder = Polity.of(level, CityOwnership.playerHolderOf(level, target));
            return !Treaties.hasAny(level,
                    PolityRef.npc(attacker), holder);
        }
        return !Treaties.hasAny(level,
                PolityRef.npc(attacker), PolityRef.npc(targetFaction.toFactionId()));
    }

    private static boolean inAnyPact(ServerLevel level, List<WorldThreatData.Pact> pacts,
                                      WorldFaction wf) {
        String me = WorldThreatData.factionKey(wf);
        for (var p : pacts) {
            if (WorldThreatDirector.activeMember(level, p, me)) return true;
        }
        return false;
    }
}
