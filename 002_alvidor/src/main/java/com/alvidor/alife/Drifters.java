package com.alvidor.alife;

import com.alvidor.alife.agent.Agent;
import com.alvidor.alife.agent.March;
import com.alvidor.alife.agent.Roster;
import com.alvidor.alife.econ.Res;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.entity.npc.patrol.WorldEventLog;
import com.alvidor.factions.FactionId;
import com.alvidor.territory.TerritoryData;
import com.alvidor.world.FrozenWorldConfig;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Free people between cities: wanderers who walk from town to village, trade
 * what they carry, steal, murder or give alms along the way, and eventually
 * found camps of their own. A drifter is a living group whose identity is a
 * Roster.
 */
public final class Drifters {
    private Drifters() {}

    /** Wanderers per continent when the world is idle. */
    static final int PER_CONTINENT = 14;
    /** How long a drifter stays in a town it has reached before it moves on,
     *  goes home or founds something. */
    static final long VISIT_TICKS = 9_000;
    /** Radius a drifter will wander for its next stop. */
    static final double TRAVEL_RANGE = 1_600;
    /** The share an army loses to deserters. */
    static final double DESERT_SHARE = 0.25;
    /** Radius around a player in which a town should be populated. */
    static final double PRESENCE_RANGE = 320;
    /** Loose drifters loitering in a town. */
    static final int TOWN_DRIFTERS = 4;
    static final int VILLAGE_DRIFTERS = 1;
    /** Guests in a town — people of another faction visiting it. */
    static final int TOWN_GUESTS = 2;
    /** Beyond this, a town is too far away to send guests. */
    public static final double GUEST_FROM = 3_000.0;
    /** Loiterers only appear this far from any player — never under their noses. */
    static final double QUIET = 85.0;
    static final int GLOBAL_CAP = 160;
    /** Living camps allowed per continent. */
    static final int CAMPS_PER_CONTINENT = 3;
    /** Wallet a wanderer needs before it tries to found a camp. */
    static final int FOUND_WALLET = 400;
    /** Kats the camp takes to seed. */
    static final int FOUND_COST = 200;
    /** Chance a well-off wanderer founds a camp after a visit. */
    static final double FOUND_CHANCE = 0.12;
    /** Chance a wanderer joins a nearby camp instead. */
    static final double JOIN_CHANCE = 0.2;
    /** A candidate spot must be at least this far beyond any city's radius. */
    static final double CAMP_CLEAR = 500;
    static final double BEACON_CLEAR = 300;
    /** …and from every other camp. */
    static final double CAMP_GAP = 400;
    /** How far a wanderer looks for a camp to join. */
    static final double JOIN_RANGE = 900;
    /** A camp holds at most this many settlers before it stops taking more. */
    static final int CAMP_MAX_PEOPLE = 10;

    /** Top the wanderers up on every continent a player is on. */
    static void director(ServerLevel level, WorldSim sim) {
        KenshiTerrainDensityFunction tdf = WorldSim.tdf();
        if (tdf == null || level.m_6907_().isEmpty()) return;
        // Seeded from game time and world seed, so the same tick in the same world makes the same
        // choices.
        Random rng = new Random(level.m_46467_() * 31L ^ level.m_7328_());
        List<CitySites.City> places = new ArrayList<>(CitySites.named(level.m_7328_(), tdf));
        places.addAll(CitySites.allVillages(level.m_7328_(), tdf));
        for (long cont : AgentSystem.playerContinents(level)) {
            int have = 0;
            // Only factionless wanderers that are not bound for a camp count toward the quota, so
            // guests and settlers do not crowd out new wanderers.
            for (Agent a : sim.agents())
                if (a.kind == Agent.Kind.DRIFTER && a.factionId == FactionId.NONE
                        && !a.destKey.startsWith(Camp.PREFIX)
                        && onContinent(a, cont)) have++;
            // The quota scales with world density. For example, at density 0.5 the target is
            // round(14 × 0.5) = 7.
            if (have >= java.lang.Math.round(PER_CONTINENT * FrozenWorldConfig.density()))
                continue;
            List<CitySites.City> here = new ArrayList<>();
            for (CitySites.City c : places) if (AgentSystem.onContinent(c, cont)) here.add(c);
            if (here.isEmpty()) continue;
            // Half of all new wanderers start at the place nearest a player.
            CitySites.City at = rng.nextBoolean() ? nearestToPlayer(level, here, cont, rng)
                    : here.get(rng.nextInt(here.size()));
            spawn(level, sim, at, Temperament.roll(rng), rng);
        }
    }

    private static CitySites.City nearestToPlayer(ServerLevel level, List<CitySites.City> here,
                                                  long cont, Random rng) {
        List<ServerPlayer> ps = new ArrayList<>();
        for (ServerPlayer p : level.m_6907_())
            if (onContinent(p.m_20185_(), p.m_20189_(), cont)) ps.add(p);
        if (ps.isEmpty()) return here.get(rng.nextInt(here.size()));
        ServerPlayer p = ps.get(rng.nextInt(ps.size()));
        CitySites.City best = here.get(0);
        double bd = Double.MAX_VALUE;
        for (CitySites.City c : here) {
            double d = java.lang.Math.hypot(c.cx() - p.m_20185_(), c.cz() - p.m_20189_());
            if (d < bd) { bd = d; best = c; }
        }
        return best;
    }

