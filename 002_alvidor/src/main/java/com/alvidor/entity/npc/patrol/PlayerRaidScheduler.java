package com.alvidor.entity.npc.patrol;

import com.alvidor.AlviDor;
import com.alvidor.alife.WorldSim;
import com.alvidor.city.WorldThreatData;
import com.alvidor.city.WorldThreatDirector;
import com.alvidor.factions.CityInheritance;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.factions.FallenCityData;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.polity.PolityRef;
import com.alvidor.territory.SettlementTier;
import com.alvidor.territory.Territories;
import com.alvidor.territory.TerritoryData;
import com.alvidor.war.OfflineRule;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * When a player's settlement is strong enough, the world hits back: a weekly raid
 * (with jitter) from the most hostile faction holding a city marches on the player's
 * flag beacon. A coalition against the player sends rolling waves instead. Fallen
 * cities are raided weekly as well.
 */
public final class PlayerRaidScheduler {

    /** A week in ticks. */
    public static final long WEEK_TICKS = 168000L;
    /**
     * Two days in ticks, so a weekly raid lands between five and nine days out.
     */
    private static final long JITTER_TICKS = 48000L;
    /**
     * The fallen-city raid size is drawn uniformly from RAID_MIN to RAID_MAX, both ends included.
     */
    private static final int RAID_MIN = 6;
    private static final int RAID_MAX = 14;
    /** Reputation below this toward the holder counts as hostile. */
    private static final int HOSTILE_THRESHOLD = -25;

    private PlayerRaidScheduler() {}

    /** At most this many active (not yet withdrawing) world raids sit on players at once. */
    static final int PLAYER_LANE_MAX = 4;

    /** Gap between two coalition waves. */
    static final long COALITION_GAP = 48000L;
    /** The first coalition wave comes this soon (~5 min). */
    static final long COALITION_FIRST = 6000L;
    /** COALITION_MIN_TROOPS - an allied siege force is bigger than raid noise. */
    static final int COALITION_MIN = 20;
    /**
     * Coalition troops are the target's strength plus COALITION_MIN / 2, clamped to this range.
     * For example, strength 5 gives 20, strength 30 gives 40, and strength 70 gives 60.
     */
    static final int COALITION_MAX = 60;

    /** Number of active (not yet withdrawing) world raids targeting players. */
    static int activeOnPlayers(ServerLevel level) {
        int n = 0;
        for (com.alvidor.war.Campaign c
                : com.alvidor.war.CampaignData.get(level).all()) {
            // Only world campaigns count here (no owner), of kind RAID, aimed at a player, and
            // still short of WITHDRAW. Withdrawing raids free their slot.
            if (c.owner == null
                    && c.kind == com.alvidor.war.Campaign.Kind.RAID
                    && c.target.player() != null
                    && c.stage().ordinal()
                    < com.alvidor.war.Stage.WITHDRAW.ordinal()) n++;
        }
        return n;
    }

    /** Settlement strength = headcount of the leader and members + the stock in the reserve. */
    public static int strengthOf(ServerLevel level, UUID root) {
        PlayerFactionData pf = PlayerFactionData.get(level);
        // A LinkedHashSet, so the leader is counted once even if membersOf also lists it.
        java.util.Set<UUID> crew = new java.util.LinkedHashSet<>(pf.membersOf(root));
        crew.add(root);
        int n = 0;
        for (UUID u : crew) n += SettlementTier.headcountOf(level, u);
        String key = com.alvidor.polity.Polity.storeKey(level,
                com.alvidor.polity.Polity.of(level, root));
        // The reserve is looked up by the polity store key, not by the leader's UUID.
        return n + com.alvidor.reserve.ReserveBook.get(level).count(key);
    }

    /** The active (not yet expired) coalition against <code>root</code>, or null. */
    @Nullable
    static WorldThreatData.Pact coalitionAgainst(ServerLevel level, UUID root) {
        String key = WorldThreatData.playerKey(root);
        for (WorldThreatData.Pact p : WorldThreatData.get(level)
                .activePacts(level.m_46468_() / 24000L)) {
            if (p.against().equals(key)) return p;
        }
        return null;
    }

