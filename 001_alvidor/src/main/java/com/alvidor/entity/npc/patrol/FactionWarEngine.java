/*
 * Picks and launches faction raids on rival cities and player-led levies from a single city.
 * collect walks every AI faction and drops those that are exempt, cooling down, at their raid
 * limit, without cities or without a target. It scores each eligible enemy city with appeal,
 * hegemonyBonus and politicsMult, and keeps one Candidate and Plan per remaining faction.
 * dailyWarTick hands the candidates to WarPlanner.pick and runs the winner's Plan through
 * dispatchRaid. dispatchRaid ranks the attacker's own cities, takes troops from their guard
 * reserves and registers a FactionRaidMarch with PatrolSim; dispatchLevy does the same for one
 * player-held city once Levy.check allows it. The class holds no state of its own: everything is
 * read from or written to PatrolSim, FactionManager, CityOwnership and WorldEventLog for the given
 * level.
 */
package com.alvidor.entity.npc.patrol;

import com.alvidor.AlviDor;
import com.alvidor.city.Levy;
import com.alvidor.city.WorldThreatData;
import com.alvidor.city.WorldThreatDirector;
import com.alvidor.command.DebugWarCommands;
import com.alvidor.entity.siege.RaidMarchEntity;
import com.alvidor.entity.siege.SiegeDirector;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.steelring.SteelRing;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Static-only entry points; the private constructor below keeps the class from being instantiated.
 */
public final class FactionWarEngine {

    /**
     * collect counts the PatrolSim raid marches whose faction matches and blocks a faction once
     * that count reaches 2.
     */
    public static final int RAID_CONCURRENT_CAP = 2;

    /**
     * Base gap between one faction's autonomous dispatches, measured on the same tick counter as
     * level time. collect halves it to 2400 for factions in an active pact, and the value is also
     * passed to WarPlanner.pick and WarPlanner.weight.
     */
    public static final long FACTION_DISPATCH_COOLDOWN_TICKS = 4800L;

    /**
     * rankOriginCities compares this against squared distances, so a city within 1500 blocks of
     * any hostile-owned city counts as a border city.
     */
    private static final double BORDER_DIST = 1500.0;

    /**
     * Serves two purposes: in appeal it is the distance at which proximity falls to 0.5, and in
     * collect it is the radius inside which own cities add their guard to attackerPower.
     */
    private static final double REGIONAL_RANGE = 1500.0;

    /**
     * politicsMult applies this at most once, when the attacker is an active member of a pact
     * aimed at the target's holder.
     */
    static final double PACT_TARGET_MULT = 3.0;

    /**
     * politicsMult applies this when the attacker is the city's generated faction but another
     * faction currently holds the city.
     */
    static final double RECONQUEST_MULT = 2.0;

    private FactionWarEngine() {}

    /**
     * Each non-OK result is returned with zero troops and an empty origins string.
     */
    public enum DispatchResult {
        OK,
        NO_RACE,
        LEADER_PARALYZED,
        WORLD_NOT_READY,
        ALREADY_CONTESTED,
        NO_ORIGIN_CITIES,
        NO_GUARD_AVAILABLE,
        LEVY_ALREADY_OUT
    }

    /**
     * originsDesc lists "name:count" pairs joined by commas for raids, and holds a single pair for
     * levies.
     */
    public static final class Dispatch {
        public final DispatchResult result;
        public final int troopsSent;
        public final String originsDesc;

        Dispatch(DispatchResult result, int troopsSent, String originsDesc) {
            this.result = result;
            this.troopsSent = troopsSent;
            this.originsDesc = originsDesc;
        }
    }