    private static boolean onContinent(Agent a, long cont) { return onContinent(a.x, a.z, cont); }

    private static boolean onContinent(double x, double z, long cont) {
        int half = com.alvidor.worldgen.WorldScale.CONTINENT_GRID / 2;
        // Shifting by half a grid centres each continent cell on a multiple of CONTINENT_GRID: x =
        // -half falls in cell 0, and x = -half - 1 falls in cell -1.
        long ci = Math.floorDiv((long) x + half, com.alvidor.worldgen.WorldScale.CONTINENT_GRID);
        long cj = Math.floorDiv((long) z + half, com.alvidor.worldgen.WorldScale.CONTINENT_GRID);
        // Packs the cell pair into one key, column index in the high 32 bits and row index in the
        // low 32. The masks stop a negative index from sign-extending into the other half, so cell
        // (-1, 2) and cell (0, 2) get different keys.
        return ((ci & 0xffffffffL) << 32 | (cj & 0xffffffffL)) == cont;
    }

    /** While players are near a city it has people: a scatter of loose drifters
     *  and — in towns — a few guests from friendly towns of other factions. */
    static void presence(ServerLevel level, WorldSim sim) {
        KenshiTerrainDensityFunction tdf = WorldSim.tdf();
        if (tdf == null || level.m_6907_().isEmpty()) return;
        int total = 0;
        for (Agent a : sim.agents()) if (a.kind == Agent.Kind.DRIFTER) total++;
        // Unlike the per-continent quota, this cap counts every drifter, including guests and
        // settlers.
        if (total >= FrozenWorldConfig.maxGroups()) return;
        // Uses a different multiplier from director, so the two do not draw the same random stream
        // on the same tick.
        Random rng = new Random(level.m_46467_() * -7046029254386353131L ^ level.m_7328_());
        List<CitySites.City> places = new ArrayList<>(CitySites.named(level.m_7328_(), tdf));
        places.addAll(CitySites.allVillages(level.m_7328_(), tdf));
        for (CitySites.City c : places) {
            double reach = PRESENCE_RANGE + c.radius();
            if (AgentSystem.nearestPlayerSq(level, c.cx(), c.cz()) > reach * reach) continue;
            String key = Settlement.key(c);
            int loose = 0, guests = 0;
            for (Agent a : sim.agents()) {
                // Groups already heading home are not counted, so a place whose guests are leaving
                // gets replacements.
                if (a.kind == Agent.Kind.DRIFTER && key.equals(a.destKey) && !a.homeward) {
                    if (a.factionId == FactionId.NONE) loose++;
                    else guests++;
                }
            }
            // The target count is fixed per place by its key hash: towns want 4–6 loose drifters,
            // villages 1–2. floorMod keeps the extra non-negative when hashCode is negative.
            int want = c.town() ? TOWN_DRIFTERS + Math.floorMod(key.hashCode(), 3)
                    : VILLAGE_DRIFTERS + Math.floorMod(key.hashCode(), 2);
            // At most one loose drifter and one guest are added per place per call, so a place
            // fills up over several calls.
            if (loose < want) {
                double[] p = quietSpot(level, c, rng);
                if (p != null) guestAt(level, sim, c, p, Temperament.roll(rng), null, rng);
            }
            if (c.town() && guests < TOWN_GUESTS) {
                CitySites.City home = guestHome(level, tdf, c, rng);
                // A spot is only rolled when a home town exists.
                double[] p = home == null ? null : quietSpot(level, c, rng);
                if (p != null) guestAt(level, sim, c, p, Temperament.PLAIN, home, rng);
            }
        }
    }

    /** A spawn point inside {@code c} with no player within {@link #QUIET} blocks. */
    @Nullable
    private static double[] quietSpot(ServerLevel level, CitySites.City c, Random rng) {
        // Candidates lie in a square of half-width 70% of the radius, but at least 8 blocks.
        double r = Math.max(8, c.radius() * 0.7);
        for (int i = 0; i < 8; i++) {
            double x = c.cx() + (rng.nextDouble() - 0.5) * 2 * r;
            double z = c.cz() + (rng.nextDouble() - 0.5) * 2 * r;
            // Eight tries. Returns null when every try lands within QUIET of a player.
            if (AgentSystem.nearestPlayerSq(level, x, z) > QUIET * QUIET) return new double[] {x, z};
        }
        return null;
    }

    /** A guest group visiting {@code c} at {@code p}, or null when no town
     *  qualifies as its home. */
    @Nullable
    public static Agent guestGroup(ServerLevel level,
                                   WorldSim sim, CitySites.City c, double[] p, Random rng) {
        KenshiTerrainDensityFunction tdf = WorldSim.tdf();
        CitySites.City home = tdf == null ? null : guestHome(level, tdf, c, rng);
        return home == null ? null : guestAt(level, sim, c, p, Temperament.PLAIN, home, rng);
    }

