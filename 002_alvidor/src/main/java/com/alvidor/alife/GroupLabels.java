package com.alvidor.alife;

import com.alvidor.alife.agent.Agent;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.network.GroupLabelsPacket;
import com.alvidor.polity.Polity;
import com.alvidor.worldgen.city.CitySites;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Builds and sends the {@link GroupLabelsPacket} batches with the floating labels of materialized
 * agent groups near each player.
 */
public final class GroupLabels {

    /** Up to this many body entity IDs ride a label. */
    private static final int IDS = 8;

    private GroupLabels() {}

    /** Rebuilds each online player's label set from the simulation's current state and sends it. */
    static void send(ServerLevel level, WorldSim sim) {
        if (level.m_6907_().isEmpty()) {
            return;
        }
        // Body ids are looked up once per agent and shared by every player in this call.
        Map<Agent, int[]> ids = new HashMap<>(); // bodies once, however many observers watch
        double r2 = Column.despawnRadius(level) * Column.despawnRadius(level);
        for (ServerPlayer p : level.m_6907_()) {
            // stance is relative to the recipient, so the set is built per player
            List<GroupLabelsPacket.Entry> out = new ArrayList<>();
            for (Agent a : sim.agents()) {
                if (!a.materialized) {
                    continue;
                }
                double dx = a.x - p.m_20185_();
                double dz = a.z - p.m_20189_();
                if (dx * dx + dz * dz > r2) {
                    continue; // out of range
                }
                int[] bodies = ids.computeIfAbsent(a, k -> bodyIds(level, k));
                // The last element of bodies is the live-body count. A label is shown only when
                // the headcount exceeds it: 12 members with 8 live bodies gets a label.
                if (bodies.length == 0 || a.members() <= bodies[bodies.length - 1]) {
                    continue; // no bodies, or the headcount doesn't exceed the live bodies
                }
                byte stance = stance(level, p, a);
                // copyOf drops the trailing count, leaving only the entity ids.
                out.add(new GroupLabelsPacket.Entry(Arrays.copyOf(bodies, bodies.length - 1),
                        stance, title(a), activity(level, a, stance)));
            }
            // An empty list is sent too.
            GroupLabelsPacket.send(p, out);
        }
    }

    /** Entity ids of up to {@link #IDS} live bodies of the agent's column, followed by one last element
     * holding the number of live bodies; empty when there are none. */
    private static int[] bodyIds(ServerLevel level, Agent a) {
        List<KenshiMobBase> live = Column.bodies(level, a);
        if (live.isEmpty()) {
            return new int[0];
        }
        // Up to 8 ids are listed, but the count is the full total: 11 live bodies give 8 ids
        // followed by 11.
        int n = Math.min(IDS, live.size());
        int[] out = new int[n + 1];
        for (int i = 0; i < n; i++) {
            out[i] = live.get(i).m_19879_();
        }
        out[n] = live.size();
        return out;
    }

    /** 2 = held by the player's polity, 1 = hostile faction, 0 = neutral. A player-held agent is
     * never shown as hostile. */
    static byte stance(ServerLevel level, ServerPlayer p, Agent a) {
        UUID holder = Encounters.holder(level, a);
        if (holder != null) {
            // A player-held group is "own" if it shares the viewer's polity and neutral otherwise,
            // never hostile.
            return Polity.same(level, holder, p.m_20148_()) ? (byte) 2 : 0;
        }
        // Factionless groups are always neutral.
        if (a.factionId != FactionId.NONE
                && FactionManager.get(level)
                        .hostileToPlayer(p.m_20148_(), a.factionId)) {
            return 1;
        }
        return 0;
    }

    private static Component title(Agent a) {
        // A lone drifter gets its own title key.
        String kind = a.kind == Agent.Kind.DRIFTER && a.members() == 1 ? "drifter_one"
                : a.kind.name().toLowerCase(Locale.ROOT);
        Component name = Component.m_237115_("alvidor.group.kind." + kind);
        // A factionless group's title carries no faction name.
        return a.factionId == FactionId.NONE
                ? Component.m_237110_("alvidor.group.title_free", name, a.members())
                : Component.m_237110_("alvidor.group.title",
                        name, a.faction.displayName, a.members());
    }

    /** The label's second line: stance and what the group is doing. */
    private static Component activity(ServerLevel level, Agent a, byte stance) {
        Component st = Component.m_237115_("alvidor.group.stance." + switch (stance) {
            case 1 -> "hostile";
            case 2 -> "own";
            default -> "neutral";
        });
        Component what;
        // Precedence is scattered, then patrol circuit, then homeward, then destination.
        if (a.scattered) {
            what = Component.m_237115_("alvidor.group.fighting");
        } else if (TripKind.of(a).route == TripKind.Route.CIRCUIT) {
            what = Component.m_237115_("alvidor.group.patrol");
        } else if (a.homeward) {
            what = Component.m_237115_("alvidor.group.home");
        } else {
            String place = placeName(level, a.destKey);
            // a trip without a known destination reads as a road
            what = place.isEmpty() ? Component.m_237115_("alvidor.group.road")
                    : Component.m_237110_(a.arrived()
                            ? "alvidor.group.at" : "alvidor.group.to", place);
        }
        return Component.m_237110_("alvidor.group.line", st, what);
    }

    private static String placeName(ServerLevel level, String key) {
        // A null or empty key, or an unknown city, gives "", which is shown as a road.
        if (key == null || key.isEmpty()) {
            return "";
        }
        CitySites.City c = WorldSim.cityByKey(level, key);
        return c == null ? "" : c.name();
    }
}
