/*
 * Holds a persistent world simulation: settlements keyed by string, off-screen agents, drifter
 * camps, per-day event counters and per-faction and per-player tick marks. Each call to tick
 * refreshes the garrison and patrol rule factors, then runs the daily pass, which does work only
 * when the day number has moved on. At most once per DIRECTOR_INTERVAL it runs the spawn and
 * presence directors, and it always runs the freezer, agents, encounters, clash traces and labels,
 * in that order. Each step runs by name through SimGuard, whose handlers log a failed or slow
 * step. Garrison counts (guard, guardMax) are the shared resource that siege events, deaths, daily
 * recruitment, reinforcement and weekly village contributions all adjust.
 */
package com.alvidor.alife;

import com.alvidor.AlviDor;
import com.alvidor.alife.agent.Agent;
import com.alvidor.city.CityRuleTicker;
import com.alvidor.city.EnclaveTicker;
import com.alvidor.city.GarrisonRoster;
import com.alvidor.city.Slaughter;
import com.alvidor.city.Supply;
import com.alvidor.city.WorldThreatDirector;
import com.alvidor.command.MobTypes;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.siege.CityDefenseData;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.rules.WorldRules;
import com.alvidor.territory.TerritoryData;
import com.alvidor.trade.Ledger;
import com.alvidor.war.Campaign;
import com.alvidor.war.CampaignData;
import com.alvidor.war.Stage;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Мировая ALife-симуляция. */
public final class WorldSim extends SavedData {

    /**
     * Storage key for this data; under a different key, get would find nothing and build an empty
     * simulation.
     */
    private static final String SAVE_KEY = "kenshi_world_sim";

    /**
     * Keyed by Settlement.key. An entry created through settlementByKey is a town only when its
     * key starts with "city:". An entry created through settlement(City) takes the town flag from
     * the City.
     */
    private final Map<String, Settlement> settlements = new HashMap<>();
    /** Агенты хранятся здесь — НЕ сущностями. */
    private final List<Agent> agents = new ArrayList<>();
    /**
     * Searched linearly by key in camp().
     */
    private final List<Drifters.Camp> camps = new ArrayList<>();

    /** Мировые события — бюджет на игровые сутки (см. worldEventBudgetAvailable). */
    private long worldEventDay = -1;
    /**
     * Events started during worldEventDay; set back to zero when worldEventBudgetAvailable sees a
     * new day.
     */
    private int worldEventsToday = 0;
    /**
     * Random limit of 1..5 events for worldEventDay, drawn again on each new day.
     */
    private int worldEventsTarget = 0;

    /**
     * Player UUID to planned raid tick. A missing player reads as -1. It is saved under string
     * keys, and keys that fail to parse are dropped on load.
     */
    private final Map<java.util.UUID, Long> playerRaidDue = new HashMap<>();
    /** Тик последней отправки отряда каждой фракцией. */
    private final Map<WorldFaction, Long> lastFactionDispatch = new EnumMap<>(WorldFaction.class);

    /**
     * -1 means no day has been seen yet, so the first dailyTick only records the day and runs
     * nothing.
     */
    private long lastDay = -1;
    /**
     * Transient fields are not written by the save method, so after a load they start again from
     * their initial values.
     */
    final transient SimClock agentClock = new SimClock();
    /**
     * The first handler gets a step name and a throwable; onSlow gets a step name and a duration
     * in milliseconds.
     */
    final transient SimGuard guard = new SimGuard(
            (name, t) -> AlviDor.LOGGER.error("[ALife] шаг «{}» упал", name, t))
            .onSlow((name, ms) -> AlviDor.LOGGER.warn("[world-sim] шаг «{}» занял {} мс", name, ms));

    /**
     * Long.MIN_VALUE marks "directors never ran" and makes them run on the first tick after load.
     */
    private transient long lastDirectorTick = Long.MIN_VALUE;
    transient int moveCursor;
    /**
     * Pass and signature marks share keys and are cleared together by forgetWorks.
     */
    final transient Map<String, Long> worksPass = new HashMap<>();
    final transient Map<String, Long> worksSig = new HashMap<>();
    /** Места стычек (см. ClashTraces). */
    final transient List<ClashTraces.Site> clashSites = new ArrayList<>();
    /** Индекс заморозки (см. Freezer). */
    final transient Freezer.Index frozenIndex = new Freezer.Index();

    /** Забыть отметки работ для данных ключей. */
    public void forgetWorks(Set<String> keys) {
        // Both maps drop the key together, so a key never keeps a signature without its pass mark.
        for (String k : keys) { worksPass.remove(k); worksSig.remove(k); }
    }

    /** Снимок снабжения городов за последний суточный прогон (см. Supply). */
    private transient Map<String, Boolean> lastSupply = Map.of();

    /**
     * Minimum gap in level ticks between runs of the director group in tick.
     */
    private static final long DIRECTOR_INTERVAL = 100L;