    /** Rotation of the coalition: the next active member holding a city on the map and
     *  without a treaty with the player, picked by the wave index. null - nobody is ready. */
    @Nullable
    static WorldFaction nextCoalitionMember(ServerLevel level, WorldThreatData.Pact pact,
                                            UUID root, List<CitySites.City> all,
                                            long now) {
        java.util.EnumSet<WorldFaction> landed = java.util.EnumSet.noneOf(WorldFaction.class);
        // Every current owner is collected here, including ones with no FactionId; the NONE check
        // below removes those.
        for (CitySites.City c : all) landed.add(CityOwnership.currentFaction(level, c));
        PolityRef me = com.alvidor.polity.Polity.of(level, root);
        List<WorldFaction> ready = new ArrayList<>();
        for (String m : pact.members()) {
            if (!WorldThreatDirector.activeMember(level, pact, m)
                    || !m.startsWith("faction:")) continue;
            WorldFaction wf;
            try {
                wf = WorldFaction.valueOf(m.substring("faction:".length()));
            } catch (IllegalArgumentException e) { continue; }
            // in the rotation - those holding a settlement and without any treaty with the player.
            if (landed.contains(wf) && wf.toFactionId() != FactionId.NONE
                    && !com.alvidor.polity.treaty.Treaties.hasAny(level,
                            PolityRef.npc(wf.toFactionId()), me)) ready.add(wf);
        }
        if (ready.isEmpty()) return null;
        // The member advances once per COALITION_GAP, in pact member order. For example, now =
        // 150000 gives wave 3; with 2 ready members that picks index 1. floorMod keeps the index
        // in range.
        return ready.get((int) Math.floorMod(now / COALITION_GAP, (long) ready.size()));
    }

