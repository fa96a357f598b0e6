package com.alvidor.alife;

import com.alvidor.alife.agent.Agent;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.WorldEventLog;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.trade.Ledger;
import com.alvidor.war.paper.RosterClash;
import com.alvidor.worldgen.city.CitySites;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;

/**
 * Field battles between simulated (non-materialized, non-frozen) agents. Each tick a spatial grid of
 * the live agents is built, every agent whose posture hunts looks for a hostile target in range, and
 * the fight is resolved structurally on the rosters ({@link RosterClash#field}) without real combat.
 */
public final class Encounters {

    /** Pairing range, blocks. */
    static final double RANGE = 40.0;

    /** Grid cell side, blocks. */
    private static final int CELL = 64;

    /** Minimum ticks between two field battles of the same agent. */
    static final long COOLDOWN = 2_400L;

    private Encounters() {}

    /** Builds the spatial index of agents that can fight this tick and lets every hunter off cooldown
     * fight the first hostile target it finds in range. */
    static void tick(ServerLevel level, WorldSim sim, long now) {
        // Only agents that can fight go in the grid: not materialized, not frozen, with members.
        // The grid is built once per tick, so later fights in this tick can empty agents it still
        // holds.
        Map<Long, List<Agent>> grid = new HashMap<>();
        for (Agent a : sim.agents()) {
            if (a.materialized || a.frozen || a.members() <= 0) {
                continue;
            }
            grid.computeIfAbsent(cell(a.x, a.z), k -> new ArrayList<>(2)).add(a);
        }
        // The grid counts cells, not agents. The pass is skipped only when there are fewer than
        // two occupied cells and fewer than two agents, so two agents sharing one cell still go
        // on.
        if (grid.size() < 2 && sim.agents().size() < 2) {
            return;
        }
        // This iterates over a copy because fights remove emptied agents from sim.agents(). A
        // removed agent still visited here has lastFightTick == now, so the cooldown check skips
        // it.
        for (Agent a : new ArrayList<>(sim.agents())) {
            if (!huntsAnything(a) || a.materialized || a.frozen) {
                continue;
            }
            // An agent that fought at tick 1000 may fight again from tick 3400. Fights set both
            // sides' tick, so an agent attacked earlier in this pass does not hunt in it.
            if (now - a.lastFightTick < COOLDOWN) {
                continue;
            }
            Agent prey = find(level, grid, a, now);
            if (prey != null) {
                fight(level, sim, a, prey, now);
            }
        }
    }

    /** The first target in range the hunter hunts, or null — scans the 3×3 cells around the hunter. */
    private static Agent find(ServerLevel level, Map<Long, List<Agent>> grid, Agent a, long now) {
        // With 64-block cells and a 40-block range, any target in range lies in the hunter's cell
        // or a neighbour, so the 3×3 scan is enough. For example, a hunter at x=63 (cell 0)
        // reaches x=103 (cell 1).
        long cx = Math.floorDiv((long) Math.floor(a.x), CELL);
        long cz = Math.floorDiv((long) Math.floor(a.z), CELL);
        for (long dx = -1; dx <= 1; dx++) {
            for (long dz = -1; dz <= 1; dz++) {
                List<Agent> list = grid.get(pack(cx + dx, cz + dz));
                if (list == null) {
                    continue;
                }
                for (Agent b : list) {
                    // This is checked again because the grid predates this tick's fights, which
                    // may have emptied b.
                    if (b == a || b.members() <= 0) {
                        continue;
                    }
                    if (now - b.lastFightTick < COOLDOWN) {
                        continue;
                    }
                    // Distance is horizontal only; y is ignored.
                    if (Math.hypot(a.x - b.x, a.z - b.z) > RANGE) {
                        continue;
                    }
                    // This returns the first match in scan order, not the nearest target.
                    if (hunts(level, a, b)) {
                        return b;
                    }
                }
            }
        }
        return null;
    }

    /** True when {@code a}'s posture hunts anything at all. */
    private static boolean huntsAnything(Agent a) {
        return TripKind.of(a).hunts != null;
    }

    /** Whether {@code a}'s posture hunts {@code b}, via the posture's {@link TripKind.Hunt#hunts} predicate. */
    static boolean hunts(ServerLevel level, Agent a, Agent b) {
        TripKind.Hunt h = TripKind.of(a).hunts;
        return h != null && h.hunts(level, a, b);
    }

    /** A patrol hunts any hostile caravan. */
    static boolean patrolHunts(ServerLevel level, Agent a, Agent b) {
        // Patrols hunt only caravans.
        return b.kind == Agent.Kind.CARAVAN && hostile(level, a, b);
    }

    /** Hostility test between two in-field agents. */
    static boolean hostile(ServerLevel level, com.alvidor.alife.agent.Agent a,
            com.alvidor.alife.agent.Agent b) {
        UUID pa = holder(level, a);
        UUID pb = holder(level, b);
        FactionManager fm = FactionManager.get(level);
        if (pa != null && pb != null) {
            return false; // two player-held agents never fight each other
        }
        if (pa != null) {
            // A player-held side is judged by that player's standing toward the other side's
            // faction.
            return fm.hostileToPlayer(pa, b.factionId);
        }
        if (pb != null) {
            return fm.hostileToPlayer(pb, a.factionId);
        }
        if (a.factionId == FactionId.NONE || b.factionId == FactionId.NONE) {
            return false; // factionless agents are hostile with nobody
        }
        // Agents of the same faction are never hostile, whatever FactionManager says.
        return a.factionId != b.factionId && fm.areHostile(a.factionId, b.factionId);
    }