    /**
     * Package-private; used as the factory in get and by load.
     */
    WorldSim() {}

    /** Загрузить или создать в хранилище верхнего мира. */
    public static WorldSim get(ServerLevel level) {
        // load is passed as the reader and the constructor as the factory, both under SAVE_KEY.
        return level.m_7654_().m_129783_().m_8895_().m_164861_(WorldSim::load, WorldSim::new, SAVE_KEY);
    }

    public void tick(ServerLevel level) {
        // Runs before anything else, so any settlement that settlement(City) creates during this
        // tick is sized with the current rule factors.
        refreshRules(level);

        long now = level.m_46467_();

        // Called on every tick, but dailyTick returns at once unless the day number has changed.
        guard.run("сутки", now, () -> dailyTick(level));

        // The explicit MIN_VALUE check is needed because now - Long.MIN_VALUE overflows. At now =
        // 0 the difference wraps to Long.MIN_VALUE, which is negative, so the first test alone
        // would never fire.
        if (now - lastDirectorTick >= DIRECTOR_INTERVAL || lastDirectorTick == Long.MIN_VALUE) {
            lastDirectorTick = now;
            // Director order is patrols, then drifters, then drifter and guest presence in cities,
            // then camps. All four share one timestamp.
            guard.run("патрули: заселение", now, () -> AgentSystem.director(level, this));
            guard.run("скитальцы: заселение", now, () -> Drifters.director(level, this));
            guard.run("скитальцы и гости в городах", now, () -> Drifters.presence(level, this));
            guard.run("лагеря скитальцев", now, () -> Drifters.campsTick(level, this));
        }

        // dt is the time since the previous advance of agentClock, and only AgentSystem.tick
        // receives it.
        long dt = agentClock.advance(now);
        // The freezer runs before the agents, so its index is current when agents move.
        guard.run("заморозка антуража", now, () -> Freezer.tick(level, this, now));
        guard.run("агенты", now, () -> AgentSystem.tick(level, this, dt));
        guard.run("стычки в поле", now, () -> Encounters.tick(level, this, now));
        guard.run("следы стычек", now, () -> ClashTraces.tick(level, this, now));
        guard.run("подписи отрядов", now, () -> GroupLabels.send(level, this));

        m_77762_();
    }

    // ── Settlements ──

    /** Поселение по City с дефолтами, выведенными из рангов (см. Settlement). */
    public Settlement settlement(CitySites.City c) {
        // Returns an existing entry unchanged. Tier defaults are applied only at creation, so
        // later rule changes do not resize settlements that already exist.
        String key = Settlement.key(c);
        Settlement s = settlements.get(key);
        if (s != null) return s;
        if (c.town()) {
            // The rank is mapped to a tier, which indexes both the guard table and the patrol
            // table. Towns use the CITY tables and villages use the OUT tables.
            int tier = Settlement.cityTier(c.rank());
            s = new Settlement(true,
                    ruled(Settlement.CITY_GUARD_TIER[tier], true),
                    ruled(Settlement.CITY_PATROL_TIER[tier], false));
        } else {
            int tier = Settlement.villageTier(c.rank());
            s = new Settlement(false,
                    ruled(Settlement.OUT_GUARD_TIER[tier], true),
                    ruled(Settlement.OUT_PATROL_TIER[tier], false));
        }
        // Stored so later calls return the same object, which callers then mutate.
        settlements.put(key, s);
        m_77762_();
        return s;
    }

    // ── Правила мира ──

    /** Коэффициенты гарнизона/патрулей из WorldRules, кешированы до следующего refreshRules. */
    private transient float garrisonRule = 1f;
    private transient float patrolRule = 1f;

    /** Перечитать коэффициенты из WorldRules. */
    public void refreshRules(ServerLevel level) {
        // The factors are cached in transient fields and read by ruled() until the next refresh.
        WorldRules rules = WorldRules.get(level);
        garrisonRule = rules.get(WorldRules.Rule.GARRISON);
        patrolRule   = rules.get(WorldRules.Rule.PATROLS);
    }

    /**
     * The garrison flag chooses between the garrison factor and the patrol factor before
     * WorldRules.scale is applied to the base value.
     */
    private int ruled(int base, boolean garrison) {
        return WorldRules.scale(base, garrison ? garrisonRule : patrolRule);
    }

    /** По ключу — создаст поселение, если его ещё нет. */
    public Settlement settlementByKey(String key) {
        // Creates the entry with only a town flag and no rank-based defaults. Because
        // settlement(City) returns existing entries, a key first seen here never later receives
        // tier defaults.
        return settlements.computeIfAbsent(key, k -> { m_77762_(); return new Settlement(k.startsWith("city:")); });
    }

    @Nullable
    public Settlement peekSettlement(String key) {
        // Unlike settlementByKey, this never creates an entry.
        return settlements.get(key);
    }