    public static void tick(ServerLevel level) {
        WorldSim sim = WorldSim.get(level);
        // Runs even during a world event: an emptied city must not linger.
        pruneFallenCities(level);
        // No raids on fallen cities while a world event is active.
        if (!sim.anyWorldEventActive(level)) tickFallenCities(level, sim);
        // The lane is counted once and then incremented locally per dispatch, so the cap also
        // holds within this tick.
        int lane = activeOnPlayers(level);
        if (lane >= PLAYER_LANE_MAX) return; // already PLAYER_LANE_MAX on the way
        // Named cities of the live world map - for picking the attackers.
        com.alvidor.worldgen.KenshiBiomeSource bs =
                com.alvidor.worldgen.KenshiBiomeSource.getActiveInstance();
        // Without the active biome source there is no city map, so no player raids happen.
        if (bs == null) return;
        com.alvidor.worldgen.KenshiTerrainDensityFunction tdf =
                new com.alvidor.worldgen.KenshiTerrainDensityFunction(
                        bs.getSeedOffset(), bs.getIslandScale());
        List<CitySites.City> all = CitySites.named(level.m_7328_(), tdf);
        if (all.isEmpty()) return;
        TerritoryData td = TerritoryData.get(level);
        FactionManager fm = FactionManager.get(level);
        long now = level.m_46467_();
        PlayerFactionData pf = PlayerFactionData.get(level);
        for (ServerPlayer sp : level.m_7654_().m_6846_().m_11314_()) {
            if (lane >= PLAYER_LANE_MAX) break; // PLAYER_LANE_MAX active - enough
            // Players in creative or spectator mode are never raided and keep their due tick.
            if (sp.m_7500_() || sp.m_5833_()) continue;
            BlockPos beacon = td.beaconOf(sp.m_20148_());
            if (beacon == null) continue; // no beacon - nothing to raid
            // The leader's UUID keys strength and the coalition, but the due tick stays per
            // player.
            UUID root = pf.leaderOf(sp.m_20148_()); // the crew: leader + members
            WorldThreatData.Pact pact = coalitionAgainst(level, root);
            long due = sim.playerRaidDueTick(sp.m_20148_());
            // COALITION: first wave soon (COALITION_FIRST), then gaps of COALITION_GAP.
            // Outside a pact - a weekly raid.
            if (due < 0L) {
                // An unscheduled player is only scheduled on this tick, never raided on the same
                // tick.
                sim.setPlayerRaidDueTick(sp.m_20148_(),
                        now + (pact != null ? COALITION_FIRST
                                : nextInterval(sp.m_20148_(), now)));
                continue;
            }
            // Under a coalition, a far-off weekly raid is pulled in to the first wave.
            if (pact != null && due - now > COALITION_GAP) {
                due = now + COALITION_FIRST;
                sim.setPlayerRaidDueTick(sp.m_20148_(), due);
            }
            if (now < due) continue;
            // Coalition wave; if none is sent, fall through to a regular raid, unless a refused
            // wave has already set its short retry.
            if (pact != null && coalitionWave(level, sim, sp, root, pact, beacon, all, td, now)) {
                lane++;
                continue;
            }
            if (pact != null && sim.playerRaidDueTick(sp.m_20148_()) > now) continue;
            int people = strengthOf(level, root);
            SettlementTier tier = SettlementTier.of(people);
            if (!tier.worthAttacking()) {
                // WEEK_TICKS / 7 is one day (24000 ticks).
                sim.setPlayerRaidDueTick(sp.m_20148_(), now + WEEK_TICKS / 7); // retry in a day - strength grows
                continue;
            }
            // The angriest faction holding a city - the lowest rep toward this player.
            // A faction with any treaty with the player does not raid.
            WorldFaction attacker = angriestFaction(fm, sp, level, all);
            // A faction with a treaty is not replaced by the next-angriest one; the whole raid
            // waits a day.
            if (attacker != null && com.alvidor.polity.treaty.Treaties.hasAny(level,
                    PolityRef.npc(attacker.toFactionId()),
                    com.alvidor.polity.Polity.of(sp))) attacker = null;
            if (attacker == null) { sim.setPlayerRaidDueTick(sp.m_20148_(), now + WEEK_TICKS / 7); continue; }
            // The flag beacon is treated as a city target, named after the player's city or the player.
            int radius = Math.max(24, Territories.beaconRadius(level, sp.m_20148_()));
            String name = td.cityNameOf(sp.m_20148_());
            if (name == null || name.isBlank()) name = sp.m_36316_().getName();
            // Coordinates go in as x, z, then y, the same order used for fallen cities below.
            CitySites.City target = new CitySites.City(name,
                    beacon.m_123341_(), beacon.m_123343_(), beacon.m_123342_(),
                    radius, radius, true, WorldFaction.WILDERNESS);
            int troops = tier.raidTroops(people);
            // Offline rule: no march on this player right now.
            if (!OfflineRule.npcMayMarchOn(level, sp.m_20148_())) continue;
            FactionWarEngine.Dispatch d = FactionWarEngine.dispatchRaid(level, attacker, target, troops, false, sp.m_20148_());
            // Only a sent raid counts as an act of war.
            if (d.result == FactionWarEngine.DispatchResult.OK) {
                // Treaties.onWar runs only for a dispatched raid, so a refused dispatch does not
                // break treaties.
                com.alvidor.polity.treaty.Treaties.onWar(level,
                        PolityRef.npc(attacker.toFactionId()),
                        com.alvidor.polity.Polity.of(sp), beacon);
            }
            if (d.result != FactionWarEngine.DispatchResult.OK) {
                // Not sent - try again in a day.
                sim.setPlayerRaidDueTick(sp.m_20148_(), now + WEEK_TICKS / 7);
                continue;
            }
            // Only a sent raid takes a lane slot and earns a full weekly interval.
            lane++;
            sim.setPlayerRaidDueTick(sp.m_20148_(), now + nextInterval(sp.m_20148_(), now));
            AlviDor.LOGGER.info("[PlayerRaid] {} отправили {} бойцов на базу игрока {} ({},{})",
                    attacker.name(), d.troopsSent, sp.m_36316_().getName(),
                    beacon.m_123341_(), beacon.m_123343_());
            sp.m_213846_(Component.m_237110_("alvidor.msg.playerraid.incoming",
                    attacker.displayName).m_130940_(ChatFormatting.RED));
            com.alvidor.network.ScreenAlertPacket.sendTo(sp,
                    Component.m_237110_("alvidor.hud.alert.raid_incoming",
                            attacker.displayName).getString());
        }
    }