    /** Another faction's towns a guest may call home: near enough, and friendly. */
    @Nullable
    private static CitySites.City guestHome(ServerLevel level, KenshiTerrainDensityFunction tdf,
                                            CitySites.City c, Random rng) {
        WorldFaction owner = CityOwnership.currentFaction(level, c);
        List<CitySites.City> pool = new ArrayList<>();
        for (CitySites.City h : CitySites.named(level.m_7328_(), tdf)) {
            if (!h.town() || h.name().equals(c.name())
                    || java.lang.Math.hypot(h.cx() - c.cx(), h.cz() - c.cz()) > GUEST_FROM) continue;
            // Player-held towns send no guests.
            if (CityOwnership.playerHolderOf(level, h) != null) continue;
            WorldFaction hf = CityOwnership.currentFaction(level, h);
            // Skips towns of the host's own faction, factionless towns and raider towns.
            if (hf == owner || hf.toFactionId() == FactionId.NONE || hf.toFactionId().isRaider()) continue;
            if (Caravans.friendly(level, h, c)) pool.add(h);
        }
        return pool.isEmpty() ? null : pool.get(rng.nextInt(pool.size()));
    }

    /** A group already standing at {@code p} inside {@code c}: a loose drifter
     *  when {@code home} is null, otherwise a guest from {@code home} that
     *  walks back there once its visit is over. */
    public static Agent guestAt(ServerLevel level, WorldSim sim, CitySites.City c,
                                double[] p, Temperament t, @Nullable CitySites.City home, Random rng) {
        Agent a;
        if (home == null) {
            a = spawnAt(level, sim, p[0], p[1], "", t, rng);
            // spawnAt has already added the group if it found a next stop. It is taken out here
            // and added once at the end, after it has been repointed at c, so it is never listed
            // twice.
            sim.agents().remove(a); // re-added below, visiting c
        } else {
            WorldFaction wf = CityOwnership.currentFaction(level, home);
            FactionId fid = wf.toFactionId();
            Roster r = new Roster();
            // One to three members. Only the first gets 1 in the last argument.
            int n = 1 + rng.nextInt(3);
            for (int i = 0; i < n; i++)
                r.add(com.alvidor.alife.agent.Member.of(
                        com.alvidor.command.MobTypes.raceKeyFor(fid, rng), 20 + rng.nextInt(26), i == 0 ? 1 : 0));
            a = new Agent(UUID.randomUUID(), Agent.Kind.DRIFTER, wf, fid,
                    Settlement.key(home), true, home.cx(), home.cz(), p[0], p[1], r);
            a.trait = Temperament.PLAIN.name();
            // Carries 30 to 200 kats.
            a.kats = 30 + rng.nextInt(171);
        }
        a.travelTo(Settlement.key(c), p[0], p[1], false);
        // Start and end are the same point, so the group counts as already standing where it was
        // placed.
        a.march = March.straight(p[0], p[1], p[0], p[1]);
        // Back-dates arrival by 0 to 4499 ticks, so guests spawned together do not all leave at
        // once. Each one still has between 4501 and 9000 ticks of visit left.
        a.arrivedAtTick = level.m_46467_() - rng.nextInt((int) (VISIT_TICKS / 2));
        a.visits = 1;
        sim.addAgent(a);
        return a;
    }

    /** Spawn a wanderer group near {@code at} and give it a road elsewhere. */
    public static Agent spawn(ServerLevel level, WorldSim sim, CitySites.City at,
                              Temperament t, Random rng) {
        // Lands within half the radius of the centre on each axis.
        double x = at.cx() + (rng.nextDouble() - 0.5) * at.radius();
        double z = at.cz() + (rng.nextDouble() - 0.5) * at.radius();
        return spawnAt(level, sim, x, z, Settlement.key(at), t, rng);
    }

    public static Agent spawnAt(ServerLevel level, WorldSim sim, double x, double z,
                                String notKey, Temperament t, Random rng) {
        Roster r = new Roster();
        String race = race(rng);
        r.add(com.alvidor.alife.agent.Member.of(race, 10 + rng.nextInt(31),
                t == Temperament.RICH ? 2 : 1));
        for (int i = 0; i < t.bodyguards(rng); i++)
            r.add(com.alvidor.alife.agent.Member.of(race(rng), 35 + rng.nextInt(21), 0));
        Agent a = new Agent(UUID.randomUUID(), Agent.Kind.DRIFTER,
                WorldFaction.WILDERNESS, FactionId.NONE, "", false, x, z, x, z, r);
        a.trait = t.name();
        a.kats = t.startWallet(rng);
        nextStop(level, a, notKey, rng);
        // A group with no destination never enters the sim, but it is still returned. guestAt
        // relies on this and repoints it.
        if (!a.destKey.isEmpty()) sim.addAgent(a);
        return a;
    }

    /** Race mix on the road. */
    static String race(Random rng) {
        // Out of 20: human 12 (60%), shek 3 (15%, split evenly between male and female), hive 3
        // (15%), sk 2 (10%).
        int r = rng.nextInt(20);
        if (r < 12) return "human";
        if (r < 15) return rng.nextBoolean() ? "shek_male" : "shek_female";
        if (r < 18) return "hive";
        return "sk";
    }