    public Map<String, Settlement> settlements() {
        // Read-only view backed by the live map, so it shows later additions.
        return Collections.unmodifiableMap(settlements);
    }

    /** Узнаёт город и деревню по ключу — сверкой с CitySites. */
    @Nullable
    public static CitySites.City cityByKey(ServerLevel level, String key) {
        // With no active biome source there is no terrain function, and any key resolves to null.
        KenshiTerrainDensityFunction t = tdf();
        if (t == null || key == null) return null;
        for (CitySites.City c : CitySites.named(level.m_7328_(), t)) {
            if (Settlement.key(c).equals(key)) return c;
        }
        // Villages are scanned only for "out:" keys. Every other key is matched against named
        // cities alone.
        if (key.startsWith("out:")) {
            for (CitySites.City v : CitySites.allVillages(level.m_7328_(), t)) {
                if (Settlement.key(v).equals(key)) return v;
            }
        }
        return null;
    }

    /** Масштабировать потолки гарнизонов всех поселений; возвращает число поселений. */
    public int scaleGuardCaps(double factor) {
        // Example: with factor 1.5, base cap 20 becomes 30. Current guard counts are left
        // untouched.
        int n = 0;
        for (Settlement r : settlements.values()) {
            r.baseGuardMax = (int) Math.round(r.baseGuardMax * factor);
            r.guardMax = (int) Math.round(r.guardMax * factor);
            n++;
        }
        // The data is marked as changed only when at least one settlement was scaled.
        if (n > 0) m_77762_();
        return n;
    }

    /** Ключ родительского города деревни или null. */
    @Nullable
    public String peekParentCityKey(String villageKey) {
        Settlement r = settlements.get(villageKey);
        return r != null ? r.parentCityKey : null;
    }

    /** Снимок всех связей «деревня → город». */
    public Map<String, String> parentLinksSnapshot() {
        // Returns a fresh copy, so changes to it do not reach the settlements.
        Map<String, String> out = new HashMap<>();
        for (Map.Entry<String, Settlement> e : settlements.entrySet()) {
            if (e.getValue().parentCityKey != null) out.put(e.getKey(), e.getValue().parentCityKey);
        }
        return out;
    }

    /** Состав гарнизона, сверенный с его численностью. Для гарнизона игрока fillRace == null,
     *  иначе пустоту заполняет раса владельца. */
    public GarrisonRoster garrisonRoster(Settlement r, FactionId ownerFid, Random rng) {
        // Player garrisons get a null fill race. Any other owner gets a race key drawn with rng
        // for its faction.
        return garrisonRoster(r, ownerFid == FactionId.PLAYER ? null : MobTypes.raceKeyFor(ownerFid, rng));
    }

    public GarrisonRoster garrisonRoster(Settlement r, @Nullable String fillRace) {
        // Reconciles and returns the settlement's own roster, so the stored composition changes.
        r.roster.reconcile(r.guard, fillRace);
        return r.roster;
    }

    /** Сверенная копия состава — без изменения самого поселения. */
    public GarrisonRoster garrisonRosterView(Settlement r, @Nullable String fillRace) {
        // Reconciles a copy instead, so the settlement's roster is left as it was.
        GarrisonRoster view = r.roster.copy();
        view.reconcile(r.guard, fillRace);
        return view;
    }

    /** Раса следующего выходца — взвешенно по составу; может быть null. */
    @Nullable
    public String garrisonRace(String cityKey, FactionId ownerFid, Random rng) {
        // Creates the settlement if it is missing and reconciles its roster before the weighted
        // pick.
        return garrisonRoster(settlementByKey(cityKey), ownerFid, rng).pick(rng);
    }

    /** Задать состав гарнизона явно. */
    public void setGarrisonComposition(String cityKey, Map<String, Integer> comp) {
        Settlement r = settlementByKey(cityKey);
        // The roster is first reconciled to a count of zero with no fill race, and then the given
        // counts are added. The guard count itself is not changed.
        r.roster.reconcile(0, null);
        for (Map.Entry<String, Integer> e : comp.entrySet()) r.roster.add(e.getKey(), e.getValue());
        m_77762_();
    }

    public int guardOf(String key) {
        // Creates the settlement if it is missing, in which case it reports that new entry's
        // starting guard.
        return settlementByKey(key).guard;
    }

    // ── Осады: гарнизон как ресурс ──

    /** Город взят штурмом: гарнизон обнулён, поселение истощено, а города нового
     *  владельца подкрепляют его из своих гарнизонов. */
    public void onCityStormed(ServerLevel level, String cityKey, WorldFaction newOwner) {
        // Order matters: the guard is zeroed and exhaustion is applied first. Reinforcement then
        // refills the town only with what donor cities of the new owner can spare.
        Settlement r = settlementByKey(cityKey);
        r.guard = 0;
        r.applyExhaustion(day(level), 0.85);
        reinforceCapturedCity(level, newOwner, r, cityKey);
        m_77762_();
    }