    /** One coalition wave from the next pact member in rotation. */
    private static boolean coalitionWave(ServerLevel level, WorldSim sim,
                                         ServerPlayer sp, UUID root, WorldThreatData.Pact pact,
                                         BlockPos beacon, List<CitySites.City> all,
                                         TerritoryData td, long now) {
        int people = strengthOf(level, root);
        // Strength is checked before picking a member, so a weak settlement falls through and gets
        // the daily retry from the regular path.
        if (!SettlementTier.of(people).worthAttacking()) return false;
        WorldFaction attacker = nextCoalitionMember(level, pact, root, all, now);
        if (attacker == null) return false;
        // Offline rule: the coalition force waits.
        if (!OfflineRule.npcMayMarchOn(level, sp.m_20148_())) return false;
        // The flag beacon is treated as a city target.
        int radius = Math.max(24, Territories.beaconRadius(level, sp.m_20148_()));
        String name = td.cityNameOf(sp.m_20148_());
        if (name == null || name.isBlank()) name = sp.m_36316_().getName();
        CitySites.City target = new CitySites.City(name,
                beacon.m_123341_(), beacon.m_123343_(), beacon.m_123342_(),
                radius, radius, true, WorldFaction.WILDERNESS);
        // Troops scale with the target's strength, clamped to the coalition range.
        int troops = Math.max(COALITION_MIN,
                Math.min(COALITION_MAX, strengthOf(level, root) + COALITION_MIN / 2));
        FactionWarEngine.Dispatch d = FactionWarEngine.dispatchRaid(level, attacker,
                target, troops, false, sp.m_20148_());
        // A refused wave retries after COALITION_FIRST, not a day, while the pact lasts.
        if (d.result != FactionWarEngine.DispatchResult.OK) {
            // Not sent - try again soon.
            sim.setPlayerRaidDueTick(sp.m_20148_(), now + COALITION_FIRST);
            return false;
        }
        sim.setPlayerRaidDueTick(sp.m_20148_(), now + COALITION_GAP);
        com.alvidor.polity.treaty.Treaties.onWar(level,
                PolityRef.npc(attacker.toFactionId()),
                com.alvidor.polity.Polity.of(sp), beacon);
        AlviDor.LOGGER.info(
                "[PlayerRaid] коалиция: {} отправили {} бойцов на базу {} ({},{})",
                attacker.name(), d.troopsSent, sp.m_36316_().getName(),
                beacon.m_123341_(), beacon.m_123343_());
        com.alvidor.diag.EventJournal.write("world",
                "коалиция: " + attacker.name() + " идут на базу " + name
                + " (" + d.troopsSent + " бойцов)");
        net.minecraft.network.chat.MutableComponent msg = Component.m_237110_(
                "alvidor.msg.playerraid.coalition",
                attacker.displayName, d.troopsSent).m_130940_(ChatFormatting.RED);
        // The whole crew is told through notifyMembers; the alert packet goes only to the targeted
        // player.
        com.alvidor.polity.treaty.Treaties.notifyMembers(level, root, msg, 2);
        com.alvidor.network.ScreenAlertPacket.sendTo(sp,
                Component.m_237110_("alvidor.hud.alert.raid_incoming",
                        attacker.displayName).getString());
        return true;
    }

    /** Extinguishes fallen cities whose ghost no longer holds a beacon. */
    private static void pruneFallenCities(ServerLevel level) {
        FallenCityData reg = FallenCityData.get(level);
        if (reg.all().isEmpty()) return;
        TerritoryData td = TerritoryData.get(level);
        // This loops over a copy, because extinguishing may change the registry.
        for (FallenCityData.Fallen f : new ArrayList<>(reg.all())) {
            if (td.beaconOf(f.ghost()) == null) {
                CityInheritance.extinguish(level, f,
                        "территории не осталось");
            }
        }
    }