    /**
     * Returns the cities the attacker currently owns, excluding the target and any city PatrolSim
     * marks unavailable. They are sorted by straight-line distance to the target, with 1,000,000
     * added for border cities, so every non-border city comes first. Example: a non-border city
     * 3000 away scores 3000 and a border city 200 away scores 1,000,200, so the nearer border city
     * ranks later.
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
        for (CitySites.City c : all) {
            if (CityOwnership.currentFaction(level, c) != attackerFaction) continue;
            if (c == target) continue;
            if (sim.isUnavailable(PatrolSim.key(c), now)) continue;

            // This stays at MAX_VALUE when no hostile-owned city exists, so the city is then never
            // treated as a border city.
            double nearestHostileSq = Double.MAX_VALUE;
            for (CitySites.City other : all) {
                WorldFaction of = CityOwnership.currentFaction(level, other);
                if (of == attackerFaction) continue;
                if (!fm.areHostile(attackerFid, of.toFactionId())) continue;
                double dx = other.cx() - c.cx();
                double dz = other.cz() - c.cz();
                nearestHostileSq = Math.min(nearestHostileSq, dx * dx + dz * dz);
            }
            // Cities bordering a hostile faction are drawn from last so they keep their garrison.
            boolean border = nearestHostileSq < BORDER_DIST * BORDER_DIST;
            double dx = target.cx() - c.cx();
            double dz = target.cz() - c.cz();
            score.put(c, Math.sqrt(dx * dx + dz * dz) + (border ? 1_000_000 : 0));
            out.add(c);
        }
        // score::get never misses, because every city added to out was given a score first.
        out.sort(Comparator.comparingDouble(score::get));
        return out;
    }

    /**
     * Convenience overload: no capture intent and no target player.
     */
    public static Dispatch dispatchRaid(ServerLevel level,
                                        WorldFaction attackerFaction,
                                        CitySites.City target,
                                        int totalRequested) {
        return dispatchRaid(level, attackerFaction, target, totalRequested, false);
    }

    public static Dispatch dispatchRaid(ServerLevel level,
                                        WorldFaction attackerFaction,
                                        CitySites.City target,
                                        int totalRequested,
                                        boolean capture) {
        return dispatchRaid(level, attackerFaction, target, totalRequested, capture, null);
    }

    /**
     * The checks run in this order: faction id, leader paralysis, world generator, contested
     * target, origin cities, spare guard. Each early return happens before any reserve is spent.
     * Passing a non-null targetPlayer changes the event log key and skips the relation penalty.
     */
    public static Dispatch dispatchRaid(ServerLevel level,
                                        WorldFaction attackerFaction,
                                        CitySites.City target,
                                        int totalRequested,
                                        boolean capture,
                                        @Nullable UUID targetPlayer) {
        // Capture stays true only for targets flagged as towns; for any other target it is forced
        // to false, whatever the caller passed.
        capture &= target.town();
        FactionId attackerFid = attackerFaction.toFactionId();
        if (attackerFid == FactionId.NONE) return new Dispatch(DispatchResult.NO_RACE, 0, "");
        PatrolSim sim = PatrolSim.get(level);
        long now = level.m_46467_();
        if (sim.isUnavailable(PatrolSim.factionLeaderKey(attackerFaction), now)) {
            return new Dispatch(DispatchResult.LEADER_PARALYZED, 0, "");
        }

        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) return new Dispatch(DispatchResult.WORLD_NOT_READY, 0, "");
        // The named city list is rebuilt from the biome source's seed offset and island scale on
        // every call, in the same way collect builds it.
        KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(
                bs.getSeedOffset(), bs.getIslandScale());
        List<CitySites.City> all = CitySites.named(level.m_7328_(), tdf);

        BlockPos targetCenter = new BlockPos(target.cx(), target.flatY(), target.cz());
        // These are the same three proximity checks, with the same 80-block margin, that
        // targetContested and collect perform.
        double checkRadius = target.radius() + 80;
        if (sim.hasRaidMarchTo(target.cx(), target.cz(), checkRadius)
                || RaidMarchEntity.anyFactionMarchingTo(targetCenter, checkRadius)
                || SiegeDirector.operationNear(level, targetCenter, checkRadius) != null) {
            return new Dispatch(DispatchResult.ALREADY_CONTESTED, 0, "");
        }

        List<CitySites.City> candidates = rankOriginCities(level, all, target, attackerFaction);
        if (candidates.isEmpty()) return new Dispatch(DispatchResult.NO_ORIGIN_CITIES, 0, "");