    /** A share of an army leaves it and walks on as wanderers. */
    static void desert(ServerLevel level, WorldSim sim, Agent army) {
        // Rounded down. An army of 7 gives 1, so nobody leaves; an army of 8 gives 2.
        int n = (int) java.lang.Math.floor(army.members() * DESERT_SHARE);
        if (n < 2) return; // too few to walk anywhere — nobody leaves
        Random rng = new Random(army.id.getMostSignificantBits() ^ level.m_46467_());
        var gang = army.roster.split(n);
        Agent a = new Agent(UUID.randomUUID(), Agent.Kind.DRIFTER,
                WorldFaction.WILDERNESS, FactionId.NONE, "", false,
                army.x, army.z, army.x, army.z, gang);
        Temperament[] war = {Temperament.BRAWLER, Temperament.THIEF, Temperament.SCAVENGER, Temperament.PLAIN};
        a.trait = war[rng.nextInt(war.length)].name();
        a.kats = rng.nextInt(40);
        nextStop(level, a, "", rng);
        // With nowhere to go, the split-off members are put back into the army, so nobody is lost.
        if (a.destKey.isEmpty()) {
            army.roster.addAll(gang);
            return;
        }
        sim.addAgent(a);
        WorldEventLog.get(level).add(level, level.m_46467_(),
                WorldEventLog.Scope.at(army.x, army.z), "alvidor.event.drifter.deserters",
                army.faction.displayName, n);
    }

    /** A besieged village's civilians walk out rather than die in it, carrying
     *  little money. */
    public static boolean refugees(ServerLevel level, WorldSim sim, CitySites.City village,
                            String besiegedKey) {
        Random rng = new Random(level.m_46467_() ^ village.hashCode());
        Roster r = new Roster();
        // Two or three people, each with 5 to 24 in the middle argument.
        int n = 2 + rng.nextInt(2);
        for (int i = 0; i < n; i++)
            r.add(com.alvidor.alife.agent.Member.of(race(rng), 5 + rng.nextInt(20), i == 0 ? 1 : 0));
        Agent a = new Agent(UUID.randomUUID(), Agent.Kind.DRIFTER,
                WorldFaction.WILDERNESS, FactionId.NONE, "", false,
                village.cx(), village.cz(), village.cx(), village.cz(), r);
        a.trait = Temperament.PLAIN.name();
        a.kats = rng.nextInt(30);
        // Never routed back into the besieged place.
        nextStop(level, a, besiegedKey, rng);
        // Returns false and adds nothing when there is no place to go.
        if (a.destKey.isEmpty()) return false;
        sim.addAgent(a);
        return true;
    }

    /** Choose the next city to walk to: usually a town, sometimes a village,
     *  never {@code notKey}, preferably within {@link #TRAVEL_RANGE}. */
    static void nextStop(ServerLevel level, Agent a, String notKey, Random rng) {
        KenshiTerrainDensityFunction tdf = WorldSim.tdf();
        if (tdf == null) return;
        List<CitySites.City> pool = new ArrayList<>();
        // Picks towns 70% of the time and villages 30%.
        boolean town = rng.nextInt(10) < 7;
        for (CitySites.City c : town ? CitySites.named(level.m_7328_(), tdf)
                : CitySites.allVillages(level.m_7328_(), tdf)) {
            if (Settlement.key(c).equals(notKey)) continue;
            if (java.lang.Math.hypot(c.cx() - a.x, c.cz() - a.z) > TRAVEL_RANGE) continue;
            pool.add(c);
        }
        // The fallback searches towns and villages alike, with no range limit.
        if (pool.isEmpty()) { // nothing in range: take the nearest place at all
            double bd = Double.MAX_VALUE;
            List<CitySites.City> all = new ArrayList<>(CitySites.named(level.m_7328_(), tdf));
            all.addAll(CitySites.allVillages(level.m_7328_(), tdf));
            CitySites.City near = null;
            for (CitySites.City c : all) {
                if (Settlement.key(c).equals(notKey)) continue;
                double d = java.lang.Math.hypot(c.cx() - a.x, c.cz() - a.z);
                if (d < bd) { bd = d; near = c; }
            }
            if (near != null) pool.add(near);
        }
        // With no candidate at all, the destination stays as it was. A new group keeps "" and its
        // caller drops it.
        if (pool.isEmpty()) return;
        CitySites.City c = pool.get(rng.nextInt(pool.size()));
        a.travelTo(Settlement.key(c), c.cx(), c.cz(), false);
    }

    /** Reached wherever they were walking. */
    static void arrive(ServerLevel level, WorldSim sim, Agent a, long now) {
        // Guests vanish once they reach home.
        if (a.homeward) { sim.agents().remove(a); return; }
        Camp camp = sim.camp(a.destKey);
        if (camp != null) { settle(level, sim, camp, a); return; }
        // The key names a camp that no longer has a record.
        if (a.destKey.startsWith(Camp.PREFIX)) {
            nextStop(level, a, "", new Random(now)); // the camp is gone: move on
            return;
        }
        a.visits++;
        // Visit effects only run for groups that are not materialized.
        if (!a.materialized) visit(level, sim, a);
    }