    /** Засев гарнизона по числу живых бойцов: не меньше alive, но не выше потолка. */
    public void seedGarrison(String cityKey, int alive) {
        if (cityKey == null || cityKey.isEmpty() || alive <= 0) return;
        // Example: guard 5, cap 20, alive 12 gives max(5, min(12, 20)) = 12. Alive 40 gives 20.
        Settlement r = settlementByKey(cityKey);
        // max, не присваивание: засев не уменьшает гарнизон.
        r.guard = Math.max(r.guard, Math.min(alive, r.guardMax));
        m_77762_();
    }

    /** Гарнизон разбит в осаде; город остаётся за владельцем. */
    public void onGarrisonRouted(ServerLevel level, String cityKey) {
        Settlement r = settlementByKey(cityKey);
        // A garrison already at zero is not exhausted a second time.
        if (r.guard <= 0) return;
        r.guard = 0;
        r.applyExhaustion(day(level), 0.85);
        m_77762_();
    }

    /** Истощение после осады по доле потерь гарнизона; потери меньше четверти — без последствий. */
    public void applySiegeExhaustion(ServerLevel level, String cityKey, int guardAtStart) {
        // Guards the division below against a zero or negative start.
        if (guardAtStart <= 0) return;
        Settlement r = settlementByKey(cityKey);
        // Example: start 20, now 12 gives a loss of 0.4, which is applied. Now 17 gives 0.15, so
        // nothing happens. A garrison that grew gives a negative loss and also returns.
        double lossFrac = (double) (guardAtStart - r.guard) / guardAtStart;
        if (lossFrac < 0.25) return;
        r.applyExhaustion(day(level), lossFrac);
        m_77762_();
    }

    /** Убит боец гарнизона. */
    public void onGarrisonDeath(String key) {
        if (key == null || key.isEmpty()) return;
        Settlement r = settlementByKey(key);
        // Never goes below zero, and a zero garrison is not marked as changed.
        if (r.guard <= 0) return;
        r.guard--;
        m_77762_();
    }

    /** Списать бойцов из гарнизона, не ниже нуля. */
    public void spendGuard(String key, int n) {
        Settlement r = settlementByKey(key);
        r.guard = Math.max(0, r.guard - n);
        m_77762_();
    }

    /** Вернуть бойцов в гарнизон, не выше потолка. */
    public void creditGuard(String key, int n) {
        Settlement r = settlementByKey(key);
        // If guard already exceeds guardMax, crediting lowers it to guardMax.
        r.guard = Math.min(r.guardMax, r.guard + n);
        m_77762_();
    }

    /** Цена найма одного рекрута из казны. */
    static final int RECRUIT_COST = 30;

    /** Подтягивает гарнизон захваченного города до 30% потолка за счёт других городов
     *  того же владельца; донор не опускается ниже 40% своего потолка. */
    void reinforceCapturedCity(ServerLevel level, WorldFaction owner, Settlement target, String targetKey) {
        // Example: guardMax 50 gives a target of 15, so with guard 0 need is 15. A donor with
        // guardMax 40 has a floor of 16; at guard 25 it gives min(15, 9) = 9. The method does not
        // mark changes itself; onCityStormed does that afterwards.
        int need = (int) Math.round(target.guardMax * 0.3) - target.guard;
        if (need <= 0) return;
        KenshiTerrainDensityFunction t = tdf();
        if (t == null) return;
        for (CitySites.City c : CitySites.named(level.m_7328_(), t)) {
            if (need <= 0) break;
            String key = Settlement.key(c);
            // Skips the captured city itself and every city not currently held by the new owner.
            if (key.equals(targetKey) || CityOwnership.currentFaction(level, c) != owner) continue;
            // A donor city without an entry gets one here with tier defaults.
            Settlement r = settlement(c);
            int floor = (int) Math.round(r.guardMax * 0.4);
            int give = Math.min(need, Math.max(0, r.guard - floor));
            if (give <= 0) continue;
            r.guard -= give;
            target.guard += give;
            need -= give;
        }
        // Final clamp keeps the target within its own cap.
        target.guard = Math.min(target.guard, target.guardMax);
    }

    /** Поселение города по имени; если город не найден — по ключу townKey. */
    Settlement settlementForNamedCity(ServerLevel level, String name) {
        KenshiTerrainDensityFunction t = tdf();
        if (t != null) {
            for (CitySites.City c : CitySites.named(level.m_7328_(), t)) {
                if (c.name().equals(name)) return settlement(c);
            }
        }
        // Falls back to the town key built from the name, creating the entry if needed.
        return settlementByKey(Settlement.townKey(name));
    }