        Map<String, Integer> shares = new LinkedHashMap<>();
        List<String> spentLines = new ArrayList<>();
        int remaining = totalRequested;
        // Greedy fill: the candidates are walked in ranked order, and each one gives what it can
        // until the request is met.
        for (CitySites.City c : candidates) {
            if (remaining <= 0) break;
            PatrolSim.CityReserve r = sim.reserve(c);
            // Each origin city keeps 40% of its maximum guard at home.
            int floor = (int) Math.round(r.guardMax * 0.4);
            // Example: with guardMax 50 the floor is 20; with guard 35 the city can spare 15. A
            // request of 40 takes those 15 and leaves 25 for the next city. A city whose guard is
            // at or below its floor is skipped.
            int take = Math.min(remaining, Math.max(0, r.guard - floor));
            if (take <= 0) continue;
            String key = PatrolSim.key(c);
            // The reserve is deducted at once; shares keeps the per-city counts in rank order so
            // the march carries them.
            sim.spendGuardReserve(key, c.town(), take);
            shares.put(key, take);
            spentLines.add(c.name() + ":" + take);
            remaining -= take;
        }
        if (shares.isEmpty()) return new Dispatch(DispatchResult.NO_GUARD_AVAILABLE, 0, "");

        // The march starts from the top-ranked candidate's coordinates, whether or not that city
        // gave any troops.
        CitySites.City primary = candidates.get(0);
        // This can be lower than totalRequested when reserves run out; the march and the log both
        // use the amount actually sent.
        int totalSpent = totalRequested - remaining;
        WorldFaction targetFaction = CityOwnership.currentFaction(level, target);
        FactionRaidMarch march = new FactionRaidMarch(
                UUID.randomUUID(), attackerFaction, attackerFid,
                primary.cx(), primary.cz(),
                target.cx(), target.cz(), target.flatY(), target.radius(),
                target.name(), targetFaction,
                totalSpent, capture,
                PatrolSim.key(primary),
                primary.cx(), primary.cz(), primary.flatY(),
                shares);
        march.targetPlayer = targetPlayer;
        sim.startFactionRaid(march);
        // The relation penalty of 20 applies only to faction-versus-faction raids; raids aimed at
        // a player leave relations unchanged.
        if (targetPlayer == null) {
            var fm = FactionManager.get(level);
            var targetFid = targetFaction.toFactionId();
            fm.setRelation(attackerFid, targetFid, fm.getRelation(attackerFid, targetFid) - 20);
        }

