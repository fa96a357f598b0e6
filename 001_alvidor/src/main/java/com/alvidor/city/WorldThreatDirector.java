/*
 * Runs the daily coalition logic. snapshot groups every town by its holder: a player when
 * CityOwnership reports one, otherwise the current faction. For each holder it counts towns and
 * PatrolSim guard totals, then scores the holder with Threat.of against the averages and its
 * capture ages. dailyTick takes the highest-scoring holder. If Threat.hegemon accepts that score
 * and no pact already targets the holder, it asks Threat.coalition to pick faction members, then
 * stores a PACT_DAYS pact in WorldThreatData and logs it. activeMember and inPactAgainstPlayer let
 * other code query pacts, re-checking reputation on every call.
 */
package com.alvidor.city;

import com.alvidor.AlviDor;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.entity.npc.patrol.WorldEventLog;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.steelring.SteelRing;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;

/**
 * Дневной тик угроз: оценивает угрозу каждого хозяина городов
 * ({@link Threat}) и, если лидер стал гегемоном, собирает против него
 * коалицию из фракций.
 */
public final class WorldThreatDirector {

    /** Срок пакта в днях. */
    public static final long PACT_DAYS = 14;
    /** Репутация у игрока, начиная с которой фракция не участвует в пакте против него. */
    public static final int ALLY_REPUTATION = 20;

    private WorldThreatDirector() {}

    /** Участвует ли член пакта в нём сейчас. */
    public static boolean activeMember(ServerLevel level, WorldThreatData.Pact p, String memberKey) {
        if (!p.members().contains(memberKey)) return false;
        if (!p.against().startsWith("player:")) return true; // против фракции члены активны всегда
        UUID leader = UUID.fromString(p.against().substring("player:".length()));
        // Reputation is read on every call, so a faction whose standing with the player reaches
        // ALLY_REPUTATION stops counting as active while the stored pact stays unchanged.
        return FactionManager.get(level).getPlayerReputation(leader, fidOf(level, memberKey)) < ALLY_REPUTATION;
    }

    /** Состоит ли фракция {@code fid} в действующем пакте против игрока {@code leader}. */
    public static boolean inPactAgainstPlayer(ServerLevel level, UUID leader, FactionId fid) {
        String against = WorldThreatData.playerKey(leader);
        String me = WorldThreatData.factionKey(WorldFaction.homeOf(fid));
        // The day index uses the same division by 24000 as snapshot. activePacts also prunes
        // expired pacts as a side effect.
        for (WorldThreatData.Pact p : WorldThreatData.get(level).activePacts(level.m_46468_() / 24000L))
            if (p.against().equals(against) && activeMember(level, p, me)) return true;
        return false;
    }

    /** Угроза хозяина городов. */
    public record Subject(String key, String displayName, int settlements, int garrison, double threat) { }

    /** Угроза всех хозяев городов по убыванию; пусто, если источник биомов не активен. */
    public static List<Subject> snapshot(ServerLevel level) {
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        // Without an active biome source no towns are listed, and dailyTick then does nothing.
        if (bs == null) return List.of();
        KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        PatrolSim sim = PatrolSim.get(level);
        // Insertion order records holders in the order first seen, and the stable sort below keeps
        // that order among equal threats.
        Map<String, int[]> counts = new LinkedHashMap<>();
        Map<String, String> names = new HashMap<>();
        for (CitySites.City c : CitySites.named(level.m_7328_(), tdf)) {
            // Only entries with town() true count toward settlements and garrison.
            if (!c.town()) continue;
            // A player holder takes precedence, and the faction is consulted only when no player
            // is reported.
            UUID holder = CityOwnership.playerHolderOf(level, c);
            String key;
            String name;
            if (holder != null) {
                key = WorldThreatData.playerKey(holder);
                name = PlayerFactionData.get(level).nameOf(holder);
            } else {
                WorldFaction f = CityOwnership.currentFaction(level, c);
                key = WorldThreatData.factionKey(f);
                name = f.displayName;
            }
            names.put(key, name);
            // acc[0] is the town count and acc[1] the summed guard reserve of those towns.
            int[] acc = counts.computeIfAbsent(key, k -> new int[2]);
            acc[0]++;
            acc[1] += sim.reserve(c).guard;
        }
        if (counts.isEmpty()) return List.of();

        // Averages are per holder, not per town: holders with 5, 2 and 2 towns give avgSettlements
        // 3.
        double avgSettlements = 0, avgGarrison = 0;
        for (int[] v : counts.values()) {
            avgSettlements += v[0];
            avgGarrison += v[1];
        }
        avgSettlements /= counts.size();
        avgGarrison /= counts.size();

        long today = level.m_46468_() / 24000L;
        WorldThreatData data = WorldThreatData.get(level);
        List<Subject> out = new ArrayList<>();
        for (var e : counts.entrySet()) {
            double t = Threat.of(e.getValue()[0], e.getValue()[1], avgSettlements, avgGarrison,
                    data.captureAges(e.getKey(), today));
            out.add(new Subject(e.getKey(), names.getOrDefault(e.getKey(), e.getKey()),
                    e.getValue()[0], e.getValue()[1], t));
        }
        // Sorted by descending threat, so index 0 is the strongest holder.
        out.sort((a, b) -> Double.compare(b.threat(), a.threat()));
        return out;
    }