    /** Every scanner pass can call here repeatedly. */
    static void visiting(ServerLevel level, WorldSim sim, Agent a, long now) {
        if (!sim.agents().contains(a)) return;

        // Materialized groups mill around their camp or city.
        Camp camp = sim.camp(a.destKey);
        if (camp != null) {
            // Fires once every 400 ticks (20 steps of 20 ticks). Adding groupId staggers the
            // groups so they do not all re-steer on the same tick. The target is within 8 blocks
            // of the camp centre.
            if (a.materialized && !a.scattered && Math.floorMod(now / 20L + a.groupId, 20L) == 0) {
                Random rng = new Random(now ^ a.groupId);
                Trips.steer(level, a, Column.bodies(level, a),
                        camp.x + (rng.nextDouble() - 0.5) * 16,
                        camp.z + (rng.nextDouble() - 0.5) * 16);
            }
            return; // settlers stay at their camp
        }

        // Same staggering, once every 600 ticks. The target is anywhere within 60% of the city
        // radius.
        if (a.materialized && !a.scattered && Math.floorMod(now / 20L + a.groupId, 30L) == 0) {
            Random rng = new Random(now ^ a.groupId);
            CitySites.City c = WorldSim.cityByKey(level, a.destKey);
            if (c != null) {
                double rr = c.radius() * 0.6;
                Trips.steer(level, a, Column.bodies(level, a),
                        c.cx() + (rng.nextDouble() - 0.5) * 2 * rr,
                        c.cz() + (rng.nextDouble() - 0.5) * 2 * rr);
            }
        }

        if (now - a.arrivedAtTick < VISIT_TICKS) return; // still visiting
        // Guests always go home after their visit. They never found or join camps.
        if (a.factionId != FactionId.NONE) { Trips.sendHome(a); return; }
        Random rng = new Random(now ^ a.id.getLeastSignificantBits());
        // Founding is tried first; joining is only tried if no camp was founded.
        if (!found(level, sim, a, rng) && !joinCamp(sim, a, rng)) {
            // After a few towns a wanderer nobody is watching leaves the world.
            int limit = 4 + Math.floorMod(a.id.hashCode(), 6);
            // Materialized groups are never removed here.
            if (a.visits >= limit && !a.materialized) { sim.agents().remove(a); return; }
            // Never picks the town just visited.
            nextStop(level, a, a.destKey, rng);
        }
    }

    /** What a group does in a town it has reached: sell its cargo, and act on
     *  its temperament. */
    static void visit(ServerLevel level, WorldSim sim, Agent a) {
        CitySites.City c = WorldSim.cityByKey(level, a.destKey);
        if (c == null) return;
        String key = Settlement.key(c);
        Settlement s = sim.settlement(c);
        Random rng = new Random(a.id.getMostSignificantBits() ^ level.m_46467_());

        // Only towns buy cargo.
        if (!a.cargo.isEmpty() && c.town()) Caravans.sell(level, sim, a, c);

        // The guard ratio is the share of guards present, 0 when the place has no guards at all.
        // It raises the catch odds linearly: a thief goes from 15% unwatched to 60% at full watch,
        // a murderer from 30% to 70%, a vandal from 20% to 50%.
        double watch = s.guardMax <= 0 ? 0 : (double) s.guard / s.guardMax;
        switch (Temperament.of(a.trait)) {
            case THIEF -> {
                List<String> goods = new ArrayList<>(s.stock.view().keySet());
                // With nothing to steal, there is no theft and no risk of being caught.
                if (goods.isEmpty()) return;
                if (rng.nextDouble() < 0.15 + 0.45 * watch) { caught(level, sim, a, c, "thief"); return; }
                String res = goods.get(rng.nextInt(goods.size()));
                // Asks for 4 to 15 units and adds whatever the stock actually gives up.
                a.cargo.add(res, s.stock.take(res, 4 + rng.nextInt(12)));
            }
            case MURDERER -> {
                if (rng.nextBoolean()) return; // half the time nothing happens
                PatrolSim.get(level).killCivilians(key, 1, level.m_46467_() + 48000L, rng);
                // The murder is logged before the catch roll, so a caught murderer still leaves a
                // victim and a log entry.
                WorldEventLog.get(level).add(level, level.m_46467_(),
                        WorldEventLog.Scope.place(key, c.cx(), c.cz()),
                        "alvidor.event.drifter.murder", c.name());
                if (rng.nextDouble() < 0.3 + 0.4 * watch) caught(level, sim, a, c, "murderer");
            }
            case VANDAL -> {
                if (c.town()) com.alvidor.city.CityRuleData.get(level).addRuin(key, 1);
                if (rng.nextDouble() < 0.2 + 0.3 * watch) caught(level, sim, a, c, "vandal");
            }
            case KIND -> {
                // Skips places that are at least 90% fed, and givers with fewer than 20 kats.
                if (s.fed >= 0.9 || a.kats < 20) return;
                // Gives half the wallet, capped at 100, as bread at the town's price. For example,
                // 150 kats gives 75, and at 10 kats a loaf that buys 7 loaves. The inner max
                // guards against a zero price, and the outer max always gives at least one loaf.
                int give = Math.min(a.kats / 2, 100);
                int bread = java.lang.Math.max(1, give / java.lang.Math.max(1,
                        Caravans.unitPrice(level, c, Res.BREAD, true)));
                s.stock.add(Res.BREAD, bread);
                a.kats -= give;
            }
            case RICH -> {
                // Spends 10–25% of the wallet; a wallet of 400 spends 40 to 100. In a village, or
                // when the share rounds to 0, the wallet is left untouched.
                int spend = (int) (a.kats * (0.10 + rng.nextDouble() * 0.15));
                if (!c.town() || spend <= 0) return;
                com.alvidor.trade.Ledger.deposit(level, key, spend, com.alvidor.trade.Ledger.Source.DRIFTER);
                a.kats -= spend;
                // Below 100 kats a RICH group turns PLAIN.
                if (a.kats < 100) a.trait = Temperament.PLAIN.name(); // broke: settles for plain
            }
            default -> { }
        }
    }