    /** Отрезан ли город от снабжения по последнему снимку. */
    public boolean isCutOff(CitySites.City c) {
        // A city missing from the snapshot counts as supplied. Because lastSupply is transient and
        // starts empty, no city is cut off until the first daily pass after a load.
        return !lastSupply.getOrDefault(Settlement.key(c), Boolean.TRUE);
    }

    // ── Daily ──

    /** Деревня один раз привязывается к ближайшему городу; город своей фракции
     *  предпочтительнее, если он не дальше чем в 1.5 раза. */
    void linkVillageParent(ServerLevel level, KenshiTerrainDensityFunction tdf, CitySites.City c) {
        // The village's entry may be created here. Once a parent is set it is never recomputed.
        Settlement r = settlement(c);
        if (r.parentCityKey != null) return;
        String best = null, bestSame = null;
        double bestSq = Double.MAX_VALUE, bestSameSq = Double.MAX_VALUE;
        for (CitySites.City nc : CitySites.named(level.m_7328_(), tdf)) {
            double dx = nc.cx() - c.cx(), dz = nc.cz() - c.cz();
            double d = dx * dx + dz * dz;
            if (d < bestSq) { bestSq = d; best = Settlement.key(nc); }
            if (nc.faction() == c.faction() && d < bestSameSq) {
                bestSameSq = d; bestSame = Settlement.key(nc);
            }
        }
        // Distances are squared, so 2.25 is 1.5 squared. Example: nearest city at 100 (10000); a
        // same-faction city at 140 (19600 ≤ 22500) wins, one at 160 (25600) does not.
        if (bestSame != null && bestSameSq <= bestSq * 2.25) best = bestSame;
        if (best != null) {
            r.parentCityKey = best;
            m_77762_();
        }
    }

    void dailyTick(ServerLevel level) {
        long d = day(level);
        // First observed day: only recorded, no catch-up runs.
        if (lastDay < 0) { lastDay = d; return; }
        // Часы мира переведены назад: счёт суток продолжается от новых.
        if (d < lastDay) {
            AlviDor.LOGGER.warn(
                    "[sim] часы мира переведены назад: сутки {} -> {}, счёт суток мира продолжается от новых",
                    lastDay, d);
            lastDay = d;
            m_77762_();
            return;
        }
        // Same day: nothing to do, which is the usual case on most ticks.
        if (d == lastDay) return;
        // Пропущено много суток — не больше 30 прогонов за тик.
        long days = Math.min(d - lastDay, 30);
        // Example: lastDay 10, d 50 gives 30 runs, for days 11 to 40. lastDay becomes 50, so days
        // 41 to 50 are never run.
        long startDay = lastDay;
        lastDay = d;
        // Снимок снабжения считается один раз на все пропущенные сутки.
        lastSupply = supplyByCity(level);
        for (long step = 0; step < days; step++) {
            final long today = startDay + step + 1;
            // Copied into a local for the lambda; every caught-up day sees the same snapshot.
            Map<String, Boolean> supply = lastSupply;
            // Each daily subsystem is guarded on its own. They run in the order garrisons, rule,
            // threats, enclaves, with today passed as the day.
            guard.run("сутки: гарнизоны", level.m_46467_(), () -> dailyRegen(level, today, supply));
            guard.run("сутки: правление", level.m_46467_(), () -> CityRuleTicker.dailyTick(level, today));
            guard.run("сутки: угрозы", level.m_46467_(), () -> WorldThreatDirector.dailyTick(level, today));
            guard.run("сутки: анклавы", level.m_46467_(), () -> EnclaveTicker.dailyTick(level, today));
            // Раз в 7 суток — вклад деревень в потолок городов.
            if (today % 7 == 0) weeklyVillageContribution();
        }
        // Хозяйство и караваны — один раз за текущие сутки.
        guard.run("сутки: хозяйство", level.m_46467_(), () -> Economy.daily(level, this, d));
        // Economy and caravans get the current day d once, however many days were caught up.
        guard.run("сутки: караваны", level.m_46467_(), () -> Caravans.daily(level, this, d));
        m_77762_();
    }

    /** Суточный набор рекрутов с учётом резни (Slaughter), снабжения (Supply) и казны. */
    private void dailyRegen(ServerLevel level, long day, Map<String, Boolean> supplyMap) {
        CityDefenseData defense = CityDefenseData.get(level);
        long now = level.m_46467_();
        for (Map.Entry<String, Settlement> e : settlements.entrySet()) {
            Settlement r = e.getValue();
            // Settlements still inside the repopulation block after a slaughter recruit nothing
            // that day.
            if (!Slaughter.mayRepopulate(defense.rec(e.getKey()).lastSlaughter, now)) continue;
            // A settlement with no snapshot entry counts as supplied.
            boolean supplied = supplyMap.getOrDefault(e.getKey(), Boolean.TRUE);
            boolean ruined = Supply.ruined(r.guard, r.patrol, supplied);
            int n = Supply.recruitsToday(supplied, ruined, r.guardMax, day);
            // Поселение с казной без игрока-держателя платит за каждого рекрута; без денег набор встаёт.
            boolean pays = Treasury.has(e.getKey()) && Treasury.playerHolder(level, e.getKey()) == null;
            // When the settlement pays, each pass withdraws first, and the loop stops at the first
            // withdrawal that yields less than RECRUIT_COST, before that recruit is made. When it
            // does not pay, && short-circuits and nothing is withdrawn.
            for (int i = 0; i < n && !(pays && Ledger.withdraw(level, e.getKey(), RECRUIT_COST, Ledger.Source.HIRE) < RECRUIT_COST); i++) {
                r.recruit(day);
            }
        }
    }