    /** Weekly raids from the most hostile faction on fallen cities. */
    private static void tickFallenCities(ServerLevel level, WorldSim sim) {
        FallenCityData reg = FallenCityData.get(level);
        if (reg.all().isEmpty()) return;
        com.alvidor.worldgen.KenshiBiomeSource bs =
                com.alvidor.worldgen.KenshiBiomeSource.getActiveInstance();
        if (bs == null) return;
        com.alvidor.worldgen.KenshiTerrainDensityFunction tdf =
                new com.alvidor.worldgen.KenshiTerrainDensityFunction(
                        bs.getSeedOffset(), bs.getIslandScale());
        List<CitySites.City> all = CitySites.named(level.m_7328_(), tdf);
        if (all.isEmpty()) return;
        FactionManager fm = FactionManager.get(level);
        long now = level.m_46467_();
        for (FallenCityData.Fallen f : reg.all()) {
            // A fallen city's ghost UUID keys the same due-tick store as players.
            long due = sim.playerRaidDueTick(f.ghost());
            // A newly fallen city is first raided a week later, with no jitter.
            if (due < 0L) { sim.setPlayerRaidDueTick(f.ghost(), now + WEEK_TICKS); continue; } // first raid a week out
            if (now < due) continue;
            // Unlike the player path, there is no treaty check and no lane cap for fallen cities.
            WorldFaction attacker = angriestToward(fm, f.ghost(), level, all);
            if (attacker == null) { sim.setPlayerRaidDueTick(f.ghost(), now + WEEK_TICKS / 7); continue; }
            CitySites.City target = new CitySites.City(f.name(),
                    f.center().m_123341_(), f.center().m_123343_(), f.center().m_123342_(),
                    Math.max(24, f.radius()), Math.max(24, f.radius()),
                    true, WorldFaction.WILDERNESS);
            // Math.random() * 9 floored gives 0..8, so troops are 6..14.
            int troops = RAID_MIN
                    + (int) (Math.random() * (RAID_MAX
                    - RAID_MIN + 1));
            FactionWarEngine.Dispatch d = FactionWarEngine.dispatchRaid(level, attacker,
                    target, troops, false, f.ghost());
            // A sent raid waits a week and a refused one retries in a day.
            sim.setPlayerRaidDueTick(f.ghost(), now + (d.result
                    == FactionWarEngine.DispatchResult.OK ? WEEK_TICKS : WEEK_TICKS / 7));
            if (d.result == FactionWarEngine.DispatchResult.OK) {
                AlviDor.LOGGER.info("[PlayerRaid] {} идут на павший город {} ({} бойцов)",
                        attacker.name(), f.name(), d.troopsSent);
            }
        }
    }

    /** The faction holding a city with the lowest rep toward the holder, below the
     *  hostility threshold. null - nobody is below it. */
    @Nullable
    private static WorldFaction angriestToward(FactionManager fm, UUID holder,
                                               ServerLevel level, List<CitySites.City> all) {
        return angriestToward(fm, holder, level, all, HOSTILE_THRESHOLD);
    }

    /** The most hostile of those holding the map toward the holder (the player - or a fallen
     *  city ghost). Prefers those below the threshold, otherwise the most hostile of the rest. */
    @Nullable
    public static WorldFaction mostHostile(ServerLevel level, UUID holder, List<CitySites.City> all) {
        FactionManager fm = FactionManager.get(level);
        WorldFaction w = angriestToward(fm, holder, level, all, HOSTILE_THRESHOLD);
        // With Integer.MAX_VALUE every landed faction qualifies, so this yields null only when no
        // city has an owner with a FactionId.
        return w != null ? w : angriestToward(fm, holder, level, all, Integer.MAX_VALUE);
    }

    @Nullable
    private static WorldFaction angriestToward(FactionManager fm, UUID holder,
                                               ServerLevel level, List<CitySites.City> all, int below) {
        java.util.EnumSet<WorldFaction> landed = java.util.EnumSet.noneOf(WorldFaction.class);
        for (CitySites.City c : all) {
            // The current owner of each city; unowned cities are skipped.
            WorldFaction owner = CityOwnership.currentFaction(level, c);
            if (owner.toFactionId() != FactionId.NONE) landed.add(owner);
        }
        WorldFaction worst = null;
        // Comparison is strict: a rep equal to the limit does not qualify, and on ties the
        // earliest faction in enum order wins.
        int worstRep = below;
        for (WorldFaction wf : landed) {
            int rep = fm.getPlayerReputation(holder, wf.toFactionId());
            if (rep < worstRep) { worstRep = rep; worst = wf; }
        }
        return worst;
    }

    /** The weekly interval with a random jitter of up to JITTER_TICKS either way, at least
     *  a day. player and now are unused. */
    private static long nextInterval(UUID player, long now) {
        long jitter = (long) ((Math.random() * 2.0 - 1.0) * JITTER_TICKS);
        // Jitter spans -48000..+48000, so the result is 120000..216000 ticks. The one-day floor
        // only guards against JITTER_TICKS being raised.
        return Math.max(WEEK_TICKS / 7, WEEK_TICKS + jitter);
    }

    /** angriestToward for the player's UUID. */
    private static WorldFaction angriestFaction(FactionManager fm, ServerPlayer sp,
                                                ServerLevel level, List<CitySites.City> all) {
        return angriestToward(fm, sp.m_20148_(), level, all);
    }
}