    /** The player holding this agent's home city, or null for an NPC force. */
    @Nullable
    static UUID holder(ServerLevel level, com.alvidor.alife.agent.Agent a) {
        if (a.factionId != FactionId.PLAYER) {
            return null;
        }
        // This is null when the home city is unknown or has no player holder. Such a PLAYER agent
        // then falls through to the faction checks.
        CitySites.City c = WorldSim.cityByKey(level, a.homeKey);
        return c == null ? null : CityOwnership.playerHolderOf(level, c);
    }

    /** Resolves one pair into a structural roster outcome + events, then applies the loser's posture
     * {@link TripKind.Defeat} rule. */
    static void fight(ServerLevel level, WorldSim sim, Agent hunter, Agent prey, long now) {
        // both sides go on cooldown before anything else
        prey.lastFightTick = now;
        hunter.lastFightTick = now;

        // The hunter is side A and the prey side B, so deadA and afterA belong to the hunter.
        RosterClash.Outcome r = RosterClash.field(level, hunter, prey);

        // The fallen are collected before the rosters are replaced below. The returned list must
        // be mutable, since the prey's fallen are added to it.
        List<ClashTraces.Fallen> fallen = ClashTraces.fallen(hunter, r.deadA());
        fallen.addAll(ClashTraces.fallen(prey, r.deadB()));

        hunter.roster.replaceWith(r.afterA());
        prey.roster.replaceWith(r.afterB());
        // Each side's pool shrinks by its own dead count.
        Column.losePool(sim, hunter, r.deadA().size());
        Column.losePool(sim, prey, r.deadB().size());

        boolean hunterWon = r.firstWon();
        Agent winner = hunterWon ? hunter : prey;
        Agent loser = hunterWon ? prey : hunter;

        // The event is placed at the prey's position. The death count is both sides combined, and
        // the coordinates are truncated to int.
        WorldEventLog.get(level).add(level, now,
                WorldEventLog.Scope.at(prey.x, prey.z),
                "alvidor.event.field.clash",
                hunter.faction.displayName, prey.faction.displayName,
                winner.faction.displayName,
                r.deadA().size() + r.deadB().size(), (int) prey.x, (int) prey.z);
        // the fallen leave traces at the battle site; a losing caravan is passed along too
        ClashTraces.add(sim, prey.x, prey.z, now, fallen,
                loser.kind == com.alvidor.alife.agent.Agent.Kind.CARAVAN ? loser : null);

        // The loser's defeat rule runs first. A winner left with no members is removed too.
        defeated(level, sim, loser, winner);
        if (winner.members() <= 0) {
            sim.agents().remove(winner);
        }
        sim.m_77762_();
    }

    /** Applies whatever the loser's posture does when it loses a field fight, then removes it if no
     * one is left. */
    private static void defeated(ServerLevel level, WorldSim sim, Agent loser, Agent winner) {
        // Without a defeat rule the loser keeps its state and is removed only if emptied.
        TripKind.Defeat d = TripKind.of(loser).onDefeat;
        if (d != null) {
            d.apply(level, sim, loser, winner);
        }
        if (loser.members() <= 0) {
            sim.agents().remove(loser);
        }
    }

    /** The loser's cargo and kats go to the winner; survivors head home. */
    static void loseCargoGoHome(ServerLevel level, WorldSim sim, Agent loser, Agent winner) {
        takeSpoils(level, sim, loser, winner);
        // Only a loser with survivors is sent home; an emptied one is removed by defeated()
        // afterwards.
        if (loser.members() > 0) {
            Trips.sendHome(loser); // a survivor limps home empty
        }
    }

    /** Moves the loser's cargo into the winner's home settlement stock and deposits its kats to the
     * winner's home ledger as plunder. */
    private static void takeSpoils(ServerLevel level, WorldSim sim, Agent from, Agent to) {
        // The winner's homeKey must resolve to a settlement, otherwise home.stock throws.
        var home = sim.settlementByKey(to.homeKey);
        from.cargo.moveAllTo(home.stock);
        // The kats are deposited before the loser's count is zeroed below. The cargo is cleared
        // even after the move.
        Ledger.deposit(level, to.homeKey, from.kats, Ledger.Source.PLUNDER);
        from.cargo.clear();
        from.kats = 0;
    }

    /**
     * Flooring before floorDiv keeps negatives in the right cell: x=-0.5 gives floor -1 and cell
     * -1, not 0.
     */
    private static long cell(double x, double z) {
        return pack(Math.floorDiv((long) Math.floor(x), CELL),
                Math.floorDiv((long) Math.floor(z), CELL));
    }

    private static long pack(long cx, long cz) {
        // Each coordinate keeps its low 32 bits. Masking cz stops a negative value from
        // overwriting cx: pack(-1, 2) = 0xFFFFFFFF00000002.
        return (cx & 0xFFFFFFFFL) << 32 | (cz & 0xFFFFFFFFL);
    }
}