    /** Город снабжён, если в радиусе 1500 блоков стоит маяк его игрока-владельца
     *  или живое поселение того же владельца. */
    private Map<String, Boolean> supplyByCity(ServerLevel level) {
        KenshiTerrainDensityFunction t = tdf();
        if (t == null) return Map.of();
        List<CitySites.City> all = CitySites.named(level.m_7328_(), t);
        if (all.isEmpty()) return Map.of();
        // Squared radius, compared against squared distances to avoid square roots.
        double rangeSq = 1500.0 * 1500.0;
        Map<String, Boolean> out = new HashMap<>();
        // Владелец каждого города считается один раз.
        Map<String, String> ownerOf = new HashMap<>();
        // Owners are computed once per city, so the pairwise scan below reuses them instead of
        // querying ownership again for each pair.
        for (CitySites.City c : all) ownerOf.put(Settlement.key(c), supplyOwner(level, c));
        PlayerFactionData pf = PlayerFactionData.get(level);
        TerritoryData terr = TerritoryData.get(level);
        for (CitySites.City c : all) {
            String owner = ownerOf.get(Settlement.key(c));
            boolean supplied = false;
            CityOwnership.Holder holder = CityOwnership.currentHolder(level, c);
            // Only player-held cities check beacons. Both the leader and the members count, and
            // the first beacon in range settles it.
            if (holder != null && holder.player() != null) {
                UUID leader = pf.leaderOf(holder.player());
                List<UUID> side = new ArrayList<>(pf.membersOf(leader));
                // The leader is added when the member list does not already include it.
                if (!side.contains(leader)) side.add(leader);
                for (UUID m : side) {
                    BlockPos b = terr.beaconOf(m);
                    if (b == null) continue;
                    double dx = b.m_123341_() - c.cx(), dz = b.m_123343_() - c.cz();
                    if (dx * dx + dz * dz <= rangeSq) { supplied = true; break; }
                }
            }
            // Свой город в радиусе с живым гарнизоном или патрулём.
            for (CitySites.City other : all) {
                // Already supplied by a beacon: the neighbour scan is skipped.
                if (supplied) break;
                // Owner strings carry a "p:" prefix for players, so a player side never matches an
                // NPC faction name.
                if (other == c || !owner.equals(ownerOf.get(Settlement.key(other)))) continue;
                double dx = other.cx() - c.cx(), dz = other.cz() - c.cz();
                if (dx * dx + dz * dz > rangeSq) continue;
                Settlement or = settlements.get(Settlement.key(other));
                // A neighbour with no settlement entry does not count as alive.
                if (or != null && (or.guard + or.patrol) > 0) { supplied = true; break; }
            }
            out.put(Settlement.key(c), supplied);
        }
        return out;
    }

    /** Сторона города для снабжения: лидер фракции игрока или фракция NPC. */
    private static String supplyOwner(ServerLevel level, CitySites.City c) {
        CityOwnership.Holder h = CityOwnership.currentHolder(level, c);
        // Players are grouped by their faction leader, so every member's city maps to the same
        // owner string.
        if (h != null && h.player() != null)
            return "p:" + PlayerFactionData.get(level).leaderOf(h.player());
        return CityOwnership.currentFaction(level, c).name();
    }

    /** Живые деревни раз в неделю поднимают потолок гарнизона своего города:
     *  от base_guard_max до base_guard_max × VILLAGE_CONTRIB_CAP_MULT. */
    private static final int VILLAGE_CONTRIB_CAP_MULT = 3;
    private void weeklyVillageContribution() {
        Map<String, Integer> contribByParent = new HashMap<>();
        for (Map.Entry<String, Settlement> e : settlements.entrySet()) {
            Settlement r = e.getValue();
            if (!r.town && r.parentCityKey != null && r.guard > 0) {
                // Вклад деревни 10..20, детерминированно из ключа.
                int contribution = 10 + Math.floorMod(e.getKey().hashCode(), 11);
                contribByParent.merge(r.parentCityKey, contribution, Integer::sum);
            }
        }
        for (Map.Entry<String, Settlement> e : settlements.entrySet()) {
            Settlement parent = e.getValue();
            if (!parent.town) continue;
            int cap = parent.baseGuardMax * VILLAGE_CONTRIB_CAP_MULT;
            // Example: base 30 gives a limit of 90. Two villages giving 15 and 18 make min(90, 30
            // + 33) = 63. The cap is rebuilt from base every week, so a town whose villages fall
            // silent returns to base.
            int newMax = Math.min(cap, parent.baseGuardMax + contribByParent.getOrDefault(e.getKey(), 0));
            // Unchanged caps are skipped, which also leaves their guard alone.
            if (newMax == parent.guardMax) continue;
            parent.guardMax = newMax;
            // Потолок не добавляет бойцов, только ограничивает текущий гарнизон.
            parent.guard = Math.min(parent.guard, parent.guardMax);
        }
    }