    /** Caught at the crime: the group is removed and the event is logged at the city. */
    private static void caught(ServerLevel level, WorldSim sim, Agent a, CitySites.City c, String what) {
        sim.agents().remove(a);
        WorldEventLog.get(level).add(level, level.m_46467_(),
                WorldEventLog.Scope.place(Settlement.key(c), c.cx(), c.cz()),
                "alvidor.event.drifter.caught." + what, c.name());
    }

    // ─── Founded camps ───

    /** A settlement founded by wanderers, built up in stages as settlers arrive. */
    public static final class Camp {
        public static final String PREFIX = "camp:";
        public final UUID id;
        public final double x, z;
        /** How many stages the settlers have earned. */
        public int stage;
        /** How many stages are actually standing in the world. */
        public int built = -1;
        /** Game tick the camp was founded. */
        public long founded;
        /** Set once no group is headed for or living at the camp. */
        public boolean ruined;

        Camp(UUID id, double x, double z) {
            this.id = id;
            this.x = x;
            this.z = z;
        }

        /** The camp's key as a travel target. */
        public String key() { return PREFIX + id; }

        /**
         * The keys here must match the ones read in load.
         */
        net.minecraft.nbt.CompoundTag save() {
            net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag();
            t.m_128362_("id", id);
            t.m_128347_("x", x);
            t.m_128347_("z", z);
            t.m_128405_("stage", stage);
            t.m_128405_("built", built);
            t.m_128356_("founded", founded);
            t.m_128379_("ruined", ruined);
            return t;
        }

        static Camp load(net.minecraft.nbt.CompoundTag t) {
            Camp c = new Camp(t.m_128342_("id"), t.m_128459_("x"), t.m_128459_("z"));
            c.stage = t.m_128451_("stage");
            c.built = t.m_128451_("built");
            c.founded = t.m_128454_("founded");
            c.ruined = t.m_128471_("ruined");
            return c;
        }
    }

    /** What a settler count earns a camp. Callers keep the highest stage
     *  already reached, so a camp never falls back. */
    public static int stageFor(int people) {
        // 1–2 settlers give stage 0, 3–5 give stage 1, 6 or more give stage 2.
        return people >= 6 ? 2 : people >= 3 ? 1 : 0;
    }

    /** A well-off wanderer that isn't RICH may pay {@link #FOUND_COST} to found
     *  a camp at a clear spot nearby. */
    private static boolean found(ServerLevel level, WorldSim sim, Agent a, Random rng) {
        // RICH groups never found camps, and the 400-kat floor leaves at least 200 after paying.
        if (Temperament.of(a.trait) == Temperament.RICH || a.kats < FOUND_WALLET) return false;
        if (rng.nextDouble() >= FOUND_CHANCE) return false; // most walk on
        int live = 0;
        // Counts live camps within CONTINENT_SIZE of the wanderer.
        for (Camp c : sim.camps()) if (!c.ruined && java.lang.Math.hypot(c.x - a.x, c.z - a.z) < com.alvidor.worldgen.WorldScale.CONTINENT_SIZE) live++;
        if (live >= CAMPS_PER_CONTINENT) return false;
        double[] spot = findSpot(level, sim, a.x, a.z, rng);
        if (spot == null) return false; // no suitable ground
        Camp c = new Camp(UUID.randomUUID(), spot[0], spot[1]);
        c.founded = level.m_46467_();
        sim.addCamp(c);
        // Kats are only charged once a spot is found and the camp exists.
        a.kats -= FOUND_COST;
        a.travelTo(c.key(), c.x, c.z, false);
        WorldEventLog.get(level).add(level, level.m_46467_(),
                WorldEventLog.Scope.place(c.key(), c.x, c.z),
                "alvidor.event.camp.founded", (int) c.x, (int) c.z);
        return true;
    }

