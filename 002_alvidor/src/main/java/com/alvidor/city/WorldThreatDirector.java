/*
 * Ranks each town holder, whether faction or player leader, by a threat score, and once a day
 * forms a coalition of factions against the top subject when it counts as a hegemon. snapshot
 * gathers town counts and garrisons from city ownership and the settlement simulation, adds half
 * of each player leader's army strength, and scores every subject with Threat using capture ages
 * from WorldThreatData. dailyTick takes the top score, picks factions willing to oppose it, stores
 * the pact, ends their treaties with a player hegemon and logs the event. Subjects travel as
 * string keys, turned back into faction ids by fidOf.
 */
package com.alvidor.city;

import com.alvidor.AlviDor;
import com.alvidor.alife.WorldSim;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.PlayerRaidScheduler;
import com.alvidor.entity.npc.patrol.WorldEventLog;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.polity.Polity;
import com.alvidor.polity.PolityRef;
import com.alvidor.polity.treaty.Treaties;
import com.alvidor.polity.treaty.Treaty;
import com.alvidor.steelring.SteelRing;
import com.alvidor.territory.TerritoryData;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;

/** Оценка угрозы сторон мира и ежедневное формирование коалиций против гегемона. */
public final class WorldThreatDirector {

    /**
     * Length of a pact in days, matching the fourteen-day window that WorldThreatData keeps.
     */
    public static final long PACT_DAYS = 14L;

    private WorldThreatDirector() {}

    /** Участник пакта против игрока остаётся в строю, пока не защищён союзом
     *  с игроком и его репутация у игрока ниже {@link #ALLY_REPUTATION}. */
    public static boolean activeMember(ServerLevel level, WorldThreatData.Pact p, String memberKey) {
        // Non-members never count; a pact against a faction keeps every listed member with no
        // further check.
        if (!p.members().contains(memberKey)) return false;
        if (!p.against().startsWith("player:")) return true;
        // The leader UUID is the text after the player prefix, as written by
        // WorldThreatData.playerKey.
        UUID leader = UUID.fromString(p.against().substring("player:".length()));
        if (shielded(level, leader, memberKey)) return false;
        // Example: reputation 19 keeps the member in the pact, while 20 or more takes it out.
        return FactionManager.get(level)
                .getPlayerReputation(leader, fidOf(level, memberKey))
                < ALLY_REPUTATION;
    }

    /** Репутация, начиная с которой фракция не выступает против игрока. */
    public static final int ALLY_REPUTATION = 20;

    /**
     * One ranked side: its key, shown name, number of towns held, summed garrison plus any added
     * army strength, and threat score.
     */
    public record Subject(String key, String displayName, int settlements, int garrison, double threat) {}

    /**
     * Считает города и гарнизоны по владельцам — фракциям и игрокам.
     * Игрокам добавляется половина силы их армии. Результат отсортирован
     * по убыванию угрозы.
     */
    /** Минимальная армия, с которой игрок без городов попадает в снимок. */
    static final int ARMY_NOTICE = 10;

    public static List<Subject> snapshot(ServerLevel level) {
        KenshiBiomeSource biome = KenshiBiomeSource.getActiveInstance();
        // Without an active biome source no city sites can be laid out, so the snapshot is empty.
        if (biome == null) return List.of();
        // Built from the biome's seed offset and island scale so that CitySites can locate the
        // named city sites.
        KenshiTerrainDensityFunction density =
                new KenshiTerrainDensityFunction(biome.getSeedOffset(), biome.getIslandScale());
        WorldSim sim = WorldSim.get(level);

        // ключ стороны → [поселений, гарнизон]
        Map<String, int[]> acc = new LinkedHashMap<>();
        Map<String, String> names = new HashMap<>();
        // Each town is credited to its player holder if one exists, otherwise to the faction that
        // currently owns it.
        for (CitySites.City c : CitySites.named(level.m_7328_(), density)) {
            if (!c.town()) continue; // деревни не учитываются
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
            // Slot 0 counts towns and slot 1 sums the settlement guard.
            int[] a = acc.computeIfAbsent(key, k -> new int[2]);
            a[0]++;
            a[1] += sim.settlement(c).guard;
        }
        if (acc.isEmpty()) return List.of();

        // Средние по сторонам, владеющим городами.
        double avgS = 0;
        double avgG = 0;
        // Averages cover only town holders and are taken before army strength is added; example:
        // holders with 3 towns and 40 guards and with 1 town and 10 guards give averages 2 and 25.
        for (int[] v : acc.values()) {
            avgS += v[0];
            avgG += v[1];
        }
        avgS /= acc.size();
        avgG /= acc.size();
        PlayerFactionData factions = PlayerFactionData.get(level);
        // Лидеры всех владельцев маяков; половина силы их армии идёт в гарнизон.
        Set<UUID> roots = new LinkedHashSet<>();
        // Beacon owners are mapped to their leaders and the set drops duplicates, so a leader with
        // several members is counted once.
        for (UUID owner : TerritoryData.get(level).beaconOwners()) {
            roots.add(factions.leaderOf(owner));
        }
        for (UUID root : roots) {
            int strength = PlayerRaidScheduler.strengthOf(level, root) / 2;
            String key = WorldThreatData.playerKey(root);
            int[] into = acc.get(key);
            // A leader who already holds towns gets the strength added to the garrison instead of
            // a new entry.
            if (into != null) {
                into[1] += strength;
                continue;
            }
            // Игрок без городов учитывается только с заметной армией.
            if (strength < ARMY_NOTICE) continue;
            acc.put(key, new int[] {0, strength});
            names.put(key, factions.nameOf(root));
        }

        // Dividing by 24000 ticks per day turns world time into a day count.
        long days = level.m_46468_() / 24000L;
        WorldThreatData data = WorldThreatData.get(level);
        List<Subject> out = new ArrayList<>();
        for (var e : acc.entrySet()) {
            double t = Threat.of(e.getValue()[0], e.getValue()[1], avgS, avgG,
                    data.captureAges(e.getKey(), days));
            out.add(new Subject(e.getKey(), names.getOrDefault(e.getKey(), e.getKey()),
                    e.getValue()[0], e.getValue()[1], t));
        }
        // Highest threat comes first; List.sort is stable, so equal scores keep their order of
        // first appearance.
        out.sort((a, b) -> Double.compare(b.threat(), a.threat()));
        return out;
    }