    // ── Accessors ──

    public List<Agent> agents() { return agents; }

    /** См. Freezer.status. */
    public String frozenSummary() { return Freezer.status(this); }

    public void addAgent(Agent a) { agents.add(a); m_77762_(); }

    public List<Drifters.Camp> camps() { return camps; }

    void addCamp(Drifters.Camp c) { camps.add(c); m_77762_(); }

    /** Лагерь по ключу вида «camp:…». */
    @Nullable
    public Drifters.Camp camp(String key) {
        // Keys without the camp prefix return null before any scan.
        if (key == null || !key.startsWith(Drifters.Camp.PREFIX)) return null;
        for (Drifters.Camp c : camps) if (c.key().equals(key)) return c;
        return null;
    }

    /** Сколько бойцов патрулей этого поселения сейчас в поле. */
    public int deployedAt(String homeKey) {
        int n = 0;
        for (Agent a : agents) {
            // Only PATROL agents with this home count, summed by member count rather than by
            // number of agents.
            if (a.kind == Agent.Kind.PATROL && a.homeKey.equals(homeKey)) n += a.members();
        }
        return n;
    }

    /** Тик последней отправки отряда фракцией; Long.MIN_VALUE — отправок не было. */
    public long lastDispatchTick(WorldFaction f) {
        Long v = lastFactionDispatch.get(f);
        // A faction with no recorded dispatch reads as Long.MIN_VALUE.
        return v == null ? Long.MIN_VALUE : v;
    }

    public void setLastDispatchTick(WorldFaction f, long tick) {
        lastFactionDispatch.put(f, tick);
        m_77762_();
    }

    /** Тик запланированного набега на игрока; -1 — не задан. */
    public long playerRaidDueTick(java.util.UUID player) {
        return playerRaidDue.getOrDefault(player, -1L);
    }

    public void setPlayerRaidDueTick(java.util.UUID player, long tick) {
        playerRaidDue.put(player, tick);
        m_77762_();
    }

    // ── Бюджет мировых событий (суточный) ──

    /** Идёт ли мировое событие: ничейный рейд без легиона, не на игрока, ещё не отступающий. */
    public boolean anyWorldEventActive(net.minecraft.server.level.ServerLevel level) {
        // The stage test relies on enum order: any stage declared before WITHDRAW counts as
        // active.
        for (Campaign c : CampaignData.get(level).all()) {
            if (c.owner == null && c.kind == Campaign.Kind.RAID
                    && c.legion == 0 && c.target.player() == null
                    && c.stage().ordinal() < Stage.WITHDRAW.ordinal()) return true;
        }
        return false;
    }

    /** Бюджет на игровые сутки: 1..5 новых событий, цель выбирается заново каждые сутки. */
    public boolean worldEventBudgetAvailable(net.minecraft.server.level.ServerLevel level) {
        long day = day(level);
        // On a new day the counter resets and a fresh target is drawn. Example: with target 3,
        // three recordWorldEventStarted calls make this return false until the day changes.
        if (day != worldEventDay) {
            worldEventDay = day;
            worldEventsToday = 0;
            worldEventsTarget = 1 + level.f_46441_.m_188503_(5);
            m_77762_();
        }
        return worldEventsToday < worldEventsTarget;
    }

    public void recordWorldEventStarted() {
        // Counts toward whichever worldEventDay is stored, so worldEventBudgetAvailable should run
        // first on a new day.
        worldEventsToday++;
        m_77762_();
    }

    // ── Внешний интерфейс ──

    public SimGuard guard() { return guard; }

    /** Номер суток мира по времени суток уровня. */
    static long day(ServerLevel level) {
        // Integer division: a value of 50000 gives day 2.
        return level.m_46468_() / 24000L;
    }

    @Nullable
    public static KenshiTerrainDensityFunction tdf() {
        // Builds a new terrain function from the active biome source's offset and scale on each
        // call; null when there is no active source.
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        return bs == null ? null : new KenshiTerrainDensityFunction(
                bs.getSeedOffset(), bs.getIslandScale());
    }