    /** A wanderer that isn't RICH may head for a living camp within
     *  {@link #JOIN_RANGE} that still has room, to settle there. */
    private static boolean joinCamp(WorldSim sim, Agent a, Random rng) {
        Temperament t = Temperament.of(a.trait);
        if (t == Temperament.RICH || rng.nextDouble() >= JOIN_CHANCE) return false;
        // Takes the first camp in list order that qualifies, not the nearest one.
        for (Camp c : sim.camps()) {
            if (c.ruined || java.lang.Math.hypot(c.x - a.x, c.z - a.z) > JOIN_RANGE) continue;
            // Once the settlers reach the cap, no more join.
            Agent settler = settlerOf(sim, c.key(), null);
            // A camp with no resident yet always accepts newcomers.
            if (settler != null && settler.members() >= CAMP_MAX_PEOPLE) continue;
            a.travelTo(c.key(), c.x, c.z, false);
            return true;
        }
        return false;
    }

    /** A group arrives at a camp: it merges its people and kats into the
     *  resident settler group, or becomes that group itself. */
    private static void settle(ServerLevel level, WorldSim sim, Camp camp, Agent a) {
        if (camp.ruined) { nextStop(level, a, "", new Random(level.m_46467_())); return; }
        Agent settler = settlerOf(sim, camp.key(), a);
        // The arriving group is skipped in the lookup. With no other resident, it becomes the
        // resident and there is nothing to merge.
        if (settler != null && settler != a) {
            settler.roster.addAll(a.roster);
            settler.kats += a.kats;
            sim.agents().remove(a);
        }
        Agent who = settler != null ? settler : a;
        // The stage only rises, never falls.
        camp.stage = Math.max(camp.stage, stageFor(who.members()));
        sim.m_77762_();
    }

    /** The resident settler group at a camp other than {@code except}, or null. */
    @Nullable
    static Agent settlerOf(WorldSim sim, String campKey, @Nullable Agent except) {
        for (Agent a : sim.agents())
            if (a != except && a.kind == Agent.Kind.DRIFTER && campKey.equals(a.destKey) && a.arrived()) return a;
        return null;
    }

    /** Director tick: ruin camps that nobody lives at or walks to, and build
     *  what the settlers have earned where the ground is loaded. */
    public static void campsTick(ServerLevel level, WorldSim sim) {
        long now = level.m_46467_();
        for (Camp c : sim.camps()) {
            if (c.ruined) continue;
            boolean anyone = false;
            // Any group still walking toward the camp keeps it alive, not only the resident. A new
            // camp also gets a 24000-tick grace period before it can be ruined.
            for (Agent a : sim.agents()) if (c.key().equals(a.destKey)) { anyone = true; break; }
            if (!anyone && now - c.founded > 24000L) {
                c.ruined = true;
                WorldEventLog.get(level).add(level, now,
                        WorldEventLog.Scope.place(c.key(), c.x, c.z),
                        "alvidor.event.camp.ruined", (int) c.x, (int) c.z);
                sim.m_77762_();
                continue;
            }
            Agent settler = settlerOf(sim, c.key(), null);
            if (settler != null) c.stage = Math.max(c.stage, stageFor(settler.members()));
            // Builds one stage at a time, in order. It stops at the first stage whose ground is
            // not loaded and resumes on a later tick. built starts at -1, so stage 0 is the first
            // one built.
            while (c.built < c.stage && CampBuilder.loaded(level, c, c.built + 1)) {
                CampBuilder.build(level, c, c.built + 1);
                c.built++;
                sim.m_77762_();
            }
        }
    }

    /** Create a camp at (x,z) with one settled group of {@code people}. */
    public static Camp campAt(ServerLevel level, WorldSim sim, double x, double z, int people, Random rng) {
        Camp c = new Camp(java.util.UUID.randomUUID(), x, z);
        c.founded = level.m_46467_();
        sim.addCamp(c);
        Roster r = new Roster();
        // Always at least one member, even when people is 0 or less.
        for (int i = 0; i < java.lang.Math.max(1, people); i++)
            r.add(com.alvidor.alife.agent.Member.of(race(rng), 10 + rng.nextInt(31), i == 0 ? 1 : 0));
        Agent a = new Agent(java.util.UUID.randomUUID(), Agent.Kind.DRIFTER,
            WorldFaction.WILDERNESS, FactionId.NONE, "", false, x, z, x, z, r);
        a.trait = Temperament.PLAIN.name();
        a.travelTo(c.key(), x, z, false); // already there — it settles here
        // Set after travelTo so the group counts as having arrived at the camp.
        a.arrivedAtTick = level.m_46467_();
        a.march = com.alvidor.alife.agent.March.straight(x, z, x, z);
        sim.addAgent(a);
        // The stage follows the people argument as given, so 0 people gives stage 0.
        c.stage = stageFor(people);
        return c;
    }