        String originsDesc = String.join(", ", spentLines);
        var evlog = WorldEventLog.get(level);
        evlog.add(level, now, targetPlayer == null
                        ? "alvidor.event.raid.sent"
                        : "alvidor.event.raid.on_player",
                attackerFaction.displayName, target.name(), totalSpent, originsDesc);
        return new Dispatch(DispatchResult.OK, totalSpent, originsDesc);
    }

    /**
     * Convenience overload with capture set to false.
     */
    public static Dispatch dispatchLevy(ServerLevel level,
                                        CitySites.City origin, CitySites.City target,
                                        int troops, UUID leader) {
        return dispatchLevy(level, origin, target, troops, leader, false);
    }

    /**
     * Sends a player-led march from one city. Levy.check decides whether it may go, based on who
     * holds the city, its reserve, the troop count, any levy already out, origin and target
     * sharing a name, and whether the target is contested.
     */
    public static Dispatch dispatchLevy(ServerLevel level,
                                        CitySites.City origin, CitySites.City target,
                                        int troops, UUID leader, boolean capture) {
        capture &= target.town();
        PatrolSim sim = PatrolSim.get(level);
        long now = level.m_46467_();
        PatrolSim.CityReserve reserve = sim.reserve(origin);
        // This is false when the city has no player holder, because equals returns false for a
        // null argument.
        boolean yours = leader.equals(CityOwnership.playerHolderOf(level, origin));
        String originKey = PatrolSim.key(origin);
        boolean alreadyOut = levyOut(level, sim, originKey);
        boolean contested = targetContested(level, target);
        Levy.Refusal refusal = Levy.check(yours, reserve.guard, reserve.guardMax, troops,
                alreadyOut, origin.name().equals(target.name()), contested);
        if (refusal != Levy.Refusal.OK) {
            // Levy refusals are translated into the shared DispatchResult values; any refusal not
            // listed here is reported as ALREADY_CONTESTED.
            DispatchResult r = switch (refusal) {
                case NOT_YOURS -> DispatchResult.NO_ORIGIN_CITIES;
                case NO_TROOPS, TOO_MANY -> DispatchResult.NO_GUARD_AVAILABLE;
                case ALREADY_OUT -> DispatchResult.LEVY_ALREADY_OUT;
                default -> DispatchResult.ALREADY_CONTESTED;
            };
            return new Dispatch(r, 0, "");
        }
        // No 40% home floor is applied here; the full requested count leaves the origin city once
        // Levy.check has allowed it.
        sim.spendGuardReserve(originKey, origin.town(), troops);

        Map<String, Integer> shares = new LinkedHashMap<>();
        shares.put(originKey, troops);
        WorldFaction targetFaction = CityOwnership.currentFaction(level, target);
        FactionRaidMarch march = new FactionRaidMarch(
                UUID.randomUUID(), WorldFaction.PLAYER_HELD, FactionId.PLAYER,
                origin.cx(), origin.cz(),
                target.cx(), target.cz(), target.flatY(), target.radius(),
                target.name(), targetFaction,
                troops, capture, originKey,
                origin.cx(), origin.cz(), origin.flatY(), shares);
        // Setting ownerPlayer is what makes levyOut recognise this march as a levy from its origin
        // city.
        march.ownerPlayer = leader;
        sim.startFactionRaid(march);
        // Instead of lowering a relation as dispatchRaid does, a levy declares raid war between
        // the leader and the target faction.
        FactionManager.get(level).declareRaidWar(leader, targetFaction.toFactionId());
        WorldEventLog.get(level).add(level, now, "alvidor.event.levy.sent",
                origin.name(), target.name(), troops);
        return new Dispatch(DispatchResult.OK, troops, origin.name() + ":" + troops);
    }

    /**
     * Returns true if a PatrolSim march, a faction RaidMarchEntity or a SiegeDirector operation is
     * within the city radius plus 80 of the target's centre.
     */
    public static boolean targetContested(ServerLevel level, CitySites.City target) {
        BlockPos center = new BlockPos(target.cx(), target.flatY(), target.cz());
        double r = target.radius() + 80;
        return PatrolSim.get(level).hasRaidMarchTo(target.cx(), target.cz(), r)
                || RaidMarchEntity.anyFactionMarchingTo(center, r)
                || SiegeDirector.operationNear(level, center, r) != null;
    }

    /**
     * A levy is a PatrolSim march that has an ownerPlayer and a matching origin key; SiegeDirector
     * is also asked about levies from the same city.
     */
    public static boolean levyOut(ServerLevel level, PatrolSim sim, String originCityKey) {
        for (FactionRaidMarch m : sim.raidMarches()) {
            if (m.ownerPlayer != null && originCityKey.equals(m.originCityKey)) return true;
        }
        return SiegeDirector.anyLevyFromCity(level, originCityKey);
    }

    /**
     * Example: distance 1500 gives proximity 0.5. Attacker 100 against defender 50 adds 120,
     * relation -40 adds 20 and radius 100 adds 30, so base is 170 and the score is 85 times
     * aggression times hegemonyBonus. Positive relations add nothing, and a defender power of 0 is
     * treated as 1.
     */
    private static double appeal(double distance, int attackerPower, int defenderPower,
                                 int relation, int targetRadius, double aggression, double hegemonyBonus) {
        double proximity = REGIONAL_RANGE / (REGIONAL_RANGE + distance);
        double base = 60.0 * ((double) attackerPower / Math.max(1, defenderPower))
                + Math.max(0, -relation) * 0.5
                + targetRadius * 0.3;
        return base * proximity * aggression * hegemonyBonus;
    }

    /**
     * Example: with an average of 100, a faction holding 200 guard has ratio 2 and gets a bonus of
     * 1.3. The bonus is capped at 2.0 from a ratio of about 4.33 upwards. Factions at or below the
     * average, or missing from the map, get 1.0.
     */
    private static double hegemonyBonus(WorldFaction targetFaction,
                                        Map<WorldFaction, Integer> totalGuardByFaction,
                                        double avgGuard) {
        if (avgGuard <= 0.0) return 1.0;
        double ratio = totalGuardByFaction.getOrDefault(targetFaction, 0) / avgGuard;
        if (ratio <= 1.0) return 1.0;
        return 1.0 + Math.min(1.0, (ratio - 1.0) * 0.3);
    }

    /**
     * The pact subject is the player key when a player holds the target, and the faction key
     * otherwise. The break limits the pact bonus to one application, and together with reconquest
     * the multiplier reaches at most 6.
     */
    static double politicsMult(ServerLevel level, java.util.List<WorldThreatData.Pact> pacts,
                               WorldFaction attacker, CitySites.City target,
                               WorldFaction targetFaction) {
        double m = 1.0;
        java.util.UUID holder = CityOwnership.playerHolderOf(level, target);
        String targetSubject = holder != null
                ? WorldThreatData.playerKey(holder)
                : WorldThreatData.factionKey(targetFaction);
        String me = WorldThreatData.factionKey(attacker);
        for (WorldThreatData.Pact p : pacts) {
            if (p.against().equals(targetSubject)
                    && WorldThreatDirector.activeMember(level, p, me)) {
                m *= PACT_TARGET_MULT;
                break;
            }
        }
        if (target.faction() == attacker && targetFaction != attacker) m *= RECONQUEST_MULT;
        return m;
    }

    /**
     * True when the faction is an active member of at least one of the given pacts, whichever side
     * each pact is aimed at.
     */
    private static boolean inAnyPact(ServerLevel level, java.util.List<WorldThreatData.Pact> pacts,
                                     WorldFaction wf) {
        String me = WorldThreatData.factionKey(wf);
        for (WorldThreatData.Pact p : pacts) {
            if (WorldThreatDirector.activeMember(level, p, me)) return true;
        }
        return false;
    }

    /**
     * Starts at most one raid per call, and does nothing while a world event is active or the
     * event budget is spent. The cooldown stamp and the event start are recorded only when
     * dispatchRaid returns OK, so a failed dispatch leaves the faction eligible on the next call.
     */
    static void dailyWarTick(ServerLevel level) {
        PatrolSim sim = PatrolSim.get(level);
        if (sim.anyWorldEventActive(level)) return;
        if (!sim.worldEventBudgetAvailable(level)) return;

        Collected col = collect(level);
        WarPlanner.Candidate winner = WarPlanner.pick(
                col.candidates(), FACTION_DISPATCH_COOLDOWN_TICKS, level.f_46441_::m_188500_);
        if (winner == null) return;

        // Plans are keyed by wf.name(), the same string collect stores as the Candidate's faction.
        Plan p = col.plans().get(winner.faction());
        if (p == null) return;
        Dispatch d = dispatchRaid(level, p.faction, p.target, p.troops, p.capture);
        if (d.result != DispatchResult.OK) return;

        sim.setLastDispatchTick(p.faction, level.m_46467_());
        DebugWarCommands.recordSent(p.faction);
        AlviDor.LOGGER.info("[WAR] {} автономно {} {} ({} бойцов, города: {}; вес {} из {} заявок)",
                p.faction.displayName, p.capture ? "штурмует ради захвата" : "атакует",
                p.target.name(), d.troopsSent, d.originsDesc,
                String.format(java.util.Locale.ROOT, "%.0f", WarPlanner.weight(winner, FACTION_DISPATCH_COOLDOWN_TICKS)),
                col.candidates().size());
        sim.recordWorldEventStarted();
    }

    /**
     * blocked maps each faction's display name to the reason it was skipped, in the order the
     * factions were checked.
     */
    public record Collected(List<WarPlanner.Candidate> candidates,
                     Map<String, Plan> plans,
                     LinkedHashMap<String, String> blocked) {}

    /**
     * Mostly reads state, but it also stores a staggered first dispatch tick for factions seen for
     * the first time, and it may mark a faction with no cities as destroyed. Without an active
     * biome source it returns empty results.
     */
    public static Collected collect(ServerLevel level) {
        PatrolSim sim = PatrolSim.get(level);
        LinkedHashMap<String, String> blocked = new LinkedHashMap<>();

        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) return new Collected(List.of(), Map.of(), blocked);
        KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(
                bs.getSeedOffset(), bs.getIslandScale());
        List<CitySites.City> all = CitySites.named(level.m_7328_(), tdf);
        FactionManager fm = FactionManager.get(level);
        long nowTick = level.m_46467_();

        // Totals current guard per owning faction, skipping cities whose owner maps to
        // FactionId.NONE; these totals feed hegemonyBonus.
        Map<WorldFaction, Integer> totalGuardByFaction = new EnumMap<>(WorldFaction.class);
        for (CitySites.City c : all) {
            WorldFaction owner = CityOwnership.currentFaction(level, c);
            if (owner.toFactionId() == FactionId.NONE) continue;
            totalGuardByFaction.merge(owner, sim.reserve(c).guard, Integer::sum);
        }
        // This averages over the factions present in the map; it is 0.0 when the map is empty, and
        // hegemonyBonus then returns 1.0.
        double avgGuard = totalGuardByFaction.values().stream().mapToInt(Integer::intValue)
                .average().orElse(0.0);

        // Active pacts are fetched once per pass, using the level time divided by 24000, and
        // shared by every faction's scoring.
        java.util.List<WorldThreatData.Pact> pacts =
                WorldThreatData.get(level).activePacts(level.m_46468_() / 24000L);

        List<WarPlanner.Candidate> candidates = new ArrayList<>();
        Map<String, Plan> plans = new HashMap<>();

        for (WorldFaction wf : WorldFaction.values()) {
            FactionId fid = wf.toFactionId();
            if (fid == FactionId.NONE || wf == WorldFaction.PLAYER_HELD) continue;
            if (SteelRing.exempt(level, wf)) {
                blocked.put(wf.displayName, "Стальной звон — походы вне очереди");
                continue;
            }

            // Long.MIN_VALUE means no dispatch tick has been recorded for this faction yet.
            long last = sim.lastDispatchTick(wf);
            if (last == Long.MIN_VALUE) {
                // First sighting: stagger the faction somewhere inside its cooldown window.
                last = nowTick - level.f_46441_.m_188503_((int) FACTION_DISPATCH_COOLDOWN_TICKS);
                sim.setLastDispatchTick(wf, last);
            }
            long idle = nowTick - last;
            boolean inPact = inAnyPact(level, pacts, wf);
            long cooldown = inPact
                    ? FACTION_DISPATCH_COOLDOWN_TICKS / 2 : FACTION_DISPATCH_COOLDOWN_TICKS;
            if (idle < cooldown) {
                // The remaining ticks are divided by 20 for display, so a full 4800-tick cooldown
                // shows as 240.
                blocked.put(wf.displayName, "кулдаун ещё " + (cooldown - idle) / 20 + " с");
                continue;
            }

            int activeRaids = 0;
            for (FactionRaidMarch m : sim.raidMarches()) {
                if (m.faction == wf) activeRaids++;
            }
            if (activeRaids >= RAID_CONCURRENT_CAP) {
                blocked.put(wf.displayName, "уже ведёт " + activeRaids + " кампании");
                continue;
            }

            List<CitySites.City> ownCities = new ArrayList<>();
            for (CitySites.City c : all) {
                if (CityOwnership.currentFaction(level, c) == wf) ownCities.add(c);
            }
            // A faction without cities gets no blocked entry; it is only checked for destruction.
            if (ownCities.isEmpty()) {
                CityOwnership.get(level).markDestroyedIfNeeded(level, wf, all);
                continue;
            }

            CitySites.City bestTarget = null;
            double bestAppeal = Double.NEGATIVE_INFINITY;
            int bestAttackerPower = 0, bestDefenderPower = 0;
            // Every city held by another real faction is scored, except cities that are already
            // contested.
            for (CitySites.City target : all) {
                WorldFaction targetFaction = CityOwnership.currentFaction(level, target);
                if (targetFaction == wf) continue;
                if (targetFaction.toFactionId() == FactionId.NONE) continue;
                BlockPos center = new BlockPos(target.cx(), target.flatY(), target.cz());
                double checkRadius = target.radius() + 80;
                if (sim.hasRaidMarchTo(target.cx(), target.cz(), checkRadius)
                        || RaidMarchEntity.anyFactionMarchingTo(center, checkRadius)
                        || SiegeDirector.operationNear(level, center, checkRadius) != null) {
                    continue;
                }
                double nearestOwnSq = Double.MAX_VALUE;
                int attackerPower = 0;
                double regionalRangeSq = REGIONAL_RANGE * REGIONAL_RANGE;
                for (CitySites.City oc : ownCities) {
                    double dx = target.cx() - oc.cx();
                    double dz = target.cz() - oc.cz();
                    double dSq = dx * dx + dz * dz;
                    nearestOwnSq = Math.min(nearestOwnSq, dSq);
                    // nearestOwnSq covers all own cities, but attackerPower sums guard only from
                    // cities within 1500 blocks of the target. With none in range the power is 0,
                    // and the gate then fails unless the defender also has 0.
                    if (dSq <= regionalRangeSq) attackerPower += sim.reserve(oc).guard;
                }
                int defenderPower = sim.reserve(target).guard;
                int relation = fm.getRelation(fid, targetFaction.toFactionId());
                double hegemony = hegemonyBonus(targetFaction, totalGuardByFaction, avgGuard);
                double appealScore = appeal(Math.sqrt(nearestOwnSq), attackerPower, defenderPower,
                        relation, target.radius(), wf.aggression, hegemony)
                        * politicsMult(level, pacts, wf, target, targetFaction);
                // The strict comparison keeps the earlier city when scores tie, following
                // CitySites order.
                if (appealScore > bestAppeal) {
                    bestAppeal = appealScore;
                    bestTarget = target;
                    bestAttackerPower = attackerPower;
                    bestDefenderPower = defenderPower;
                }
            }
            if (bestTarget == null) {
                blocked.put(wf.displayName, "нет достижимых целей");
                continue;
            }

            // Required power margin over the defender; more aggressive factions accept a thinner one.
            double gate = Math.min(1.6,
                    Math.max(1.26, 1.3 - (wf.aggression - 1.0) * 0.1));
            if (bestAttackerPower < bestDefenderPower * gate) {
                blocked.put(wf.displayName, String.format(java.util.Locale.ROOT,
                        "силы не те: %d против %d (нужно ×%.2f)", bestAttackerPower, bestDefenderPower, gate));
                continue;
            }

            // Example: attacker 90 against defender 30 is capture intent and requests min(90, 90)
            // = 90. Attacker 50 against 30 passes the gate (39) and requests min(50, 60) = 50.
            // Attacker 12 against 5 requests min(12, 20) = 12, since the request never exceeds
            // attackerPower.
            boolean captureIntent = bestAttackerPower >= bestDefenderPower * 3;
            int totalRequested = captureIntent
                    ? Math.min(bestAttackerPower, Math.max(20, bestDefenderPower * 3))
                    : Math.min(bestAttackerPower, Math.max(20, bestDefenderPower * 2));
            // The candidate carries the best appeal score and the idle time; WarPlanner weighs
            // these against the cooldown when picking.
            candidates.add(new WarPlanner.Candidate(wf.name(), PatrolSim.key(bestTarget), bestAppeal, idle));
            plans.put(wf.name(), new Plan(wf, bestTarget, totalRequested, captureIntent));
        }

        return new Collected(candidates, plans, blocked);
    }

    /**
     * troops is the requested count; dispatchRaid may send fewer, and it drops capture for targets
     * that are not towns.
     */
    public record Plan(WorldFaction faction, CitySites.City target, int troops, boolean capture) {}
}