    public String debugSummary() {
        int live = 0;
        Map<Agent.Kind, Integer> byKind = new EnumMap<>(Agent.Kind.class);
        for (Agent a : agents) {
            // live counts materialized agents; byKind counts every agent by kind.
            if (a.materialized) live++;
            byKind.merge(a.kind, 1, Integer::sum);
        }
        return "WorldSim: settlements=" + settlements.size()
                + " agents=" + agents.size() + " live=" + live
                + " " + byKind;
    }

    // ── Сохранение ──

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag st = new ListTag();
        for (Map.Entry<String, Settlement> e : settlements.entrySet()) {
            // Each entry is saved in its own try, so one failing settlement, agent or camp is
            // logged and left out instead of aborting the whole save.
            try { st.add(e.getValue().save(e.getKey())); }
            catch (Exception ex) { AlviDor.LOGGER.error("[ALife] поселение {} не сохранено", e.getKey(), ex); }
        }
        tag.m_128365_("Settlements", st);

        ListTag ag = new ListTag();
        for (Agent a : agents) {
            try { ag.add(a.save()); }
            catch (Exception ex) {
                AlviDor.LOGGER.error("[ALife] агент {} не сохранён", a.id, ex);
            }
        }
        tag.m_128365_("Agents", ag);

        ListTag cp = new ListTag();
        for (Drifters.Camp c : camps) {
            try { cp.add(c.save()); }
            catch (Exception ex) { AlviDor.LOGGER.error("[ALife] лагерь {} не сохранён", c.id, ex); }
        }
        tag.m_128365_("Camps", cp);

        tag.m_128356_("LastDay", lastDay);
        tag.m_128356_("WorldEventDay", worldEventDay);
        tag.m_128405_("WorldEventsToday", worldEventsToday);
        tag.m_128405_("WorldEventsTarget", worldEventsTarget);
        // Raid ticks are keyed by the UUID's string form; load parses them back.
        CompoundTag prd = new CompoundTag();
        for (Map.Entry<java.util.UUID, Long> e : playerRaidDue.entrySet())
            prd.m_128356_(e.getKey().toString(), e.getValue());
        tag.m_128365_("PlayerRaidDue", prd);
        CompoundTag fd = new CompoundTag();
        // Faction keys use the enum name; load maps them back with valueOf.
        for (Map.Entry<WorldFaction, Long> e : lastFactionDispatch.entrySet())
            fd.m_128356_(e.getKey().name(), e.getValue());
        tag.m_128365_("FactionDispatch", fd);
        return tag;
    }

    public static WorldSim load(CompoundTag tag) {
        WorldSim s = new WorldSim();
        for (Tag raw : tag.m_128437_("Settlements", 10)) {
            CompoundTag t = (CompoundTag) raw;
            // The settlement's key is read from its own "k" entry.
            try { s.settlements.put(t.m_128461_("k"), Settlement.load(t)); }
            catch (Exception ex) {
                AlviDor.LOGGER.error("[ALife] поселение {} не прочитано — пропущено", t.m_128461_("k"), ex);
            }
        }
        for (Tag raw : tag.m_128437_("Agents", 10)) {
            try {
                Agent a = Agent.load((CompoundTag) raw);
                // A null from Agent.load is skipped silently; exceptions are logged and skipped.
                if (a != null) s.agents.add(a);
            } catch (Exception ex) {
                AlviDor.LOGGER.error("[ALife] агент не прочитан — пропущен", ex);
            }
        }
        for (Tag raw : tag.m_128437_("Camps", 10)) {
            try { s.camps.add(Drifters.Camp.load((CompoundTag) raw)); }
            catch (Exception ex) {
                AlviDor.LOGGER.error("[ALife] лагерь не прочитан — пропущен", ex);
            }
        }
        // A missing LastDay gives -1, so the first daily pass after load only records the day.
        s.lastDay = tag.m_128441_("LastDay") ? tag.m_128454_("LastDay") : -1;
        s.worldEventDay = tag.m_128441_("WorldEventDay") ? tag.m_128454_("WorldEventDay") : -1;
        s.worldEventsToday = tag.m_128451_("WorldEventsToday");
        s.worldEventsTarget = tag.m_128451_("WorldEventsTarget");
        CompoundTag prd = tag.m_128469_("PlayerRaidDue");
        for (String k : prd.m_128431_()) {
            // Keys that are not valid UUIDs are dropped without failing the load.
            try { s.playerRaidDue.put(java.util.UUID.fromString(k), prd.m_128454_(k)); }
            catch (IllegalArgumentException ignored) { /* битый ключ — пропуск, не падение */ }
        }
        CompoundTag fd = tag.m_128469_("FactionDispatch");
        for (String k : fd.m_128431_()) {
            // Names that match no WorldFaction constant are dropped.
            try { s.lastFactionDispatch.put(WorldFaction.valueOf(k), fd.m_128454_(k)); }
            catch (IllegalArgumentException ignored) { /* неизвестная фракция — пропуск */ }
        }
        return s;
    }
}