    /** A flat, high-enough spot 250–700 blocks from (x0,z0), kept clear of
     *  every city, beacon and other camp. Null when none of the tries passes. */
    @Nullable
    private static double[] findSpot(ServerLevel level, WorldSim sim, double x0, double z0, Random rng) {
        KenshiTerrainDensityFunction tdf = WorldSim.tdf();
        if (tdf == null) return null;
        List<CitySites.City> places = new ArrayList<>(CitySites.named(level.m_7328_(), tdf));
        places.addAll(CitySites.allVillages(level.m_7328_(), tdf));
        java.util.Collection<TerritoryData.Beacon> beacons = TerritoryData.get(level).all().values();
        for (int i = 0; i < 12; i++) {
            // Tries points 250 to 700 blocks away, at any angle.
            double ang = rng.nextDouble() * Math.PI * 2, dist = 250 + rng.nextDouble() * 450;
            // Truncated to whole blocks; the result adds 0.5 to stand at the block centre.
            int x = (int) (x0 + Math.cos(ang) * dist), z = (int) (z0 + Math.sin(ang) * dist);
            int h = tdf.surfaceHeightAt(x, z);
            // Rejects a spot whose surface is below height 66.
            if (h < 66) continue; // too low
            boolean ok = true;
            // Flat enough means the surface 8 blocks away in each of the four directions is within
            // 3 blocks of h.
            for (int[] d : new int[][] {{8, 0}, {-8, 0}, {0, 8}, {0, -8}})
                if (Math.abs(tdf.surfaceHeightAt(x + d[0], z + d[1]) - h) > 3) { ok = false; break; }
            if (!ok) continue;
            for (CitySites.City c : places)
                if (java.lang.Math.hypot(c.cx() - x, c.cz() - z) < CAMP_CLEAR + c.radius()) { ok = false; break; }
            if (!ok) continue;
            for (TerritoryData.Beacon b : beacons)
                if (java.lang.Math.hypot(b.pos().m_123341_() - x, b.pos().m_123343_() - z) < BEACON_CLEAR) { ok = false; break; }
            if (!ok) continue;
            for (Camp c : sim.camps())
                if (java.lang.Math.hypot(c.x - x, c.z - z) < CAMP_GAP) { ok = false; break; }
            if (ok) return new double[] {x + 0.5, z + 0.5};
        }
        return null;
    }

    // ─── Dressing: read per-group, write per-member ───

    /** Gives each member its gear and carries the group's temperament and
     *  wallet on the leader (index 0). A guest keeps its own faction's gear. */
    static void dress(ServerLevel level, Agent a, com.alvidor.alife.agent.Member m, int index, KenshiMobBase mob) {
        // Only factionless drifters get the wanderer outfit.
        if (a.factionId == FactionId.NONE) {
            mob.setFactionId(FactionId.NONE);
            mob.ensureMinimalArmor();
            com.alvidor.entity.npc.NpcComposition.applyFighter(mob,
                FactionId.NONE, com.alvidor.entity.npc.NpcComposition.Profile.WANDERER,
                m.skill(), Bodies.rngFor(a, index));
            com.alvidor.production.Backpacks.giveRandom(mob, Bodies.rngFor(a, index), 0.35f,
                com.alvidor.production.BackpackType.SMALL, com.alvidor.production.BackpackType.MEDIUM,
                com.alvidor.production.BackpackType.LARGE, com.alvidor.production.BackpackType.THIEVES);
        }
        mob.seedLootIfNeeded();
        net.minecraft.world.SimpleContainer inv = mob.getPersonalInventory();
        // The group wallet goes only onto the leader as a pouch, so loose kats would count twice.
        com.alvidor.item.EconomyHelper.takeAllKats(inv); // no loose kats
        if (index != 0) return;
        // Personality + wallet belong to the group, so they carry on the lead.
        mob.brain().setTrait(a.trait);
        // Only the leader carries the group-wide flag and wallet.
        if (a.eager) mob.getPersistentData().m_128379_(com.alvidor.entity.ai.deed.DeedGoal.NOW_TAG, true);
        if (a.kats > 0) mob.stashLoot(com.alvidor.item.KatPouchItem.of(
            com.alvidor.item.KenshiItems.KAT_POUCH, a.kats));
        if (Temperament.of(a.trait) == Temperament.KIND)
            mob.stashLoot(new net.minecraft.world.item.ItemStack(
                com.alvidor.production.KFood.DUSTWICH.item(), 4));
    }

    /** What the living members carry, back into the group's wallet and cargo. */
    static void pocket(ServerLevel level, Agent a, List<KenshiMobBase> live) {
        long kats = 0;
        for (KenshiMobBase m : live) {
            net.minecraft.world.SimpleContainer inv = m.getPersonalInventory();
            // The wallet becomes exactly what the living members hold. Money on dead members is
            // not counted.
            kats += com.alvidor.item.EconomyHelper.katBalance(inv);
            // Stolen items go back into the group's cargo.
            for (int i = 0; i < inv.m_6643_(); i++) {
                net.minecraft.world.item.ItemStack st = inv.m_8020_(i);
                if (st.m_41619_()) continue;
                // Only items marked as stolen return to cargo; everything else stays on the body.
                if (com.alvidor.crime.StolenGoods.stolenFrom(st) != null)
                    a.cargo.add(net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7981_(st.m_41720_()).toString(),
                        st.m_41613_());
            }
        }
        // Clamped so a large sum cannot overflow int.
        a.kats = (int) Math.min(Integer.MAX_VALUE, kats);
    }
}