    /** Дневной тик: если лидер угрозы — гегемон без пакта против него, собирает коалицию. */
    public static void dailyTick(ServerLevel level, long day) {
        List<Subject> subjects = snapshot(level);
        if (subjects.isEmpty()) return;
        // при активном SteelRing CAT_LON не учитывается
        boolean roofDynasty = SteelRing.active(level);
        // With SteelRing active, CAT_LON is removed before the top holder is chosen, so the next
        // holder can become the target.
        if (roofDynasty) subjects.removeIf(s -> s.key().equals(WorldThreatData.factionKey(WorldFaction.CAT_LON)));
        if (subjects.isEmpty()) return;

        Subject top = subjects.get(0);
        // Only the top holder is tested. If it is not a hegemon, no pact forms at all, not even
        // against the holders below it.
        if (!Threat.hegemon(top.threat())) return;
        WorldThreatData data = WorldThreatData.get(level);
        // Only one pact per target at a time, checked against the passed day rather than one
        // recomputed from the level.
        if (data.hasPactAgainst(top.key(), day)) return;

        FactionManager fm = FactionManager.get(level);
        FactionId hegemonFid = fidOf(level, top.key());
        List<Subject> candidates = new ArrayList<>();
        // Only factions holding at least one town can join. Players never become members, and the
        // target itself is excluded.
        for (Subject s : subjects)
            if (!s.key().equals(top.key()) && s.key().startsWith("faction:")) candidates.add(s);
        // против игрока участвуют фракции с репутацией ниже ALLY_REPUTATION,
        // против фракции — враждебные ей
        Predicate<Subject> againstHegemon;
        // Against a player, each faction's membership depends on its reputation with that player.
        // Against a faction, it depends on hostility to that faction.
        if (top.key().startsWith("player:")) {
            UUID leader = UUID.fromString(top.key().substring("player:".length()));
            againstHegemon = s -> fm.getPlayerReputation(leader, fidOf(level, s.key())) < ALLY_REPUTATION;
        } else {
            againstHegemon = s -> fm.areHostile(fidOf(level, s.key()), hegemonFid);
        }
        // Threat.coalition receives the candidates, the per-candidate test and a pairwise
        // hostility test between candidates. An empty result means no pact is recorded.
        List<Subject> pact = Threat.coalition(candidates,
                againstHegemon::test,
                (a, b) -> fm.areHostile(fidOf(level, a.key()), fidOf(level, b.key())));
        if (pact.isEmpty()) return;

        List<String> members = new ArrayList<>();
        StringBuilder names = new StringBuilder();
        for (Subject s : pact) {
            members.add(s.key());
            if (names.length() > 0) names.append(", ");
            names.append(s.displayName());
        }
        // The pact runs until day + 14, and activePacts drops it once today reaches that value.
        WorldThreatData.Pact result = new WorldThreatData.Pact(top.key(), members, day + PACT_DAYS);
        data.addPact(result);
        // The event carries the target's display name and the comma-joined member names as its two
        // arguments.
        WorldEventLog.get(level).add(level, level.m_46467_(), "alvidor.event.coalition.formed",
                top.displayName(), names.toString());
        AlviDor.LOGGER.info("[THREAT] против {} собрана коалиция: {}", top.displayName(), names);
    }

    /** Ключ субъекта → FactionId. */
    private static FactionId fidOf(ServerLevel level, String key) {
        // Every player key maps to FactionId.PLAYER, whatever its UUID.
        if (key.startsWith("player:")) return FactionId.PLAYER;
        try {
            // valueOf throws IllegalArgumentException for a name with no matching constant, and
            // that exception is caught and mapped to NONE.
            return WorldFaction.valueOf(key.substring("faction:".length())).toFactionId();
        } catch (IllegalArgumentException e) {
            return FactionId.NONE; // неизвестная фракция
        }
    }
}