    /** Суточный тик угрозы: при появлении гегемона собирает против него коалицию. */
    public static void dailyTick(ServerLevel level, long days) {
        List<Subject> snap = snapshot(level);
        if (snap.isEmpty()) return;
        // При активном Стальном кольце Кат Лон исключается из расчёта.
        if (SteelRing.active(level)) {
            // Removing this faction can move another subject to the top.
            snap.removeIf(s -> s.key().equals(WorldThreatData.factionKey(WorldFaction.CAT_LON)));
        }
        if (snap.isEmpty()) return;
        Subject top = snap.get(0);
        if (!Threat.hegemon(top.threat())) return;
        WorldThreatData data = WorldThreatData.get(level);
        // Only one pact at a time is made against a subject; this lookup also drops expired pacts.
        if (data.hasPactAgainst(top.key(), days)) return;
        FactionManager mgr = FactionManager.get(level);
        FactionId hegemonFid = fidOf(level, top.key());
        // Кандидаты — все фракции, кроме самого гегемона.
        List<Subject> candidates = new ArrayList<>();
        for (Subject s : snap) {
            // Only faction keys can join, so players holding towns never enter a coalition.
            if (!s.key().equals(top.key()) && s.key().startsWith("faction:")) {
                candidates.add(s);
            }
        }
        Predicate<Subject> againstHegemon;
        // Against a player, a faction joins unless shielded by an alliance or at ALLY_REPUTATION
        // or above, the same test activeMember uses; against a faction, it must be hostile to that
        // faction.
        if (top.key().startsWith("player:")) {
            UUID hLeader = UUID.fromString(top.key().substring("player:".length()));
            againstHegemon = s -> !shielded(level, hLeader, s.key())
                    && mgr.getPlayerReputation(hLeader, fidOf(level, s.key()))
                            < ALLY_REPUTATION;
        } else {
            againstHegemon = s -> mgr.areHostile(fidOf(level, s.key()), hegemonFid);
        }
        // Threat.coalition receives the candidates, the joining test and a pairwise hostility test
        // between two candidates.
        List<Subject> coalition = Threat.coalition(candidates, againstHegemon::test,
                (a, b) -> mgr.areHostile(fidOf(level, a.key()), fidOf(level, b.key())));
        if (coalition.isEmpty()) return;
        List<String> members = new ArrayList<>();
        StringBuilder who = new StringBuilder();
        for (Subject s : coalition) {
            members.add(s.key());
            if (who.length() > 0) who.append(", ");
            who.append(s.displayName());
        }
        // The pact ends fourteen days on, the most activePacts keeps, so it survives on the day it
        // is made.
        data.addPact(new WorldThreatData.Pact(top.key(), members, days + 14));
        // Участники коалиции разрывают договоры с игроком-гегемоном.
        if (top.key().startsWith("player:")) {
            PolityRef hegemon = Polity.of(level,
                    UUID.fromString(top.key().substring("player:".length())));
            for (Subject s : coalition) {
                FactionId f = fidOf(level, s.key());
                // Faction keys with an unknown name map to NONE and have no treaty to end.
                if (f != FactionId.NONE
                        && f != FactionId.PLAYER) {
                    Treaties.endByCoalition(level, hegemon, f);
                }
            }
        }
        // The event carries the hegemon's name and the comma-separated list of member names.
        WorldEventLog.get(level).add(level, level.m_46467_(), WorldEventLog.Scope.WORLD,
                "alvidor.event.coalition.formed", top.displayName(), who.toString());
        AlviDor.LOGGER.info("[THREAT] против {} собрана коалиция: {}", top.displayName(), who);
    }

    /** Защищена ли фракция участника действующим союзом с полити лидера игроков. */
    private static boolean shielded(ServerLevel level, UUID leader, String key) {
        // NONE and PLAYER ids are never shielded, so only a named faction can be.
        FactionId f = fidOf(level, key);
        if (f == FactionId.NONE
                || f == FactionId.PLAYER) return false;
        PolityRef subject = Polity.of(level, leader);
        // Looks up the treaty currently in force between the leader's polity and the faction's NPC
        // polity; any type other than alliance gives no shield.
        Treaty t = Treaties.live(level, subject,
                PolityRef.npc(f));
        return t != null && t.type == Treaty.Type.ALLIANCE;
    }

    private static FactionId fidOf(ServerLevel level, String key) {
        // Every player key maps to the single PLAYER id, whatever the leader.
        if (key.startsWith("player:")) return FactionId.PLAYER;
        try {
            // The text after the faction prefix must name a WorldFaction constant, as factionKey
            // writes it; otherwise valueOf throws and NONE is returned.
            return WorldFaction.valueOf(key.substring("faction:".length())).toFactionId();
        } catch (IllegalArgumentException ex) {
            return FactionId.NONE;
        }
    }
}
